/*
 * Lets the user replace the account e-mail: a form over the current screen takes a new address and
 * the password, validates them, and posts them with device details to the update-email endpoint.
 * On a success status the stored login credentials are rewritten with the new address, keeping the
 * stored password and phone, and the activity's profile screens are refreshed. The e-mail field is
 * forced to lower case while typing, and the keyboard is forced open when either field gains focus
 * or is tapped. The background darkens after a short delay, and tapping it or the cross closes the
 * form through the back stack.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.SuccessResponse;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;

public class ChangeEmailFragment extends Fragment {

    private CustomEditText txtEmail;
    private CustomEditText txtPassword;
    /**
     * Full-screen background behind the form; tapping it closes the form, and it takes the dark
     * colour after a delay.
     */
    private RelativeLayout layoutBg;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_email, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtEmail = view.findViewById(R.id.txtEmail);
        txtPassword = view.findViewById(R.id.txtPassword);
        Button button = view.findViewById(R.id.btnChange);
        TextView txtForgot = view.findViewById(R.id.txtForgot);
        layoutBg = view.findViewById(R.id.layoutBG);
        // OR-ing in the underline flag keeps the view's existing paint flags.
        txtForgot.setPaintFlags(txtForgot.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is sent only when validate passes; validate shows its own message on
                // failure.
                if (validate()) {
                    changeEmail();
                }
            }
        });


        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing pops the top back-stack entry at once, the same as the background tap
                // below.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        txtForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgotFragment forgotFragment = new ForgotFragment();
                FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                // The reset screen is added over frame_root on top of this form, not in place of
                // it, and gets a back-stack entry so Back returns here.
                ft.add(R.id.frame_root, forgotFragment);
                ft.addToBackStack(forgotFragment.getClass().toString());
                ft.commitAllowingStateLoss();
            }
        });

        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // Darkens the background 300 ms after the view is created; the isAdded check skips this if
        // the form was closed within that delay, since requireActivity would then throw.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);
        txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    HelperClass.showKeyboardForced(requireActivity(), txtEmail);
                }
            }
        });
        // A tap on a field that already has focus fires no focus change, so this click listener
        // reopens the keyboard in that case; the password field below uses the same pair.
        txtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtEmail.hasFocus()) {
                    HelperClass.showKeyboardForced(requireActivity(), txtEmail);
                }
            }
        });
        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    HelperClass.showKeyboardForced(requireActivity(), txtPassword);
                }
            }
        });
        txtPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtPassword.hasFocus()) {
                    HelperClass.showKeyboardForced(requireActivity(), txtPassword);
                }
            }
        });

        // The watcher is removed again in onDestroyView.
        txtEmail.addTextChangedListener(emailTextWatcher);

    }

    private final TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (!text.equals(text.toLowerCase())) {
                text = text.toLowerCase();
                txtEmail.setText(text);
                txtEmail.setSelection(txtEmail.getText().toString().length());
            }
        }
    };


    /**
     * Checks in order that the e-mail is present, that it is well formed, and that the password is
     * present. The first failure shows a message, focuses that field and returns false, so later
     * checks are not reached.
     */
    private boolean validate() {
        if (txtEmail.getText().toString().equals("")) {
            Toast.makeText(requireActivity(), "*DETTA FÄLTET ÄR OBLIGATORISKT", Toast.LENGTH_SHORT).show();
            txtEmail.requestFocus();
            return false;
        }
        if (!HelperClass.isValidEmail(txtEmail.getText().toString())) {
            Toast.makeText(requireActivity(), "ANGE GILTIGT E-POSTMEDDELANDE!", Toast.LENGTH_SHORT).show();
            txtEmail.requestFocus();
            return false;
        }
        if (txtPassword.getText().toString().equals("")) {
            Toast.makeText(requireActivity(), "*DETTA FÄLTET ÄR OBLIGATORISKT", Toast.LENGTH_SHORT).show();
            txtPassword.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Sends the new address and the entered password as JSON, with the device model, OS type, API
     * level and screen name; the callback decides success from the response's status text.
     */
    private void changeEmail() {
        API api = new API();
        JsonObject jsonObject = new JsonObject();

        // The model name is trimmed and its spaces become underscores, so " Model X 1 " is sent as
        // "Model_X_1".
        String deviceName = Build.MODEL.trim().replace(" ", "_");
        String deviceType = "ANDROID";
        // osVersion is the numeric API level, not the release name.
        int APILevel = Build.VERSION.SDK_INT;
        String screenName = "NY_E-POSTADRESS";


        jsonObject.addProperty("deviceModel", deviceName);
        jsonObject.addProperty("deviceType", deviceType);
        jsonObject.addProperty("email", txtEmail.getText().toString());
        jsonObject.addProperty("osVersion", APILevel);
        jsonObject.addProperty("password", txtPassword.getText().toString());
        jsonObject.addProperty("screenName", screenName);

        api.postUrlOnlyParameter("https://api.service.example/api/v1/User/UpdateEmail2", Config.getToken(), requireActivity(), true, jsonObject, new CallBackListner() {
            @Override
            public void callBack(String response, boolean apiSuccessful) {
                if (apiSuccessful) {
                    Gson gson = new Gson();
                    try {
                        // The body is parsed as a JSON array; only its first element is checked,
                        // and success means its status text contains "Successfully".
                        SuccessResponse[] successResponses = gson.fromJson(response, SuccessResponse[].class);
                        if (successResponses[0].getStatusText().contains("Successfully")) {
                            // The stored password and phone are carried into the new credentials.
                            // If the stored JSON cannot be read, the stack trace is printed and
                            // both stay empty. A missing password makes getString throw before
                            // phone is read, while a missing phone only gives optString's empty
                            // default.
                            String userCred = Config.loadPreferences("user_cred");
                            String password = "";
                            String phone = "";
                            try {
                                JSONObject jsonObject = new JSONObject(userCred);
                                password = jsonObject.getString("password");
                                phone = jsonObject.optString("phone");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            JsonObject newUserCred = new JsonObject();
                            newUserCred.addProperty("email", txtEmail.getText().toString());
                            newUserCred.addProperty("password", password);
                            // The phone is written only when one was stored.
                            if (!phone.isEmpty()) {
                                newUserCred.addProperty("phone", phone);
                            }

                            // The new credentials are saved under the user_cred key, the same key
                            // read above.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_cred", newUserCred);
                            Config.savePreferences(jsonObject);

                            // The new e-mail is kept for the next log-in even when the screen
                            // was closed before the answer came.
                            if (!isAdded()) {
                                return;
                            }
                            ((MainActivity) requireActivity()).getMyDetailsFragment().setValuesInMyDetails();
                            ((MainActivity) requireActivity()).isEmailVerified = false;
                            ProfileFragment profileFragment = ((MainActivity) requireActivity()).getProfileFragment();
                            if (profileFragment != null) {
                                profileFragment.makeLayoutVisibleInvisible();
                            }
                            ((MainActivity) requireActivity()).makeLayoutVisibleInvisible();
                            ((MainActivity) requireActivity()).showForgotDialog("DIN E-POSTADRESS HAR ÄNDRATS!");

                        } else if (isAdded()) {
                            Toast.makeText(requireActivity(), "E-post finns redan!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        HelperClass.logException(e);
                        if (isAdded()) {
                            Toast.makeText(requireActivity(), "E-post finns redan!", Toast.LENGTH_SHORT).show();
                        }
                        Logger.log("https://api.service.example/api/v1/User/UpdateEmail2 " + response + " " + e.toString());
                    }
                } else if (isAdded()) {
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        // The watcher is detached before the view is torn down, so it stops acting on the old
        // field.
        txtEmail.removeTextChangedListener(emailTextWatcher);
        super.onDestroyView();
    }
}
