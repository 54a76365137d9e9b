/*
 * Shows an overlay that asks the user to confirm their email address and closes itself once the
 * server reports the address as verified. On view creation it reads the stored email and password
 * from the "user_cred" preference and fills the body texts from the stored login response. It then
 * immediately asks the server whether the email is already verified. A verified result flags
 * MainActivity, refreshes the profile and main layouts, enables the booklet button and pops the
 * overlay. Tapping the close button or the background also pops it, and the underlined footer text
 * requests another confirmation email.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.EmailVerifiedResponse;
import se.lanvaza.idrottsrabatten.datamodel.TokenResponse;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.Logger;

public class ActivateAccountInfoFragment extends Fragment {

    private TextView txtEmail, txt0, txt1, txt2, txt3, txtSendEmailAgain ,txtHeading;
    private LinearLayout btnCross;
    private FrameLayout layoutBg;
    /**
     * Starts as an empty string, so if the credentials fail to parse, the text view and both
     * request URLs get "" rather than null.
     */
    private String email = "";
    private String password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activate_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnCross = view.findViewById(R.id.btnCross);
        layoutBg = view.findViewById(R.id.layoutBG);

        txtEmail = view.findViewById(R.id.txtEmail);
        txt0 = view.findViewById(R.id.txt0);
        txt1 = view.findViewById(R.id.txt1);
        txt2 = view.findViewById(R.id.txt2);
        txt3 = view.findViewById(R.id.txt3);
        txtHeading = view.findViewById(R.id.txtHeading);
        txtHeading.setText("AKTIVERA DITT KONTO");

        txtSendEmailAgain = view.findViewById(R.id.txtSendEmailAgain);

        String userCred = Config.loadPreferences("user_cred");
        // If the preference is not valid JSON, or the "email" key is missing, the exception is
        // caught and email stays empty. If "email" parses but "password" is missing, email keeps
        // its parsed value.
        try {
            JSONObject jsonObject = new JSONObject(userCred);
            email = jsonObject.getString("email");
            password = jsonObject.getString("password");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        txtEmail.setText(email);

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the overlay by popping the top back-stack entry synchronously; a tap on
                // the background does the same.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // Darkens the background 300 ms after view creation. The isAdded check skips this if the
        // fragment was removed during the delay, because requireActivity would throw then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
            }
        }, 300);

        // Must run after the credentials are parsed above, because the request URL is built from
        // the email field.
        isEmailVerified();

        Gson gson = new Gson();
        String loginApiResponse = Config.loadPreferences("login_response");
        // The confirmation texts come from the login response cached in preferences, not from
        // string resources.
        TokenResponse tokenResponse = gson.fromJson(loginApiResponse, TokenResponse.class);

        txt0.setText(tokenResponse.getEmailConfirmatioBody());
        txt1.setText(tokenResponse.getAndroidEmailConfirmationBody());
        txt2.setText(tokenResponse.getAndroidEmailConfirmationBody1());
        txtSendEmailAgain.setText(tokenResponse.getAndroidEmailConfirmationFooter());

        // ORs in the underline flag so the paint flags already on the view are kept.
        txtSendEmailAgain.setPaintFlags(txtSendEmailAgain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtSendEmailAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailAgain();
            }
        });
    }


    /**
     * Requests a new confirmation email. It posts an empty JSON body to a URL built from the email
     * and a fixed screen key, authorised with the token from Config.
     */
    private void sendEmailAgain() {

        API api = new API();
        JsonObject jsonObject = new JsonObject();

        // The template takes the email first and the screen key second.
        String finalUrl = String.format(Constants.SEND_EMAIL_AGAIN_API, email, "AKTIVERA_DITT_KONTO");

        api.postUrlOnlyParameter(finalUrl, Config.getToken(), requireActivity(), true, jsonObject,
                new CallBackListner() {
                    @Override
                    public void callBack(String string, boolean success) {
                        // Only failure is reported, and only while the overlay is still open; a
                        // successful resend shows nothing.
                        if (!success && isAdded()) {
                            Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Asks the server whether the stored email is verified. If it is, it updates MainActivity and
     * closes the overlay. A false result leaves the overlay open, and this method does not retry.
     */
    private void isEmailVerified() {


        API api = new API();
        JsonObject jsonObject = new JsonObject();

        String finalUrl = String.format(Constants.CHECK_EMAIL_VERIFIED_API, email, "AKTIVERA_DITT_KONTO");

        api.postUrlOnlyParameter(finalUrl, Config.getToken(), requireActivity(), true, jsonObject,
                new CallBackListner() {
                    @Override
                    public void callBack(String string, boolean success) {
                        if (success) {

                            try {
                                Gson gson = new Gson();

                                // An empty body ends the callback with no message to the user.
                                if (string.equals(""))
                                    return;

                                // A substring check skips parsing for bodies that lack the field
                                // at all.
                                if (!string.contains("IsEmailVerified")) {
                                    return;
                                }

                                // The body is parsed as a JSON array, and only its first element
                                // is consulted. An empty array does nothing.
                                EmailVerifiedResponse[] emailVerifiedResponses = gson.fromJson(string, EmailVerifiedResponse[].class);

                                if (emailVerifiedResponses.length > 0) {
                                    EmailVerifiedResponse emailVerifiedResponse = emailVerifiedResponses[0];
                                    if (emailVerifiedResponse != null) {
                                        // MainActivity's flag and layouts are updated before the
                                        // pop, so they are already current when the overlay
                                        // disappears.
                                        if (emailVerifiedResponse.getIsEmailVerified()) {
                                            ((MainActivity) requireActivity()).isEmailVerified = true;
                                            // The profile fragment may not exist yet, so its
                                            // layout refresh is skipped when it is null.
                                            ProfileFragment profileFragment = ((MainActivity) requireActivity()).getProfileFragment();
                                            if (profileFragment != null) {
                                                profileFragment.makeLayoutVisibleInvisible();
                                            }
                                            ((MainActivity) requireActivity()).makeLayoutVisibleInvisible();
                                            ((MainActivity) requireActivity()).enableBookletButton();
                                            requireActivity().getSupportFragmentManager().popBackStackImmediate();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any parse or cast failure is logged with the URL and the raw
                                // body instead of propagating out of the callback.
                                Logger.log(finalUrl +" " + string + " " +e.toString());
                            }

                        } else if (isAdded()) {
                            // A failed request shows a toast only while the fragment is attached.
                            Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

}
