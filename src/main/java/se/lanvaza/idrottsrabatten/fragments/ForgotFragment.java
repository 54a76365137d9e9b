/*
 * Collects an email address for a password reset and posts it to the backend. As the user types,
 * the input is kept free of spaces and in lower case. Pressing the button runs validate and, only
 * if it passes, forgotPassword; on success its callback shows a confirmation through whichever of
 * MainActivity or SplashActivity hosts the fragment. The close button and a background tap pop the
 * screen, taps on the surrounding views hide the keyboard, and onDestroyView detaches the text
 * watcher.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;

public class ForgotFragment extends Fragment {

    private CustomEditText txtEmail;
    private Button btnForgot;
    private RelativeLayout layoutBg;
    private ImageButton btnCross;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtEmail = view.findViewById(R.id.txtEmail);
        btnForgot = view.findViewById(R.id.btnForgot);
        layoutBg = view.findViewById(R.id.layoutBG);

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate())
                    forgotPassword();
            }
        });

        btnCross = view.findViewById(R.id.btnCross);
        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // Tapping the dimmed background closes the screen, the same as the close button.
        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // Dims the background 300 ms after the view is created. The isAdded check avoids
        // requireActivity throwing if the fragment is gone by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {

                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);

        // Forces the keyboard open when the field gains focus. The click listener below covers
        // taps while the field already has focus, since those cause no focus change.
        txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    HelperClass.showKeyboardForced(requireActivity(), txtEmail);

                }
            }
        });

        txtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtEmail.hasFocus()) {
                    HelperClass.showKeyboardForced(requireActivity(), txtEmail);
                }


            }
        });

        txtEmail.addTextChangedListener(emailTextWatcher);

        // Taps on the header, headings and main layout hide the keyboard; the email field is not
        // one of these views.
        view.findViewById(R.id.layoutMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });

        view.findViewById(R.id.txtTopText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });

        view.findViewById(R.id.txtHeading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });

        view.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtil.hideKeyboard(requireActivity());
            }
        });


    }


    /**
     * Normalizes the input in two passes: spaces are removed first, then upper case is lowered.
     * Each setText calls afterTextChanged again, and the nesting ends once a call finds nothing
     * left to change.
     */
    private final TextWatcher emailTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Example: typing "Ab " ends as "ab", because the space and the capital are each
            // undone as soon as they appear.
            if (txtEmail.getText().toString().contains(" ")) {
                txtEmail.setText(txtEmail.getText().toString().replace(" ", ""));
                // Moves the caret to the end, because setText would otherwise leave it at the
                // start of the field.
                txtEmail.setSelection(txtEmail.getText().toString().length());
            }

            String inputString = editable.toString();
            if (!inputString.equals(inputString.toLowerCase())) {
                inputString = inputString.toLowerCase();
                txtEmail.setText(inputString);
                txtEmail.setSelection(txtEmail.getText().toString().length());

            }

        }
    };

    /**
     * Empty input shows the required-field message and moves focus back to the field. Otherwise
     * HelperClass.isValidEmail decides. Only a true result lets forgotPassword run.
     */
    private boolean validate() {

        if (txtEmail.getText().toString().equals("")) {
            Toast.makeText(requireActivity(), "*DETTA FÄLTET ÄR OBLIGATORISKT", Toast.LENGTH_SHORT).show();
            txtEmail.requestFocus();

            return false;

        } else if (!HelperClass.isValidEmail(txtEmail.getText().toString())) {
            Toast.makeText(requireActivity(), "ANGE GILTIGT E-POSTMEDDELANDE!", Toast.LENGTH_SHORT).show();

            return false;
        }


        return true;
    }

    private void forgotPassword() {
        API api = new API();
        // Fills the FORGOT_PASSWORD format with the typed email, a fixed "0" and a fixed label, in
        // that order. The request is then posted with an empty JsonObject.
        String url = String.format(Constants.FORGOT_PASSWORD, txtEmail.getText().toString(), "0", "GLÖMT_LÖSENORD");
        api.postUrlOnlyParameter(url, "", requireActivity(), true, new JsonObject(), new CallBackListner() {
            @Override
            public void callBack(String response, boolean status) {
                // The form may have been closed before the answer came.
                if (!isAdded()) {
                    return;
                }
                // On success the confirmation opens in whichever activity hosts the form; any
                // other host shows nothing. On failure a generic server message is shown.
                if (status) {
                    if(requireActivity() instanceof MainActivity){
                        ((MainActivity) requireActivity()).showForgotDialog("ETT NYTT LÖSENORD HAR SKICKATS TILL DIN E-POSTADRESS");}
                    else if(requireActivity() instanceof SplashActivity){
                        ((SplashActivity)requireActivity()).showForgotDialog("ETT NYTT LÖSENORD HAR SKICKATS TILL DIN E-POSTADRESS");
                    }
                } else {
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Removes the watcher so it is not left attached to the field after the view is gone.
     */
    @Override
    public void onDestroyView() {
        txtEmail.removeTextChangedListener(emailTextWatcher);
        super.onDestroyView();
    }
}
