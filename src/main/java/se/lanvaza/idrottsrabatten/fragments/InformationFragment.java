/*
 * Shows information HTML stored in preferences under "information" in a transparent WebView over a
 * dimmed background. The screen closes on the close button or a tap on the background.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.helper.Config;

public class InformationFragment extends Fragment {

    private FrameLayout layoutBG;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        layoutBG = view.findViewById(R.id.layoutBG);

        WebView webView = view.findViewById(R.id.webView);
        // Transparent, so the dimmed layoutBG behind the WebView shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.getSettings().setJavaScriptEnabled(true);
        // The HTML comes from saved preferences, not the network. The base URL gives relative
        // links and scripts in it an origin to resolve against, and a null mime type falls back to
        // text/html.
        webView.loadDataWithBaseURL("https://admin.backend-host.example/IRInfo/InformationAndroid.html", Config.loadPreferences("information"), null, "UTF-8", null);

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        layoutBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // Dims the background after 300 ms; isAdded skips this if the fragment has already been
        // removed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {

                    layoutBG.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);
    }
}
