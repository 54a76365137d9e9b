/*
 * Runs the email-and-password sign-in screen shown over SplashActivity. validate checks the input,
 * and login then requests a token. On success, login stores the response, token, expiry and
 * credentials through Config and hands off to SplashActivity for SMS verification or city
 * selection. A text watcher keeps the email lowercase and free of spaces. A layout listener on the
 * activity's decor view spots the soft keyboard by changes in visible height and resizes and
 * scrolls the form; it is added in onViewCreated and removed in onDestroyView.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.datamodel.TokenResponse;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;

public class LoginFragment extends Fragment {

    private CustomEditText txtEmail, txtPassword;
    private Button btnLogin;

    private RelativeLayout layoutBg;

    private TextView txtTopText;
    private TextView txtTextHeight;

    private View decorView;

    /**
     * Pixel height given to the txtTextHeight spacer after the first layout pass; see the
     * layoutBg.post block.
     */
    private int heightToAdd;

    /**
     * Strips spaces and lowercases capitals as the user types, moving the cursor to the end each
     * time, so typing "Ab" leaves "ab". Each setText re-enters afterTextChanged; a pass that finds
     * nothing to change makes no further setText call, which ends the recursion.
     */
    private final TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(txtEmail.getText().toString().contains(" ")) {
                txtEmail.setText(txtEmail.getText().toString().replace(" ",""));
                txtEmail.setSelection(txtEmail.getText().toString().length());
            }
            String original = s.toString();
            if(!original.equals(original.toLowerCase())) {
                String replacedText = original.toLowerCase();
                txtEmail.setText(replacedText);
                txtEmail.setSelection(txtEmail.getText().toString().length());
            }
        }
    };

    /**
     * Starts false and changes only on an explicit "true" or "false" in the token response; any
     * other value keeps the previous value, which is passed to launchCitiesFragment.
     */
    private boolean isEmailVerified = false;

    private ScrollView scrollView;
    private LinearLayout layoutMain;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtEmail = view.findViewById(R.id.txtEmail);
        txtPassword = view.findViewById(R.id.txtPassword);
        btnLogin = view.findViewById(R.id.btnLogin);
        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        TextView txtForgot = view.findViewById(R.id.txtForgot);
        layoutBg = view.findViewById(R.id.layoutBG);
        txtTopText = view.findViewById(R.id.txtTopText);
        txtTextHeight = view.findViewById(R.id.txtTextHeight);
        layoutMain = view.findViewById(R.id.layoutMain);
        scrollView = view.findViewById(R.id.scrollView);

        // ORs in the underline flag so the paint flags already set are kept.
        txtForgot.setPaintFlags(txtForgot.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Only a passing validate leads to hiding the keyboard and calling login; on failure
        // validate has already shown a message and focused the field.
        btnLogin.setOnClickListener(v -> {
            if(validate()) {
                ((SplashActivity) requireActivity()).keypadEnabled = true;
                UIUtil.hideKeyboard(requireActivity());
                login();
            }
        });

        // The cross and a tap on the background both close the screen the same way: set the
        // activity's keypadEnabled flag, hide the keyboard, then pop this fragment.
        btnCross.setOnClickListener(v -> {
            ((SplashActivity) requireActivity()).keypadEnabled = true;
            UIUtil.hideKeyboard(requireActivity());
            requireActivity().getSupportFragmentManager().popBackStackImmediate();
        });

        // add rather than replace keeps this screen underneath, so popping the forgot screen
        // returns here; commitAllowingStateLoss does not throw if the activity state is already
        // saved.
        txtForgot.setOnClickListener(v -> {
            ForgotFragment fragment = new ForgotFragment();
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            fragmentTransaction.add(R.id.splash_main, fragment);
            fragmentTransaction.addToBackStack(fragment.getClass().toString());
            fragmentTransaction.commitAllowingStateLoss();
        });

        layoutBg.setOnClickListener(v -> {
            ((SplashActivity) requireActivity()).keypadEnabled = true;
            UIUtil.hideKeyboard(requireActivity());
            requireActivity().getSupportFragmentManager().popBackStackImmediate();
        });

        // The isAdded check stops requireActivity from throwing if the fragment was removed before
        // the 300 ms delay ran out.
        new Handler().postDelayed(() -> {
            if(isAdded()) {
                layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
            }
        }, 300);

        // Focus shows the keyboard when a field is first entered; the click listeners below cover
        // taps on a field that already has focus, where no focus change fires.
        txtEmail.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                HelperClass.showKeyboardForced(requireActivity(), txtEmail);
            }
        });

        txtPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                HelperClass.showKeyboardForced(requireActivity(), txtPassword);
            }
        });
        txtEmail.setOnClickListener(v -> {
            if(txtEmail.hasFocus()) {
                HelperClass.showKeyboardForced(requireActivity(), txtEmail);
            }
        });

        txtPassword.setOnClickListener(v -> {
            if(txtPassword.hasFocus()) {
                HelperClass.showKeyboardForced(requireActivity(), txtPassword);
            }
        });

        txtEmail.addTextChangedListener(emailTextWatcher);

        // Posted so it runs after layout, when heights are measured. The spacer gets half the free
        // space plus the top text height: a 1800 px background, 1200 px form and 100 px top text
        // give (1800 - 1200) / 2 + 100 = 400 px.
        layoutBg.post(() -> {
            heightToAdd = layoutBg.getHeight() - layoutMain.getHeight();
            heightToAdd = heightToAdd / 2;
            heightToAdd = heightToAdd + txtTopText.getHeight();
            txtTextHeight.getLayoutParams().height = heightToAdd;
            txtTextHeight.requestLayout();
        });

        // The decor view covers the whole window, so its layout passes reflect the window
        // shrinking when the keyboard opens.
        decorView = requireActivity().getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        layoutMain.setOnClickListener(v -> UIUtil.hideKeyboard(requireActivity()));

        scrollView.setOnClickListener(v -> UIUtil.hideKeyboard(requireActivity()));
        view.findViewById(R.id.innerLayout).setOnClickListener(v -> UIUtil.hideKeyboard(requireActivity()));
        view.findViewById(R.id.txtTopText).setOnClickListener(v -> UIUtil.hideKeyboard(requireActivity()));
        view.findViewById(R.id.txtHeading).setOnClickListener(v -> UIUtil.hideKeyboard(requireActivity()));
        view.findViewById(R.id.header).setOnClickListener(v -> UIUtil.hideKeyboard(requireActivity()));

    }

    @Override
    public void onDestroyView() {
        // The decor view belongs to the activity, so its listener must be removed here to stop
        // calls into this destroyed view.
        txtEmail.removeTextChangedListener(emailTextWatcher);
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        super.onDestroyView();
    }

    /**
     * Checks in order that the trimmed email is non-empty, that it passes
     * HelperClass.isValidEmail, and that the password is non-empty. The first failure shows a
     * toast, focuses that field and returns false. The password is not trimmed.
     */
    private boolean validate() {
        if(txtEmail.getText().toString().trim().isEmpty()) {
            Toast.makeText(requireActivity(), "*DETTA FÄLTET ÄR OBLIGATORISKT", Toast.LENGTH_SHORT).show();
            txtEmail.requestFocus();
        } else if(!HelperClass.isValidEmail(txtEmail.getText().toString().trim())) {
            Toast.makeText(requireActivity(), "ANGE GILTIGT E-POSTMEDDELANDE!", Toast.LENGTH_SHORT).show();
            txtEmail.requestFocus();
        } else if(txtPassword.getText().toString().isEmpty()) {
            Toast.makeText(requireActivity(), "*DETTA FÄLTET ÄR OBLIGATORISKT", Toast.LENGTH_SHORT).show();
            txtPassword.requestFocus();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Sends the trimmed email and the untrimmed password. The callback gets the raw response text
     * and a success flag. On success Gson parses the text into a TokenResponse, and a null error
     * there means sign-in succeeded.
     */
    private void login() {
        API api = new API();
        api.getToken("https://auth-api.example/Token",
                txtEmail.getText().toString().trim(),
                txtPassword.getText().toString(),
                requireActivity(),
                true,
                (data, isSuccess) -> {
                    Gson gson = new Gson();
            if(isSuccess) {
                try {
                    TokenResponse tokenResponse = gson.fromJson(data , TokenResponse.class);
                    if(tokenResponse.getError() == null) {
                        // Saves the full response under login_response and the credentials as a
                        // nested object under user_cred; the details fragments read email and
                        // password back from user_cred.
                        JSONObject jsonLogin = new JSONObject();
                        jsonLogin.put("login_response", data);
                        Config.savePreferences(jsonLogin);
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("email", txtEmail.getText().toString().trim());
                        jsonObject.addProperty("password", txtPassword.getText().toString());
                        JSONObject userJson = new JSONObject();
                        Config.saveToken(tokenResponse.getAccessToken());
                        Config.saveExpiryTime(HelperClass.getTimeFromExpiry(tokenResponse.getExpires()));
                        userJson.put("user_cred", jsonObject);
                        Config.savePreferences(userJson);

                        if(tokenResponse.getIsEmailVerified() != null
                                && tokenResponse.getIsEmailVerified().equals("false")) {
                            isEmailVerified = false;
                        }

                        if(tokenResponse.getIsEmailVerified() != null
                                && tokenResponse.getIsEmailVerified().equals("true")) {
                            isEmailVerified = true;
                        }

                        // Only an explicit "false" for mobile verification leads to the SMS code
                        // step; null or any other value goes to city selection.
                        if(tokenResponse.getIsMobileVerified() != null
                                && tokenResponse.getIsMobileVerified().equals("false")) {
                            ((SplashActivity) requireActivity()).launchSmsCode(tokenResponse.getAccessToken());
                        } else {
                            ((SplashActivity) requireActivity()).launchCitiesFragment(true,
                                    true, isEmailVerified, tokenResponse.getAccessToken());
                        }
                    } else {
                        HelperClass.showFailedDialog(requireActivity(), tokenResponse.getErrorDescription(),
                                "Idrottsrabatten");
                    }
                } catch (Exception e) {
                    // A parse or storage failure is logged, and the user sees no message.
                    Logger.login("https://auth-api.example/Token" + " " + e);
                    HelperClass.logException(e);
                }
            } else {
                // Of all failure responses, only the text "Bad Request" gives a toast; other
                // failures show nothing here.
                if(data.equals("Bad Request")) {
                    try {
                        Toast.makeText(requireActivity(), "Ogiltigt användarnamn eller lösenord", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Ignored when the fragment is no longer attached
                    }
                }
            }
        });

    }

    /**
     * Visible window height from the previous layout pass; 0 means there is no baseline yet, so
     * the first pass only records a value.
     */
    private int lastVisibleDecorViewHeight;

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                private final Rect windowVisibleDisplayFrame = new Rect();

                @Override
                public void onGlobalLayout() {
                    if(isAdded()) {
                        decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                        final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                        // Only a change of more than 150 px counts as the keyboard opening or
                        // closing. For example, going from 2000 to 1200 px gives 2000 > 1200 +
                        // 150, so the keyboard counts as shown.
                        if (lastVisibleDecorViewHeight != 0) {
                            if (lastVisibleDecorViewHeight > (visibleDecorViewHeight + 150)) {
                                // Keyboard shown: shrink the scroll view by the top text height
                                // and hide the spacer while keeping its space. After relayout,
                                // scroll to 16 dp below the login button so the button stays in
                                // view.
                                int scrollHeight = scrollView.getHeight();
                                scrollHeight = scrollHeight - txtTopText.getHeight();
                                scrollView.getLayoutParams().height = scrollHeight;
                                txtTextHeight.setVisibility(View.INVISIBLE);
                                scrollView.requestLayout();
                                scrollView.post(() -> {
                                    int height = btnLogin.getBottom() + (int) HelperClass.dipToPixels(requireActivity(), 16);
                                    scrollView.scrollTo(0, height);
                                });
                            } else if ((lastVisibleDecorViewHeight + 150) < visibleDecorViewHeight) {
                                // Keyboard hidden: restore the scroll view to full width and
                                // wrapped height, undoing the fixed height, and remove the spacer
                                // from the layout.
                                Log.i("hidden", "true");
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                scrollView.setLayoutParams(layoutParams);
                                scrollView.requestLayout();
                                txtTextHeight.setVisibility(View.GONE);
                            }
                        }

                        // Updated on every pass, including ignored ones, so each comparison is
                        // against the height just before.
                        lastVisibleDecorViewHeight = visibleDecorViewHeight;
                    }
                }
            };




}
