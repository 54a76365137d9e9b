/*
 * Shows the message passed in the "text" argument, or an empty one when it is absent, and closes
 * itself by popping the back stack when OK is pressed.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import se.lanvaza.idrottsrabatten.R;

public class ForgotDialogFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnOk = view.findViewById(R.id.btnOk);
        TextView txtText = view.findViewById(R.id.txtText);

        if (getArguments() != null) {
            // getString with a default keeps the text empty rather than null when the key is
            // missing.
            txtText.setText(getArguments().getString("text", ""));

        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStackImmediate removes this screen synchronously, before onClick returns.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
    }
}
