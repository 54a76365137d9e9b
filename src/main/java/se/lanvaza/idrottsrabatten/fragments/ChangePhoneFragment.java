/*
 * Shows an overlay with one phone field and, once the field is non-empty, posts the number to the
 * phone-update endpoint with an empty JSON body and the stored token. When the request succeeds it
 * rewrites the "user_cred" preference with the stored email and password plus the new phone. It
 * then refreshes the MainActivity's details fragment and replaces the root frame with
 * SmsCodeFragment, passing the token and adding the change to the back stack. The cross and the
 * dimmed background pop the back stack, and the background darkens 300 ms after the view is
 * created.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;

import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;

public class ChangePhoneFragment extends Fragment {

    private CustomEditText txtPhone;
    private Button btnChange;
    private RelativeLayout layoutBg;
    private LinearLayout btnCross;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtPhone = view.findViewById(R.id.txtPhone);
        btnChange = view.findViewById(R.id.btnChange);
        layoutBg = view.findViewById(R.id.layoutBG);
        // changePhone runs only when validate passes, so an empty number is never sent.
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate())
                    changePhone();
            }
        });

        btnCross = view.findViewById(R.id.btnCross);
        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    // isAdded guards requireActivity, which would throw if the fragment was
                    // removed during the 300 ms delay.
                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);


        txtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    HelperClass.showKeyboardForced(requireActivity(), txtPhone);
                }
            }
        });
        // Handles a tap on a field that already has focus, where no focus change fires to open the
        // keyboard.
        txtPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtPhone.hasFocus()) {
                    HelperClass.showKeyboardForced(requireActivity(), txtPhone);
                }
            }
        });


    }

    /**
     * Only an empty string is rejected; the number's format is not checked here.
     */
    private boolean validate() {
        if (txtPhone.getText().toString().equals("")) {
            Toast.makeText(requireActivity(), "TELEFONNUMMER ÄR OBLIGATORISKT!", Toast.LENGTH_SHORT).show();
            txtPhone.requestFocus();
            return false;
        }
        return true;
    }


    private void changePhone() {
        API api = new API();
        // The entered number and the screen name are passed to String.format in that order, so the
        // data travels in the URL itself.
        String url = String.format(Constants.UPDATE_PHONE_NUMBER, txtPhone.getText().toString(), "NYTT_MOBILNUMMER");
        // The body stays empty because everything the endpoint gets is in the URL.
        JsonObject parameters = new JsonObject();

        api.postUrlOnlyParameter(url, Config.getToken(), requireActivity(), true, parameters, new CallBackListner() {
            @Override
            public void callBack(String response, boolean status) {

                // Success depends on the status flag alone; the response body is not read on this
                // path.
                if (status) {

                    String userCred = Config.loadPreferences("user_cred");

                    try {
                        JSONObject jsonObject = new JSONObject(userCred);

                        String email = jsonObject.getString("email");
                        // getString throws if email or password is missing from the stored record,
                        // which skips both saving and navigation and only logs.
                        String password = jsonObject.getString("password");
                        JsonObject root = new JsonObject();
                        root.addProperty("email", email);
                        root.addProperty("password", password);
                        root.addProperty("phone", txtPhone.getText().toString());
                        JSONObject obj = new JSONObject();
                        obj.put("user_cred", root);
                        Config.savePreferences(obj);
                        ((MainActivity) requireActivity()).getMyDetailsFragment().setValuesInMyDetails();
                        Bundle bundle = new Bundle();
                        bundle.putString("token", Config.getToken());
                        Fragment fragmentSms = new SmsCodeFragment();
                        fragmentSms.setArguments(bundle);
                        FragmentManager fragManager = requireActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragManager.beginTransaction();

                        // Replace swaps the frame content for the code-entry screen, and
                        // addToBackStack lets back return here. commitAllowingStateLoss lets the
                        // commit run even if the activity state was already saved when the
                        // callback arrives.
                        transaction.replace(R.id.frame_root, fragmentSms);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();

                    } catch (Exception ex) {
                        HelperClass.logException(ex);
                        Logger.log(url + " " + response + " " + ex.toString());
                    }
                } else {
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


}
