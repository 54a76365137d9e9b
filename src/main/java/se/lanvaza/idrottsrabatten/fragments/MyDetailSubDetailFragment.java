/*
 * Shows one purchase's receipt details as an overlay. The Purchase arrives as a Serializable
 * argument under "purchase". The name line shows the email from the user_cred JSON saved at login.
 * Tapping the cross or the background pops this fragment off the back stack, and the background
 * darkens 300 ms after the view is created.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.datamodel.Purchase;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;

public class MyDetailSubDetailFragment extends Fragment {

    private FrameLayout layoutBG;
    private Purchase purchase;
    private String email;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_detail_sub_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        TextView txtAcceptedBooklets = view.findViewById(R.id.txtAcceptedBooklets);
        TextView txtDetail = view.findViewById(R.id.txtDetail);
        TextView txtAmount = view.findViewById(R.id.txtAmount);
        TextView txtValidity = view.findViewById(R.id.txtValidity);
        TextView txtOrgNr = view.findViewById(R.id.txtOrgNr);
        TextView txtName = view.findViewById(R.id.txtName);
        layoutBG = view.findViewById(R.id.layoutBG);
        TextView txtVatReg = view.findViewById(R.id.txtVatReg);
        TextView txtServiceGift = view.findViewById(R.id.txtServiceGift);

        // Without arguments purchase stays null and every text view keeps its layout text.
        if (getArguments() != null) {
            purchase = (Purchase) getArguments().getSerializable("purchase");
        }

        // If parsing fails, the error is printed and email stays null, which setText shows as
        // empty text.
        String user_cred = Config.loadPreferences("user_cred");

        try {
            JSONObject jsonObject = new JSONObject(user_cred);
            email = jsonObject.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(purchase != null) {
            txtAcceptedBooklets.setText(purchase.getAcceptedBooklets());
            txtDetail.setText(purchase.getBookletName());
            // Price and service fee get a ":-" suffix, so a price of 150 shows as "150:-".
            // HelperClass converts the validity date from UTC to a local date.
            txtAmount.setText(purchase.getPrice()+":-");
            txtServiceGift.setText(purchase.getServiceavgift()+":-");
            txtValidity.setText("Giltig t.o.m. "+ HelperClass.convertUTCtoLocalDate(purchase.getValidity()));
            txtName.setText(email);
            txtOrgNr.setText(purchase.getOrigionNo());
            txtVatReg.setText(purchase.getMomsRegNo());
        }

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // A tap on the dimmed background closes the overlay just like the cross.
        layoutBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops requireActivity from throwing when the delay ends after the fragment has
                // been removed.
                if(isAdded()) {
                    layoutBG.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
