/*
 * Checks the code the user types against the server and then either finishes sign-up or reports a
 * changed number. Confirm runs validate() and then codeValidation(), which posts the code with the
 * stored token. On status 0 it uses the "fromSplash" argument to choose between starting
 * MainActivity or asking the current MainActivity for a dialog. The resend link posts a separate
 * request. Both network callbacks return early once the fragment is detached, so they never touch
 * a missing activity.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.CodeValidationResponse;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;

/**
 * This fragment is used to verify the sms code sent to the user's mobile number
 */

public class SmsCodeFragment extends Fragment {

    /**
     * Starts without the dark background colour; it is darkened 300 ms after the view is created.
     */
    private RelativeLayout layoutBg;
    /**
     * Stays true when the fragment has no arguments. With arguments but no "fromSplash" key,
     * Bundle.getBoolean gives false, which selects the dialog path.
     */
    private boolean fromSplash = true;
    private CustomEditText txtCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null){
            fromSplash = getArguments().getBoolean("fromSplash");
        }
        return inflater.inflate(R.layout.fragment_sms_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtCode = view.findViewById(R.id.txtCode);
        Button btnConfirm = view.findViewById(R.id.btnConfirm);
        TextView txtSendAgain = view.findViewById(R.id.txtSendAgain);
        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        // OR-ing in the underline flag keeps the paint flags the view already has.
        txtSendAgain.setPaintFlags(txtSendAgain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        layoutBg = view.findViewById(R.id.layoutBG);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a request only for a non-empty code, so a blank tap never reaches the
                // server.
                if (validate()) {
                    codeValidation();
                }
            }
        });

        // The 300 ms delay runs on this thread's looper. The isAdded check matters because the
        // user may close the screen within that time, and requireActivity would then throw.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);

        txtSendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAgain();
            }
        });

        // Focus gain opens the keyboard. The click listener below covers a tap on a field that
        // already has focus, when no focus change fires.
        txtCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    HelperClass.showKeyboardForced(requireActivity(), txtCode);
                }
            }
        });

        txtCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtCode.hasFocus()) {
                    HelperClass.showKeyboardForced(requireActivity(), txtCode);
                }
            }
        });

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back-stack entry right away, which closes this screen only if it
                // was added with a back-stack entry.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
    }

    /**
     * Rejects only an empty string; whitespace-only input passes. On failure it shows the toast
     * and moves focus to the field, and that focus opens the keyboard through the listener above.
     */
    boolean validate() {

        if (txtCode.getText().toString().equals("")) {
            Toast.makeText(requireActivity(), "*DETTA F\u00c4LTET \u00c4R OBLIGATORISKT", Toast.LENGTH_SHORT).show();
            txtCode.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Validate the entered sms code
     */
    private void codeValidation() {

        API api = new API();
        // The typed code fills the first placeholder of the URL pattern and the fixed literal
        // fills the second, so the request body stays an empty JSON object.
        final String url = String.format(Constants.SMS_CODE_API, txtCode.getText().toString(), "BEKRAFTA_MOBILNUMMER");
        api.postUrlOnlyParameter(url, Config.getToken(), requireActivity(), true, new JsonObject(), new CallBackListner() {
            @Override
            public void callBack(final String response, boolean isSuccess) {
                // The screen may have been closed before the answer came.
                if (!isAdded()) {
                    return;
                }
                if (isSuccess) {
                    try {
                        // The response is parsed as an array and only the first element's status
                        // is read. An empty array or unparsable body ends in the catch below,
                        // which logs it and tells the user as a failed request.
                        final CodeValidationResponse[] codeValidationResponse = new Gson().fromJson(response, CodeValidationResponse[].class);
                        // Only a status of 0 counts as a valid code; any other value shows the
                        // invalid-code toast and the user may retry.
                        if (codeValidationResponse[0].getStatus() == 0) {

                            // The new MainActivity gets sign-up flags, the current token and tab
                            // 3. The host is finished so Back cannot return to this screen.
                            if(fromSplash) {
                                Intent intent = new Intent(requireActivity(), MainActivity.class);
                                intent.putExtra("isSignup", true);
                                intent.putExtra("isLoggedIn", true);
                                intent.putExtra("token", Config.getToken());
                                intent.putExtra("isEmailVerified", false);
                                intent.putExtra("tab", 3);
                                startActivity(intent);
                                requireActivity().finish();
                            }else{
                               ((MainActivity)requireActivity()).showForgotDialog("DITT MOBILNUMMER HAR \u00c4NDRATS!");
                            }

                        } else {
                            Toast.makeText(requireActivity(), "Ogiltig kod!", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        // The log line holds the URL, the raw body and the exception, so a bad
                        // response can be traced.
                        Logger.log(url + " " + response + " " + e.toString());
                        Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Covers any request the API layer reports as unsuccessful; the body is not
                    // inspected.
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Resend the sms code
     */
    private void sendAgain() {
        API api = new API();
        // Uses the same fixed literal as the verification request, so the resent code is for the
        // same purpose.
        final String url = String.format(Constants.POST_SEND_SMS_AGAIN, "BEKRAFTA_MOBILNUMMER");
        api.postUrlOnlyParameter(url, Config.getToken(), requireActivity(), true, new JsonObject(), new CallBackListner() {
            @Override
            public void callBack(final String response, boolean isSuccess) {
                // The screen may have been closed before the answer came.
                if (!isAdded()) {
                    return;
                }
                if (isSuccess) {
                    // Success is judged only by isSuccess; the response body is ignored.
                    Toast.makeText(requireActivity(), "SMS-kod har skickat", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
