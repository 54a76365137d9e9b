/*
 * Shows a booklet payment page in a WebView and routes the user back into the app when the page
 * reaches a cancel, verify-order or PDF address. onCreateView reads the organization and booklet
 * from the arguments and registers this fragment with MainActivity. onViewCreated builds the start
 * URL from the booklet, the stored login's customer guid and the organization guid, and loads it.
 * The two client classes watch each navigation and progress step and update redirectedUrl,
 * isPaymentInProgress and isBookletPurchased; the close button and onDestroyView read these to
 * decide whether to return to the first tab after a purchase. PDF links go to the system
 * DownloadManager once storage permission is granted.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.Date;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.datamodel.Organization;
import se.lanvaza.idrottsrabatten.datamodel.TokenResponse;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;

public class DibsFragment extends Fragment {

    private RelativeLayout layoutBg;
    private LinearLayout btnCross;
    private WebView webView;
    /**
     * Public field, recomputed in onProgressChanged each time a page reaches 100% progress: true
     * only while that page is the card authorization address, false for any other page.
     */
    public boolean isPaymentInProgress = false;
    private ProgressDialog progressDialog;
    private Booklet booklet;
    /**
     * Set once a verify-order address on the payment host is seen, either as a navigation or as a
     * fully loaded page. The close button and onDestroyView read it to route back through
     * setCityFromBooklets and the first tab.
     */
    private boolean isBookletPurchased = false;
    private Organization organization;
    /**
     * Sent as associationId in the start URL, and replaced with the organization's guid in
     * onCreateView when an organization argument is present.
     */
    private String organizationGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * Holds the WebView's current URL and is refreshed on every progress callback. It starts as an
     * empty string so the close button can compare it before any page has reported progress.
     */
    private String redirectedUrl = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dibs, container, false);

        // ADJUST_RESIZE lets the payment form shrink above the keyboard. onDestroyView sets
        // ADJUST_PAN again when this screen goes away.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Callers must pass a booklet: onViewCreated and the close button read its guid without a
        // null check.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            organization = (Organization) bundle.getSerializable("organization");
            booklet = (Booklet) bundle.getSerializable("booklet");
        }

        if (organization != null)
            organizationGuid = organization.getOrganizationGuid();

        webView = v.findViewById(R.id.webView);
        layoutBg = v.findViewById(R.id.layoutBG);
        btnCross = v.findViewById(R.id.btnCross);
        // A single dialog is shared by both WebView clients for every loader show and hide.
        progressDialog = new ProgressDialog(requireActivity(), R.style.MyThemeDialog);
        progressDialog.setOwnerActivity(requireActivity());

        ((MainActivity) requireActivity()).setDibsFragment(this);

        // Dims the background 300 ms after the view is created. The isAdded check matters because
        // requireActivity throws once the fragment has been removed before the delay ends.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {
                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // After a purchase (the accept address is showing, or a verify-order address was
                // already seen), closing sets the city from the booklet and returns to the first
                // tab. Otherwise closing only pops this screen.
                if (redirectedUrl.equalsIgnoreCase("https://pay.backend-host.example/dibs/accept") || isBookletPurchased) {
                    String bookletGuid = booklet.getBookletGuid();
                    ((MainActivity) requireActivity()).setCityFromBooklets(booklet);
                    ((MainActivity) requireActivity()).popBackAndSetFirstTabAfterDelay();
                } else {
                    requireActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A stored login response must exist: Gson returns null for null input, and tokenResponse
        // is used without a check.
        String logindata = Config.loadPreferences("login_response");
        Gson gson = new Gson();
        TokenResponse tokenResponse = gson.fromJson(logindata, TokenResponse.class);

        // Example: booklet guid B, customer guid C and organization guid O give
        // .../dibs/initialize?bookletId=B&customerId=C&associationId=O.
        String BASE_URL = "https://pay.backend-host.example/dibs/initialize?bookletId=" + booklet.getBookletGuid() + "&customerId=" + tokenResponse.getCustomerGuid() + "&associationId=" + organizationGuid;


        WebSettings webSettings = webView.getSettings();
        // Both clients are attached before loadUrl, so the very first page already drives the
        // loader and the URL checks.
        webView.setWebViewClient(new NewWebViewClient());
        webView.setWebChromeClient(new NewWebChromeClient());

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.loadUrl(BASE_URL);
        webView.requestFocus(View.FOCUS_DOWN);
        // On touch down and touch up, gives the WebView focus if it lacks it, so fields inside the
        // page can take keyboard input. Returning false leaves the event to the WebView's own
        // handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Decides what happens on each navigation. Cancel and verify-order addresses on the payment
     * host close screens, links containing Pdf are downloaded, intent: links start an external
     * app, and anything else loads here. Returning true stops the WebView from loading the URL
     * itself.
     */
    class NewWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // All tests are case-sensitive substring checks, and cancel is tested first. A
            // payment-host URL containing both Cancel and VerifyOrder therefore counts as a
            // cancel. A URL containing Pdf is downloaded whatever its host.
            if (url.contains("Cancel") && url.startsWith("https://pay.backend-host.example/")) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
                return true;
            }  if (url.contains("VerifyOrder") && url.startsWith("https://pay.backend-host.example/")) {
                // The flag is set before the activity pops screens, so onDestroyView sees the
                // purchase when this view is destroyed.
                isBookletPurchased = true;
                ((MainActivity) requireActivity()).popBackStackTwice();
                return true;
            }else if (url.contains("Pdf")) {
                downloadPdfFile(url);
                return true;
            } else if (url.startsWith("intent:")) {
                try {
                    // The intent: URL itself is not parsed; a fixed ACTION_VIEW intent with a
                    // fixed package, type and data is started instead. If no activity matches,
                    // ActivityNotFoundException leads to a dialog asking the user to install the
                    // app.
                    Intent tryAgainIntent = new Intent();
                    tryAgainIntent.setPackage("com.bankid.bus");
                    tryAgainIntent.setAction(Intent.ACTION_VIEW);
                    tryAgainIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    tryAgainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    tryAgainIntent.setType("bankid");
                    tryAgainIntent.setData(Uri.parse("bankid://www.bankid.com?redirect=null"));
                    startActivityForResult(tryAgainIntent, 0);
                    return true;
                } catch (ActivityNotFoundException oOpps) {
                    oOpps.printStackTrace();
                    HelperClass.showFailedDialog(requireActivity(), "Please Install BankID APP", "Idrottsrabatten");
                    return true;
                }
            } else {
                view.loadUrl(url);
            }


            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loader is shown at every page start. It is hidden in onPageFinished and
            // onReceivedError, and also once progress reaches 100.
            HelperClass.showLoader(progressDialog);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            HelperClass.hideLoader(progressDialog);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the loader when a load fails, so the spinner does not depend on onPageFinished
            // alone.
            HelperClass.hideLoader(progressDialog);
        }
    }

    /**
     * Tracks load progress to keep redirectedUrl current. It also catches a verify-order page when
     * it finishes loading, not only when it is navigated to.
     */
    class NewWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Every progress tick shows the loader and only a value of 100 hides it, so
            // intermediate steps keep it visible.
            redirectedUrl = view.getUrl();

            HelperClass.showLoader(progressDialog);

            if (newProgress == 100) {
                HelperClass.hideLoader(progressDialog);

                // The comparison ignores case and must match the whole address, not a prefix.
                if (redirectedUrl.equalsIgnoreCase("https://payment.architrade.com/paymentweb/auth.action"))
                    isPaymentInProgress = true;
                else
                    isPaymentInProgress = false;

                if (redirectedUrl.contains("VerifyOrder") && redirectedUrl.startsWith("https://pay.backend-host.example/")) {

                    isBookletPurchased = true;

                    webView.setVisibility(View.GONE);
                    ((MainActivity) requireActivity()).popBackStackTwice();

                }
            }

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirms every JavaScript alert at once and returns true, so no alert dialog appears
            // and page scripts carry on.
            result.confirm();
            return true;
        }
    }

    /**
     * Clears the activity's reference and sets ADJUST_PAN again. After a purchase it also sets the
     * city and returns to the first tab, the same path the close button takes.
     */
    @Override
    public void onDestroyView() {
        ((MainActivity) requireActivity()).setDibsFragment(null);
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (isBookletPurchased) {
            ((MainActivity) requireActivity()).setCityFromBooklets(booklet);
            ((MainActivity) requireActivity()).popBackAndSetFirstTabAfterDelay();
        }
        super.onDestroyView();
    }

    /**
     * Requests write access to storage through Dexter and queues the file only when access is
     * granted. The file name is the booklet name passed through replaceCharacters, a dash, the
     * current date as HelperClass formats it, and .pdf. The file is saved to the public Downloads
     * folder.
     */
    private void downloadPdfFile(String url) {
        Dexter.withContext(requireActivity().getApplicationContext())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                        try {
                            if (url != null && !url.isEmpty()) {
                                String fileName = HelperClass.replaceCharacters(booklet.getName()) + "-" + HelperClass.dateToString(new Date()) + ".pdf";
                                ((MainActivity) requireActivity()).setDownloaderListener();
                                Uri source = Uri.parse(url);
                                DownloadManager.Request request = new DownloadManager.Request(source)
                                        .setAllowedOverRoaming(false).setTitle(fileName)
                                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                                        .setDescription(fileName)
                                        .setMimeType("application/pdf");
                                request.allowScanningByMediaScanner();
                                // The system notification stays visible during the download and
                                // after it completes.
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                DownloadManager downloadManager = (DownloadManager) requireActivity().getSystemService(
                                        Context.DOWNLOAD_SERVICE);

                                // If getSystemService returns null, nothing is queued and no
                                // message is shown.
                                if (downloadManager != null) {
                                    downloadManager.enqueue(request);
                                    Toast.makeText(requireActivity(), "Nedladdning pågår!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (IllegalStateException e) {
                            // setDestinationInExternalPublicDir throws IllegalStateException when
                            // external storage or the Downloads folder cannot be used; that case
                            // becomes a message asking for an SD card.
                            Toast.makeText(requireActivity(), "Please insert an SD card to download file", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // A denial queues nothing and leaves it to MainActivity to show its dialog.
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        ((MainActivity) requireActivity()).showDialog();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues the request without showing a rationale, so the system prompt
                        // appears again.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

}
