/*
 * Shows the confirmation screen for a redeemed offer. It reads the offer, actor and store passed
 * as arguments, then fills in the logo, the description, the store's contact fields, an optional
 * barcode image and an optional offer code. A countdown is shown as mm:ss. While the view exists
 * the window carries FLAG_SECURE, and onDestroyView clears it and gives the header and back button
 * back to MainActivity. When the countdown ends, the screen leaves through popBackStackTwice; a
 * timerFinished flag is also saved with the instance state and checked again in onResume and
 * onViewStateRestored.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.labo.kaji.fragmentanimations.MoveAnimation;

import java.util.concurrent.TimeUnit;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.Content;
import se.lanvaza.idrottsrabatten.datamodel.Store;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.PicassoHelper;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;

public class OfferAcceptFragment extends Fragment {

    private LinearLayout layoutBarcode;
    private ImageView imgLogo, imgBarcode;
    private TextView textInfo, txtTitle, txtDate, txtDetail, txtAddress, txtCity, txtPhone, txtWebsite, txtOfferCode, txtOfferCodeText, txtOfferTimer;
    /**
     * The span offsets in onViewCreated are counted against this exact text, so editing it means
     * recounting them.
     */
    private String info = "Efter du klickat på ”stäng” kan du inte komma tillbaka till denna sida.";
    private LinearLayout layoutOfferCode;
    private Button btnBack;
    private Content content;
    private Actor actor;
    private Store store;
    /**
     * Only one countdown exists at a time, because startTimer and onFinish both go through
     * cancelTimer, which also sets this field to null.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set once the countdown finishes. It is kept across recreation through the saved state, so
     * the screen is still left if the finish came while the fragment was stopped.
     */
    private boolean timerFinished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offer_accept, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps screenshots and screen recordings from capturing the offer while it is shown.
        // onDestroyView clears the same flag, so the two calls must stay paired.
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        initViews(view);
        Typeface demi = Typeface.createFromAsset(requireActivity().getAssets(), "font/demi.ttf");
        Typeface book = Typeface.createFromAsset(requireActivity().getAssets(), "font/book.ttf");
        SpannableStringBuilder str = new SpannableStringBuilder(info);
        // The offsets split the text into three runs. Indices 0–19 cover the words before the
        // quoted word, 20–27 cover the quoted word with both quote marks in the demi face, and 28
        // runs to the end. Characters 19 and 27 are spaces that get no span. setSpan throws if an
        // end passes the text length.
        str.setSpan(new CustomTypefaceSpan("", book), 0, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new CustomTypefaceSpan("", demi), 20, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new CustomTypefaceSpan("", book), 28, info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textInfo.setText(str);
        String date = "";
        // The arguments are required: actor is dereferenced right after this block, and setContent
        // reads content and store without null checks.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            content = (Content) bundle.getSerializable("content");
            actor = (Actor) bundle.getSerializable("actor");
            store = (Store) bundle.getSerializable("store");
            date = bundle.getString("date");
            txtDate.setText(HelperClass.currentLocalDateTime(date));
        }
        PicassoHelper picassoHelper = new PicassoHelper();
        picassoHelper.setImageWithoutFit(requireActivity(), actor.getIcon(), imgLogo);
        // Closing takes the same popBackStackTwice path the timer uses when it expires.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).popBackStackTwice();
            }
        });
        setContent();

        //hide menu
        ((MainActivity) requireActivity()).hideBackButton();
        ((MainActivity) requireActivity()).setHeader("ERBJUDANDE INLÖST");
        // The countdown starts on every view creation, so after recreation it restarts from the
        // full duration. onViewStateRestored runs after this and pops at once if the saved flag
        // says time had already run out.
        startTimer();
    }

    private void initViews(View view) {
        txtTitle = view.findViewById(R.id.txtTitle);
        txtDate = view.findViewById(R.id.txtDate);
        txtDetail = view.findViewById(R.id.txtDetail);
        txtAddress = view.findViewById(R.id.txtAddress);
        txtCity = view.findViewById(R.id.txtCity);
        txtPhone = view.findViewById(R.id.txtPhone);
        txtWebsite = view.findViewById(R.id.txtWebsite);
        textInfo = view.findViewById(R.id.textInfo);
        imgLogo = view.findViewById(R.id.imgLogo);
        btnBack = view.findViewById(R.id.btnBack);
        layoutBarcode = view.findViewById(R.id.layoutBarcode);
        imgBarcode = view.findViewById(R.id.imgBarcode);
        layoutOfferCode = view.findViewById(R.id.layoutOfferCode);
        txtOfferCode = view.findViewById(R.id.txtOfferCode);
        txtOfferCodeText = view.findViewById(R.id.txtOfferCodeText);
        txtOfferTimer = view.findViewById(R.id.txtOfferTimer);
    }

    /**
     * Each optional field is shown only when its value is neither null nor empty, and is set to
     * GONE otherwise, so the layout collapses around missing data.
     */
    private void setContent() {
        txtTitle.setText(content.getText());
        PicassoHelper picassoHelper = new PicassoHelper();
        picassoHelper.setImageWithoutFit(requireActivity(), actor.getIcon(), imgLogo);
        if (content.getDescription() != null && !content.getDescription().equals(""))
            txtDetail.setText(content.getDescription());
        else
            txtDetail.setVisibility(View.GONE);

        if (store.getAddress() != null && !store.getAddress().equals("")) {
            txtAddress.setText(store.getAddress());
        } else {
            txtAddress.setVisibility(View.GONE);
        }
        if (store.getPhone() != null && !store.getPhone().equals("")) {
            txtPhone.setText(store.getPhone());
            txtPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Reads the number back from the view and drops hyphens, so "08-123-45"
                        // becomes "0812345" while spaces stay. ACTION_DIAL only opens the dialer
                        // with the number filled in, and any exception, such as no app to handle
                        // it, is swallowed.
                        String phoneText = txtPhone.getText().toString();
                        String phoneNumber = phoneText.replaceAll("-", "");
                        Intent i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                        startActivity(i);
                    } catch (Exception e) {
                        //cannot call
                    }
                }
            });
        } else {
            txtPhone.setVisibility(View.GONE);
        }
        if (store.getCityName() != null && !store.getCityName().equals("")) {
            txtCity.setText(store.getCityName());
        } else {
            txtCity.setVisibility(View.GONE);
        }
        if (store.getLinkUrl() != null && !store.getLinkUrl().equals("")) {
            // The result of urlFixer is parsed as HTML so that an anchor in it becomes a link
            // span. LinkMovementMethod makes that span respond to taps, and stripUnderlines then
            // removes the underline styling.
            String linkUrl = HelperClass.urlFixer(store.getLinkUrl());
            Spanned result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(linkUrl, Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(linkUrl);
            }
            txtWebsite.setText(result);
            txtWebsite.setMovementMethod(LinkMovementMethod.getInstance());
            txtWebsite.setAutoLinkMask(Linkify.WEB_URLS);
            txtWebsite.setLinksClickable(true);
            HelperClass.stripUnderlines(txtWebsite);
        } else {
            txtWebsite.setVisibility(View.GONE);
        }
        // The value of getBild is loaded as an image into imgBarcode; the whole barcode block is
        // hidden when it is absent.
        if (content.getBild() != null && !content.getBild().equals("")) {
            layoutBarcode.setVisibility(View.VISIBLE);
            picassoHelper.setImageWithoutFit(requireActivity(), content.getBild(), imgBarcode);
        } else {
            layoutBarcode.setVisibility(View.GONE);
        }
        // The code block depends only on the code text being present; the static label beside it
        // is set without a check of its own.
        if (content.getValueCodeStringText() != null && !content.getValueCodeStringText().equals("")) {
            layoutOfferCode.setVisibility(View.VISIBLE);
            txtOfferCode.setText(content.getValueCodeStringText());
            txtOfferCodeText.setText(content.getValueCodeStaticStringText());
        } else {
            layoutOfferCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes onViewCreated: it clears FLAG_SECURE and stops the countdown so no tick or finish
        // reaches a destroyed view. It also tells the sub-detail fragment held by MainActivity not
        // to animate and restores the back button, with the actor's name as header.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        cancelTimer();

        OfferSubDetailFragment offerSubDetailFragment = ((MainActivity) requireActivity()).getOfferSubDetailFragment();
        if (offerSubDetailFragment != null) {
            offerSubDetailFragment.setShowAnimation(false);
        }
        //show menu
        ((MainActivity) requireActivity()).showBackButton();
        ((MainActivity) requireActivity()).setHeader(actor.getName());
        super.onDestroyView();
    }

    /**
     * Slides in from the left on entry and leaves upward on exit, both over 300 ms; the nextAnim
     * from the transaction is not used.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            return MoveAnimation.create(MoveAnimation.LEFT, enter, 300);
        } else {
            return MoveAnimation.create(MoveAnimation.UP, enter, 300);
        }
    }

    private void startTimer() {
        cancelTimer();
        // Config.getTimer is taken as seconds and turned into milliseconds. The text is set at
        // once so the full time shows before the first tick, which comes 1000 ms later.
        long timer = Config.getTimer() * 1000L;
        setTimerText(timer);
        countDownTimer = new CountDownTimer(timer, 1000) {
            @Override
            public void onTick(long l) {
                setTimerText(l);
            }

            @Override
            public void onFinish() {
                // The timer is dropped before the flag is set, so a later startTimer or
                // onDestroyView finds nothing left to cancel.
                cancelTimer();
                timerFinished = true;
                tryToPopBackIfTimerFinished();
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saving the flag lets a recreated fragment know the time had already run out.
        outState.putBoolean("timerFinished", timerFinished);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks again on return to the foreground, covering a finish whose pop in onFinish did
        // not take place.
        tryToPopBackIfTimerFinished();
    }

    private void tryToPopBackIfTimerFinished() {
        // Any exception from the pop is swallowed, and the flag stays set, so the next onResume or
        // state restore tries again.
        if (timerFinished) {
            //should return to offer detail screen
            try {
                ((MainActivity) requireActivity()).popBackStackTwice();
            } catch (Exception e) {
                //error
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The flag is read back only when saved state exists; otherwise it keeps its current
        // value.
        if (savedInstanceState != null) {
            timerFinished = savedInstanceState.getBoolean("timerFinished");
        }
        tryToPopBackIfTimerFinished();
    }

    /**
     * Formats milliseconds as zero-padded mm:ss. For example, 125000 ms gives 2 minutes and 125 −
     * 120 = 5 seconds, shown as 02:05. Minutes have no cap, so 6000000 ms shows 100:00. Ticks that
     * arrive after the fragment is detached are dropped by the isAdded check.
     */
    private void setTimerText(long l) {
        if (!isAdded()) {
            return;
        }
        long minutes = TimeUnit.MILLISECONDS.toMinutes(l);
        long sec = TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l));
        String s = "";
        if (minutes >= 10) {
            s += minutes;
        } else {
            s += "0" + minutes;
        }
        s += ":";
        if (sec >= 10) {
            s += sec;
        } else {
            s += "0" + sec;
        }
        txtOfferTimer.setText(s);
    }

    /**
     * When no timer exists this only sets the field to null, which is why startTimer and
     * onDestroyView can call it unconditionally.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
    }
}
