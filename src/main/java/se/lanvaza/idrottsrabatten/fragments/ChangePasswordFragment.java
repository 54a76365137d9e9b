/*
 * Shows an overlay where the user enters the current and a new password. Both fields must be
 * non-empty before they are posted, with device details, to the password-update endpoint using the
 * stored token. On a success response whose first status is 0, it rewrites the "user_cred"
 * preference with the stored email and phone plus the new password, then asks the hosting
 * MainActivity to show a confirmation; otherwise it shows a toast. Tapping the cross or the dimmed
 * background pops the back stack, and the background darkens 300 ms after the view is created.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Build;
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
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;

public class ChangePasswordFragment extends Fragment {


    /**
     * Both fields are read by validate, by changePassword, and later by the callback that saves
     * the new password after the request returns.
     */
    private CustomEditText txtOldPassword, txtNewPassword;
    /**
     * Kept as a field so the delayed runnable can change its color after onViewCreated has
     * returned.
     */
    private RelativeLayout layoutBg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtOldPassword = view.findViewById(R.id.txtOldPassword);
        txtNewPassword = view.findViewById(R.id.txtNewPassword);
        Button btnChange = view.findViewById(R.id.btnChange);
        layoutBg = view.findViewById(R.id.layoutBG);

        // The request is sent only when validate returns true, so an empty field never reaches the
        // server.
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate())
                    changePassword();
            }
        });

        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An immediate pop removes this overlay at once, which assumes it was shown with a
                // back stack entry.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // The 300 ms delay lets the overlay appear before the background darkens. The isAdded
        // check stops requireActivity from throwing if the fragment was removed in that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);


        // The keyboard is forced both when focus arrives and on a tap on a field that already has
        // focus, because such a tap raises no new focus change.
        txtOldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    HelperClass.showKeyboardForced(requireActivity(), txtOldPassword);
                }
            }
        });
        txtOldPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtOldPassword.hasFocus()) {
                    HelperClass.showKeyboardForced(requireActivity(), txtOldPassword);
                }
            }
        });
        txtNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    HelperClass.showKeyboardForced(requireActivity(), txtNewPassword);
                }
            }
        });
        txtNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtNewPassword.hasFocus()) {
                    HelperClass.showKeyboardForced(requireActivity(), txtNewPassword);
                }
            }
        });

    }

    /**
     * The old password is checked first, so with both fields empty only the first toast shows and
     * focus moves to the old-password field. Only emptiness is tested, so whitespace counts as
     * text.
     */
    private boolean validate() {
        if (txtOldPassword.getText().toString().equals("")) {
            Toast.makeText(requireActivity(), "ANGE NUVARANDE LÖSENORD TACK!", Toast.LENGTH_SHORT).show();
            txtOldPassword.requestFocus();
            return false;
        }
        if (txtNewPassword.getText().toString().equals("")) {
            Toast.makeText(requireActivity(), "ANGE NYTT LÖSENORD TACK!", Toast.LENGTH_SHORT).show();
            txtNewPassword.requestFocus();
            return false;
        }
        return true;
    }

    private void changePassword() {
        API api = new API();
        String url = Constants.UPDATE_PASSWORD;
        JsonObject parameters = new JsonObject();
        parameters.addProperty("oldPassword", txtOldPassword.getText().toString());
        parameters.addProperty("newPassword", txtNewPassword.getText().toString());
        // The model is trimmed and its spaces become underscores, so " Pixel 7 " becomes
        // "Pixel_7".
        parameters.addProperty("deviceModel", Build.MODEL.trim().replace(" ", "_"));
        parameters.addProperty("deviceType", "ANDROID");
        parameters.addProperty("osVersion", Build.VERSION.SDK_INT);
        parameters.addProperty("screenName", "NYTT_LÖSENORD");


        // The callback receives the raw response text and a flag telling whether the request
        // succeeded.
        api.postUrlOnlyParameter(url, Config.getToken(), requireActivity(), true, parameters, new CallBackListner() {
            @Override
            public void callBack(String response, boolean status) {

                if (status) {
                    try {
                        // The response is parsed as a JSON array and only the first element's
                        // status is checked. An empty array throws here and ends in the outer
                        // catch with the generic toast.
                        SuccessResponse[] success = (new Gson()).fromJson(response, SuccessResponse[].class);
                        if (success[0].getStatus() == 0) {
                            // If the stored credentials fail to parse, email and phone stay empty
                            // strings, so the saved record then has an empty email and no phone
                            // key.
                            String userCred=Config.loadPreferences("user_cred");
                            String email = "";
                            String phone = "";
                            try {
                                JSONObject jsonObject = new JSONObject(userCred);
                                email = jsonObject.getString("email");
                                // optString returns an empty string when phone is absent, and the
                                // check below then leaves the phone key out.
                                phone = jsonObject.optString("phone");
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                            try {
                                JsonObject root = new JsonObject();
                                root.addProperty("email", email);
                                root.addProperty("password", txtNewPassword.getText().toString());
                                if (!phone.isEmpty()) {
                                    root.addProperty("phone", phone);
                                }
                                JSONObject obj=new JSONObject();
                                // The credentials are saved under the "user_cred" key, the same
                                // key that is read back above.
                                obj.put("user_cred",root);
                                Config.savePreferences(obj);

                            } catch (Exception ex) {
                                HelperClass.logException(ex);
                            }
                            // The new password is kept for the next log-in even when the screen
                            // was closed before the answer came.
                            if (!isAdded()) {
                                return;
                            }
                            ((MainActivity) requireActivity()).showForgotDialog("DIN LÖSENORD HAR ÄNDRATS!");
                        } else if (isAdded()) {
                            // Any nonzero status is reported as a wrong old password.
                            Toast.makeText(requireActivity(), "Felaktigt gammalt lösenord!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        if (isAdded()) {
                            Toast.makeText(requireActivity(), "Something went wrong :(", Toast.LENGTH_SHORT).show();
                        }
                        // The URL and raw response are logged whether or not the fragment is still
                        // attached.
                        Logger.log(url + " " + response + " " + ex.toString());
                    }

                } else if (isAdded()) {
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

}
