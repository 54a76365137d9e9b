/*
 * Shows a signup form on top of the splash screen and checks the email, confirm-email, password
 * and terms checkbox fields. When they pass, it registers the user with a remote API and then
 * requests a token to open the main screen. onViewCreated wires the views and listeners,
 * validate() gates signup(), and signup's callback calls login() only on a registered status. Both
 * email fields are forced to lower case as the user types. A global layout listener on the
 * window's decor view resizes the scroll view when the on-screen keyboard appears or hides.
 * Closing the form pops the back stack and sets the splash activity's keypadEnabled flag back to
 * true.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.SuccessResponse;
import se.lanvaza.idrottsrabatten.datamodel.TokenResponse;
import se.lanvaza.idrottsrabatten.datamodel.User;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTextInputLayout;

/**
 * The hosting activity must be SplashActivity, because several handlers cast requireActivity() to
 * it and any other host would throw a ClassCastException.
 */
public class SignupFragment extends Fragment {
    private CustomEditText txtEmail;
    private CustomEditText txtConfirmEmail;
    private CustomEditText txtPassword;
    private TextView txtPrivacy;
    private CustomTextInputLayout txtEmailInput;
    private CustomTextInputLayout txtConfirmEmailInput;
    private CustomTextInputLayout txtPasswordInput;
    private CheckBox check;
    private Button btnSignup;
    private RelativeLayout layoutBg;
    private LinearLayout btnCross;
    private LinearLayout layoutMain;

    /**
     * Kept so that onDestroyView removes the keyboard listener from the same view tree observer it
     * was added to.
     */
    private View decorView;
    /**
     * The visible window height must change by more than this many pixels between two layouts to
     * count as the keyboard opening or closing; smaller changes only update the baseline.
     */
    private final int MIN_KEYBOARD_HEIGHT_PX = 150;
    private TextView txtTextHeight;
    /**
     * Height of the txtTextHeight spacer, computed once after the first layout in the
     * layoutBg.post block.
     */
    private int heightToAdd;
    private TextView txtTopText;
    private ScrollView scrollView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtEmail = view.findViewById(R.id.txtEmail);
        txtConfirmEmail = view.findViewById(R.id.txtConfirmEmail);
        txtPassword = view.findViewById(R.id.txtPassword);
        txtEmailInput = view.findViewById(R.id.txtEmailInput);
        txtConfirmEmailInput = view.findViewById(R.id.txtConfirmEmailInput);
        txtPasswordInput = view.findViewById(R.id.txtPasswordInput);
        check = view.findViewById(R.id.check);
        txtPrivacy = view.findViewById(R.id.txtPrivacy);
        txtTopText = view.findViewById(R.id.txtTopText);
        txtTextHeight = view.findViewById(R.id.txtTextHeight);
        scrollView = view.findViewById(R.id.scrollView);

        layoutBg = view.findViewById(R.id.layoutBG);
        btnCross = view.findViewById(R.id.btnCross);
        layoutMain = view.findViewById(R.id.layoutMain);

        // The cross button and the background tap do the same thing: re-enable the splash keypad
        // flag, hide the keyboard and pop this fragment synchronously, so it is gone before the
        // handler returns.
        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SplashActivity)requireActivity()).keypadEnabled = true;
                UIUtil.hideKeyboard(requireActivity());
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        btnSignup = view.findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    UIUtil.hideKeyboard(requireActivity());
                    signup();
                }
            }
        });

        // These listeners only hide the keyboard, so a tap anywhere on the form outside a text
        // field dismisses it.
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });
        scrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });
        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SplashActivity)requireActivity()).keypadEnabled = true;
                UIUtil.hideKeyboard(requireActivity());
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        view.findViewById(R.id.innerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });
        view.findViewById(R.id.txtTopText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });
        view.findViewById(R.id.layoutSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });
        view.findViewById(R.id.txtHeading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });
        view.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });
        // Toggling the terms checkbox also dismisses the keyboard.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });

        // Darkens the background 300 ms after creation; the isAdded check matters because the form
        // may be closed within the delay, and requireActivity() throws when the fragment is
        // detached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);
        // Posted so it runs after layout, when heights are measured; for example, layoutBg 1800
        // px, layoutMain 1200 px and txtTopText 100 px give a 700 px spacer.
        layoutBg.post(new Runnable() {
            @Override
            public void run() {
                heightToAdd = layoutBg.getHeight() - layoutMain.getHeight();
                heightToAdd = heightToAdd + txtTopText.getHeight();
                txtTextHeight.getLayoutParams().height = heightToAdd;
                txtTextHeight.requestLayout();
            }
        });

        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtil.hideKeyboard(requireActivity());

                TermsFragment fragment = new TermsFragment();

                @SuppressLint("CommitTransaction")
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                // The four animations are enter, exit, popEnter and popExit, so the terms screen
                // slides in on open and out on back.
                transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                // add rather than replace keeps this form underneath, so its entered values are
                // still there when the terms screen is popped.
                transaction.add(R.id.splash_main, fragment);
                transaction.addToBackStack(fragment.getClass().toString());
                // Commits even after the activity has saved its state; in that case the
                // transaction may be lost if the activity is later restored.
                transaction.commitAllowingStateLoss();
            }
        });

        // The email watchers lower-case both fields, so the exact string comparison in validate()
        // is not affected by letter case.
        txtEmail.addTextChangedListener(emailTextWatcher);
        txtConfirmEmail.addTextChangedListener(emailConfirmTextWatcher);

        decorView = requireActivity().getWindow().getDecorView();
        // Registered on every view creation and removed in onDestroyView, so only one copy listens
        // at a time.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The Done action on the password field only closes the keyboard and does not
                // submit the form; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UIUtil.hideKeyboard(requireActivity());
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        txtEmail.removeTextChangedListener(emailTextWatcher);
        // The decor view belongs to the activity and outlives this fragment's views, so the
        // listener has to be detached here or it keeps running against the old views.
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        super.onDestroyView();
    }

    private final TextWatcher emailConfirmTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String input = editable.toString();
            if (!input.equals(input.toLowerCase())) {
                String lowerCase = input.toLowerCase();
                txtConfirmEmail.setText(lowerCase);
                // setText puts the cursor back at the start, so it is moved to the end to let
                // typing continue.
                txtConfirmEmail.setSelection(txtConfirmEmail.getText().toString().length());
            }
        }
    };

    private final TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String input = editable.toString();
            // Same lower-casing as the confirm field, including the cursor move to the end after
            // setText.
            if (!input.equals(input.toLowerCase())) {
                String lowerCase = input.toLowerCase();
                txtEmail.setText(lowerCase);
                txtEmail.setSelection(txtEmail.getText().toString().length());
            }
        }
    };


    /**
     * Detects the keyboard by comparing the visible window height with its value at the previous
     * layout pass, then reshapes the form accordingly.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Zero until the first callback, which only records the baseline and takes no action.
        private int lastVisibleDecorViewHeight;
        private final Rect windowVisibleDisplayFrame = new Rect();

        @Override
        public void onGlobalLayout() {
            decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
            final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

            // Example: the baseline is 1920 px and the keyboard opens to leave 1100 px; 1920 >
            // 1100 + 150 selects the shown branch. When it closes, 1100 + 150 < 1920 selects the
            // hidden branch.
            if (lastVisibleDecorViewHeight != 0) {
                if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                    // Keyboard shown: shrink the scroll view and bring the signup button into view
                    int currentHeight = scrollView.getHeight();
                    // Shrinks the scroll view by the top text's height so the form fits above the
                    // keyboard.
                    scrollView.getLayoutParams().height = currentHeight - txtTopText.getHeight();

                    // INVISIBLE hides the spacer but keeps its space in the layout.
                    txtTextHeight.setVisibility(View.INVISIBLE);
                    scrollView.requestLayout();

                    // Posted so the scroll happens after the requested layout; ScrollView.scrollTo
                    // clamps y to the scrollable range, so overshooting by 16 dp below the button
                    // is harmless.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            int y = btnSignup.getBottom() + (int)HelperClass.dipToPixels(requireActivity(),16);
                            scrollView.scrollTo(0, y);
                        }
                    });
                }
                else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                    // Keyboard hidden: restore the original layout
                    Log.i("hidden","true");
                    // A fresh MATCH_PARENT × WRAP_CONTENT params object replaces the fixed height
                    // set in the shown branch.
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    scrollView.setLayoutParams(lParams);
                    scrollView.requestLayout();

                    // GONE, unlike INVISIBLE, removes the spacer from the layout so it takes no
                    // space.
                    txtTextHeight.setVisibility(View.GONE);
                }
            }
            // Updated on every callback, so each branch fires once per transition and later
            // layouts at the same height fall through.
            lastVisibleDecorViewHeight = visibleDecorViewHeight;
        }
    };


    /**
     * Checks the fields in order and stops at the first failure, which shows a toast and focuses
     * that field: email empty, email format, confirm empty, confirm format, email match, password
     * empty, and terms accepted. setErrorEnabled(false) leaves the toast as the only message. The
     * password has no check beyond being non-empty.
     */
    private boolean validate(){
        if(txtEmail.getText().toString().equals("")){
            Toast.makeText(requireActivity(),"*DETTA FÄLTET ÄR OBLIGATORISKT",Toast.LENGTH_SHORT).show();
            txtEmailInput.setErrorEnabled(false);
            txtEmail.requestFocus();
            return false;
        }
        else if(!HelperClass.isValidEmail(txtEmail.getText().toString())){
            Toast.makeText(requireActivity(),"ANGE GILTIGT E-POSTMEDDELANDE!",Toast.LENGTH_SHORT).show();
            txtEmail.requestFocus();
            txtEmailInput.setErrorEnabled(false);
            return false;
        }
        else if(txtConfirmEmail.getText().toString().equals("")){
            Toast.makeText(requireActivity(),"*DETTA FÄLTET ÄR OBLIGATORISKT",Toast.LENGTH_SHORT).show();
            txtConfirmEmail.requestFocus();
            txtConfirmEmailInput.setErrorEnabled(false);
            return false;
        }
        else if(!HelperClass.isValidEmail(txtConfirmEmail.getText().toString())){
            Toast.makeText(requireActivity(),"ANGE GILTIGT E-POSTADRESSERNA!",Toast.LENGTH_SHORT).show();
            txtConfirmEmail.requestFocus();
            txtConfirmEmailInput.setErrorEnabled(false);
            return false;
        }
        else if(!txtEmail.getText().toString().equals(txtConfirmEmail.getText().toString())){
            Toast.makeText(requireActivity(),"E-POSTADRESSERNA MATCHAR INTE!",Toast.LENGTH_SHORT).show();
            txtConfirmEmail.requestFocus();
            txtConfirmEmailInput.setErrorEnabled(false);
            return false;
        }
        else if(txtPassword.getText().toString().equals("")){
            Toast.makeText(requireActivity(),"*DETTA FÄLTET ÄR OBLIGATORISKT",Toast.LENGTH_SHORT).show();
            txtPassword.requestFocus();
            txtPasswordInput.setErrorEnabled(false);
            return false;
        }
        else if(!check.isChecked()) {
            Toast.makeText(requireActivity(),"Vänligen acceptera användarvillkor!",Toast.LENGTH_SHORT).show();
            return false;
        }
        else
            return true;
    }

    /**
     * Builds the registration request from the form and device details and hands the response to
     * the callback below.
     */
    private void signup(){
        API api = new API();
        JsonObject body = new JsonObject();
        body.addProperty("companyId", "YOUR_COMPANY_ID");
        // Trimmed, with spaces replaced by underscores; for example, " Pixel 7 " becomes
        // "Pixel_7".
        body.addProperty("deviceModel", Build.MODEL.trim().replace(" ", "_"));
        body.addProperty("deviceType", "ANDROID");
        body.addProperty("email", txtEmail.getText().toString());
        // Sent as a JSON number, not a string.
        body.addProperty("osVersion", Build.VERSION.SDK_INT);
        body.addProperty("password", txtPassword.getText().toString());
        body.addProperty("phoneno", "");
        body.addProperty("screenName", "Signup");
        body.addProperty("secret", "YOUR_API_SECRET");

        // A false status means the call itself failed and leads to the server-error toast.
        api.postUrlOnlyParameter("https://api.service.example/api/v2/Users/RegisterCustomer", "", requireActivity(), true, body, new CallBackListner() {
            @Override
            public void callBack(String response, boolean status) {
                // The form may have been closed before the answer came.
                if (!isAdded()) {
                    return;
                }
                if(status){
                    Gson gson = new Gson();
                    try {
                        // The response is expected to be a JSON array; a non-array body or an
                        // empty array throws, and the exception is handled by the catch below.
                        SuccessResponse[] data = gson.fromJson(response, SuccessResponse[].class);

                        // Counts as success when the status text starts with "Registered" or
                        // equals the already-registered-and-updated phrase, ignoring case. Any
                        // other non-empty text shows the already-registered toast, and a null or
                        // empty text shows nothing.
                        if((data[0].getStatusText() != null && !data[0].getStatusText().equals("") && data[0].getStatusText().startsWith("Registered")) ||
                                "Already Registerd And update with Email and Password".equalsIgnoreCase(data[0].getStatusText())){
                            ((SplashActivity)requireActivity()).keypadEnabled = true;

                            JsonObject user_cred = new JsonObject();
                            user_cred.addProperty("email", txtEmail.getText().toString());
                            user_cred.addProperty("password", txtPassword.getText().toString());

                            JSONObject jsonUserCreds = new JSONObject();
                            jsonUserCreds.put("user_cred", user_cred);

                            // The credentials are stored under user_cred before the token request.
                            Config.savePreferences(jsonUserCreds);

                            login();
                        } else {
                            if (data[0].getStatusText() != null && !data[0].getStatusText().equals(""))
                                Toast.makeText(requireActivity(), "Redan registrerad med denna e-post / telefon.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex){
                        // Falls back to reading the body as a single User object, in which case
                        // that user's email is shown with the already-registered message.
                        Logger.log("https://api.service.example/api/v2/Users/RegisterCustomer " + response + " " + ex);

                        try {
                            User user = gson.fromJson(response, User.class);

                            Toast.makeText(requireActivity(), user.getEmail() + " Redan registrerad med denna e-post / telefon.", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex1) {
                            // Neither shape parsed, so only a generic message is shown and the
                            // body is logged.
                            Toast.makeText(requireActivity(),"Something went wrong :(", Toast.LENGTH_SHORT).show();
                            Logger.log("https://api.service.example/api/v2/Users/RegisterCustomer " + response + " " + ex1);
                        }
                    }
                }
                else {
                    Toast.makeText(requireActivity(), "Server error :(", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the email and password fields again, so they must still hold the values that were just
     * registered.
     */
    private void login(){
        API api = new API();
        api.getToken("https://api.service.example/Token", txtEmail.getText().toString(), txtPassword.getText().toString(), requireActivity(), true, new CallBackListner() {
            @Override
            public void callBack(String response, boolean status) {
                Gson gson = new Gson();

                // Only a successful call is parsed here; a failed call shows the response text as
                // a toast if the fragment is still attached.
                if (status) {
                    try {
                        final TokenResponse data = gson.fromJson(response, TokenResponse.class);

                        // A null error field marks a successful token response.
                        if (data.getError() == null) {
                            JSONObject jsonObject = new JSONObject();
                            // The raw token response is stored under login_response, and the
                            // access token and its computed expiry are saved separately.
                            jsonObject.put("login_response", response);

                            Config.savePreferences(jsonObject);
                            Config.saveToken(data.getAccessToken());
                            Config.saveExpiryTime(HelperClass.getTimeFromExpiry(data.getExpires()));

                            // The extras tell MainActivity it comes from a fresh signup with the
                            // user logged in and the email not yet verified, and select tab 3.
                            Intent i = new Intent(requireActivity(), MainActivity.class);
                            i.putExtra("isSignup", true);
                            i.putExtra("isLoggedIn", true);
                            i.putExtra("token", data.getAccessToken());
                            i.putExtra("isEmailVerified", false);
                            i.putExtra("tab", 3);
                            startActivity(i);
                            // Finishing the splash activity removes it from the task, so Back from
                            // MainActivity does not return to this form.
                            requireActivity().finish();
                        }
                        else {
                            HelperClass.showFailedDialog(requireActivity(), data.getErrorDescription(), "Idrottsrabatten");
                        }
                    } catch (Exception ex) {
                        // A parse failure is only logged, and the user sees no message.
                        HelperClass.logException(ex);
                        Logger.login("https://api.service.example/Token " + ex.toString());
                    }
                } else if (isAdded()) {
                    Toast.makeText(requireActivity(),response,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
