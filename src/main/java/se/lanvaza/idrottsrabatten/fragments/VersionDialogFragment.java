/*
 * Shows a message with up to two buttons, filled from a VersionInfo passed as a serializable
 * argument. Each button click goes to the DialogListener given to the constructor. When there is
 * no listener, the click pops the back stack instead. A fragment the system re-creates through the
 * no-argument constructor has no listener, so it always uses the pop fallback.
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
import se.lanvaza.idrottsrabatten.datamodel.VersionInfo;
import se.lanvaza.idrottsrabatten.helper.Constants;

public class VersionDialogFragment extends Fragment {

    /**
     * Each call sets exactly one flag: (true,false) for the first button and (false,true) for the
     * second.
     */
    public interface DialogListener{
        void dialogInteraction(boolean isButton1,boolean isButton2);
    }

    private DialogListener dialogListener;

    public VersionDialogFragment(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * The system uses this constructor when it re-creates the fragment; dialogListener then stays
     * null.
     */
    public VersionDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_version_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView txtHead = view.findViewById(R.id.txtHead);
        TextView txtText = view.findViewById(R.id.txtText);
        Button btn1 = view.findViewById(R.id.btn1);
        Button btn2 = view.findViewById(R.id.btn2);
        View line = view.findViewById(R.id.line);


        // Without arguments, the layout's own texts stay in place and both buttons remain visible.
        if(getArguments()!=null){
            VersionInfo versionInfo = (VersionInfo) getArguments().getSerializable("VersionInfo");
            txtHead.setText(versionInfo.getHeader());
            txtText.setText(versionInfo.getMessage());
            btn1.setText(versionInfo.getButton1());
            btn2.setText(versionInfo.getButton2());

            // A blocking-mode message or an empty second label hides both the second button and
            // the divider beside it.
            if(versionInfo.getMode()==Constants.MessageWithBlock || versionInfo.getButton2().equals("")){
                btn2.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }
        }

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialogListener!=null) {

                    dialogListener.dialogInteraction(true,false);
                }else{
                    // popBackStack is queued rather than run at once, unlike the immediate pops in
                    // the other screens.
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialogListener!=null){

                    dialogListener.dialogInteraction(false,true);
                }else{
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }
}
