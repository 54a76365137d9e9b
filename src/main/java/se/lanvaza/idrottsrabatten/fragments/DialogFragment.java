/*
 * Shows a simple message screen whose heading and text come from the "head" and "text" arguments,
 * and the OK button pops the back stack to close it.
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

public class DialogFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button btnOk = view.findViewById(R.id.btnOk);
        TextView txtText = view.findViewById(R.id.txtText);
        TextView txtHead = view.findViewById(R.id.txtHead);
        // Without arguments the layout's own texts stay. A missing key gives null, which setText
        // shows as empty text.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            String text = bundle.getString("text");
            String head = bundle.getString("head");
            txtText.setText(text);
            txtHead.setText(head);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An immediate pop closes the screen at once, which assumes it was shown with a
                // back stack entry.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

    }
}
