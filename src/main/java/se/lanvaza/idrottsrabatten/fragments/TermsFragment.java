/*
 * Shows the terms screen as an overlay over the previous screen. The cross button and any tap on
 * the background pop it off the back stack. The background turns dark after a 300 ms delay.
 * Tapping the website text opens the site in whatever app handles ACTION_VIEW.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import se.lanvaza.idrottsrabatten.R;

public class TermsFragment extends Fragment {

    private FrameLayout layoutBG;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        layoutBG = view.findViewById(R.id.layoutBG);
        TextView txtWebsite = view.findViewById(R.id.txtWebsite);

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // Any tap on the background closes the screen, unless a child view consumes it first.
        layoutBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        // Same delayed darkening as the other overlays; the isAdded guard skips it once the screen
        // is gone.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    layoutBG.setBackgroundColor(requireActivity().getResources()
                            .getColor(R.color.backgroundDark));
                }
            }
        },300);



        txtWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no installed app handles a
                // web URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.discountapp.example"));
                startActivity(intent);
            }
        });
    }
}
