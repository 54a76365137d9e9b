/*
 * Shows registration information as an overlay. HTML stored in preferences under
 * "registration_information" goes into a transparent WebView with JavaScript enabled. Tapping the
 * close button or the surrounding background pops the fragment off the back stack. The background
 * darkens 300 ms after the view is built.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.helper.Config;

public class RegisterationInfoFragment extends Fragment{
    private FrameLayout layoutBG;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_registeration_info,
                container, false);

        WebView webView = viewLayout.findViewById(R.id.webView);
        layoutBG = viewLayout.findViewById(R.id.layoutBG);
        // The WebView is transparent, so the HTML sits over the layout's own background instead of
        // a blank page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        final LinearLayout btnCross = viewLayout.findViewById(R.id.btnCross);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // loadDataWithBaseURL is used instead of loadData, so relative paths in the stored HTML
        // resolve against this base URL. The null MIME type lets WebView default to HTML.
        webView.loadDataWithBaseURL("https://info-host.example/IRInfo/RegistrationInformationAndroid.html",
                Config.loadPreferences("registration_information"), null, "UTF-8", null);

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // Tapping the backdrop closes the overlay exactly as the close button does.
        layoutBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // The dark backdrop is applied only after 300 ms. The isAdded check skips it if the
        // fragment was popped in the meantime, when requireActivity would throw.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    layoutBG.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);
        return viewLayout;
    }
}
