/*
 * Shows the account's email and opens screens to change the email, password or phone. Email and
 * password come from the user_cred JSON saved at login and go to the change screens as arguments.
 * Each change screen is added over R.id.frame_root with a back stack entry. While its view exists
 * the fragment is registered with MainActivity, which can call setValuesInMyDetails to reload the
 * stored credentials and refresh the email shown.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.helper.Config;

public class MyDetailsFragment extends Fragment {

    private TextView txtEmail;
    /**
     * Empty by default, so if user_cred cannot be parsed the change screens receive empty strings
     * rather than null.
     */
    private String email = "";
    private String password = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout layoutPassword = view.findViewById(R.id.layoutPassword);
        LinearLayout layoutEmail = view.findViewById(R.id.layoutEmail);
        LinearLayout layoutPhone = view.findViewById(R.id.layoutPhone);
        txtEmail = view.findViewById(R.id.txtEmail);

        String user_cred = Config.loadPreferences("user_cred");

        // A JSONException stops reading at the failing key: if email parses but password is
        // missing, the email is already shown and password keeps its earlier value.
        try {
            JSONObject jsonObject = new JSONObject(user_cred);
            email = jsonObject.getString("email");
            txtEmail.setText(email);
            password = jsonObject.getString("password");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Passes the current email under "email". Adding rather than replacing keeps this screen
        // underneath, so popping the change screen returns here.
        layoutEmail.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("email", email);
            ChangeEmailFragment changeEmailFragment = new ChangeEmailFragment();
            changeEmailFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            fragmentTransaction.add(R.id.frame_root, changeEmailFragment);
            fragmentTransaction.addToBackStack(changeEmailFragment.getClass().toString());
            fragmentTransaction.commitAllowingStateLoss();
        });

        // Passes the stored password under "password" in the same way.
        layoutPassword.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("password", password);
            ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
            changePasswordFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            fragmentTransaction.add(R.id.frame_root, changePasswordFragment);
            fragmentTransaction.addToBackStack(changePasswordFragment.getClass().toString());
            fragmentTransaction.commitAllowingStateLoss();
        });

        // The phone screen gets no arguments.
        layoutPhone.setOnClickListener(v -> {
            ChangePhoneFragment changePhoneFragment = new ChangePhoneFragment();
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            fragmentTransaction.add(R.id.frame_root, changePhoneFragment);
            fragmentTransaction.addToBackStack(changePhoneFragment.getClass().toString());
            fragmentTransaction.commitAllowingStateLoss();
        });

        ((MainActivity) requireActivity()).setMyDetailsFragment(this);
    }

    /**
     * Clears the registration made in onViewCreated, so MainActivity keeps no reference to this
     * fragment once its view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) requireActivity()).setMyDetailsFragment(null);
    }

    /**
     * Rereads user_cred, updates the email text and keeps the password for the next
     * change-password screen. txtEmail is set only in onViewCreated, so a call needs the view to
     * exist, which is the span in which MainActivity holds this fragment.
     */
    public void setValuesInMyDetails() {
        String user_cred = Config.loadPreferences("user_cred");

        try {
            JSONObject jsonObject = new JSONObject(user_cred);
            email = jsonObject.getString("email");
            password = jsonObject.getString("password");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        txtEmail.setText(email);
    }
}
