/*
 * Builds the profile screen: a three-tab pager for booklets, purchases and details, buttons to add
 * or buy a booklet, an email-verification banner, and the same notification reminder banner as the
 * popular list. The tabs are created in code, and the pager follows taps on them only, since
 * swiping is turned off. Each tab change rebuilds all three tab views so that just the selected
 * one is orange. Both buttons and the banner follow MainActivity.isEmailVerified, which is read
 * again each time makeLayoutVisibleInvisible runs. The banner text comes from the login response
 * stored in Config. The fragment registers itself with MainActivity while its view exists, and
 * listens for SettingsEvent between onStart and onStop.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.Tab;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.TokenResponse;
import se.lanvaza.idrottsrabatten.datamodel.events.SettingsEvent;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;

public class ProfileFragment extends Fragment {
    /**
     * View references found in onViewCreated and reused by makeLayoutVisibleInvisible and
     * showNotificationReminder after the view is built.
     */
    private LinearLayout layoutVerify, layoutNotificationReminder;
    private Button btnLagTillHafte, btnKopHafte;
    /**
     * Static, so it holds the tab layout of the most recently created view and is replaced on each
     * onViewCreated; cleared when that view is destroyed.
     */
    public static TabLayout tabLayout;
    /**
     * Kept so setTabNames can tell which tab it was given by comparing identity.
     */
    private Tab myBooklets, myPurchases, myDetails;
    private ViewPager2 viewPager;
    /**
     * Creates a pager page for each position. Positions 0, 1 and 2 give the booklets, purchases
     * and details fragments, matching the order in which the tabs are added.
     */
    private static class MyAdapter extends FragmentStateAdapter {
        /**
         * The page count the pager reports; this fragment passes 3, one per tab.
         */
        int mNumOfTabs;

        public MyAdapter(@NonNull Fragment fragment, int mNumOfTabs) {
            super(fragment);
            this.mNumOfTabs = mNumOfTabs;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new MyBookletsFragment();
                case 1:
                    return new MyPurchasesFragment();
                case 2:
                    return new MyDetailsFragment();
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return mNumOfTabs;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tab_layout_search);
        viewPager = view.findViewById(R.id.pager_search);
        btnLagTillHafte = view.findViewById(R.id.btnLagTillHafte);
        btnKopHafte = view.findViewById(R.id.btnKopHafte);
        TextView txtActivationInfo = view.findViewById(R.id.txtActivationInfo);
        TextView txtLasmer = view.findViewById(R.id.txtLasmer);
        layoutVerify = view.findViewById(R.id.layoutVerify);

        setNotificationReminder(view);

        // All three tabs are created before any is added, so every Tab field is set by the time
        // setTabNames runs. They are added at fixed indices 0 to 2 because onTabSelected passes
        // tab.getPosition() straight to the pager as the page index.
        myBooklets = tabLayout.newTab();
        myPurchases = tabLayout.newTab();
        myDetails = tabLayout.newTab();

        tabLayout.addTab(myBooklets, 0);
        tabLayout.addTab(myPurchases, 1);
        tabLayout.addTab(myDetails, 2);

        // The selection listener is attached only further down, so the first set of custom tab
        // views is built here by hand, with tab 0 highlighted.
        setTabNames(tabLayout.getTabAt(0));

        // Built from this fragment, so the pages are held by its child fragment manager and go
        // with it.
        viewPager.setAdapter(new MyAdapter(this, 3));
        // Swiping is disabled, so the page changes only through the tab listener and the pager
        // cannot drift away from the selected tab.
        viewPager.setUserInputEnabled(false);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // false jumps straight to the page without scrolling through the ones in between.
                viewPager.setCurrentItem(tab.getPosition(), false);
                setTabNames(tab);
            }

            @Override
            public void onTabUnselected(Tab tab) {
                // Each callback rebuilds all three views with its tab highlighted. When the
                // selection changes, TabLayout reports the unselected tab before the selected one,
                // so the newly selected tab ends up orange.
                setTabNames(tab);
            }

            @Override
            public void onTabReselected(Tab tab) {
                setTabNames(tab);
            }
        });

        btnLagTillHafte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds the add-booklet screen over frame_root on the back stack, so Back returns
                // here.
                LaggHafteFragment laggHafteFragment = new LaggHafteFragment();
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                transaction.add(R.id.frame_root, laggHafteFragment);
                transaction.addToBackStack(laggHafteFragment.getClass().toString());
                transaction.commitAllowingStateLoss();
            }
        });
        btnKopHafte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buying needs a chosen city, which is passed on as "city". Without one, the user
                // sees a toast and is sent to the city picker instead.
                City city = ((MainActivity) requireActivity()).getCity();
                if (city != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("city", city);
                    bundle.putBoolean("isLoggedIn", true);

                    KopHafteFragment kopHafteFragment = new KopHafteFragment();
                    kopHafteFragment.setArguments(bundle);

                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    // The two zero pop animations mean that leaving the purchase screen with Back
                    // plays no animation.
                    transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, 0, 0);
                    transaction.add(R.id.frame_root, kopHafteFragment);
                    transaction.addToBackStack(kopHafteFragment.getClass().toString());
                    transaction.commitAllowingStateLoss();
                } else {
                    Toast.makeText(requireActivity(), "Please select city first", Toast.LENGTH_SHORT).show();
                    ((MainActivity) requireActivity()).openCityFragment();
                }
            }
        });

        // Relies on a login response previously saved under "login_response". It is parsed into
        // TokenResponse to get the banner's header, body and footer text.
        String loginResponseString = Config.loadPreferences("login_response");
        Gson gson = new Gson();
        TokenResponse tokenResponse = gson.fromJson(loginResponseString, TokenResponse.class);

        Typeface font_demi = Typeface.createFromAsset(requireActivity().getAssets(), "font/demi.ttf");
        Typeface font_book = Typeface.createFromAsset(requireActivity().getAssets(), "font/book.ttf");

        // The header and body are joined with one space. For example, with a 10-character header,
        // characters 0 to 9 get the demi face, and index 10 (the space) through the end get the
        // book face.
        String firstString = tokenResponse.getAndroidEmailConfirmationHeader() + " "
                + tokenResponse.getEmailConfirmatioBody();
        SpannableStringBuilder str = new SpannableStringBuilder(firstString);
        str.setSpan(new CustomTypefaceSpan("", font_demi), 0, tokenResponse.getAndroidEmailConfirmationHeader().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new CustomTypefaceSpan("", font_book), tokenResponse.getAndroidEmailConfirmationHeader().length(), firstString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtActivationInfo.setText(str);

        txtLasmer.setText(tokenResponse.getEmailConfirmationFooter());
        // OR-ing in the underline keeps the view's existing paint flags.
        txtLasmer.setPaintFlags(txtLasmer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // When the email is verified, the banner is hidden and both buttons are enabled with their
        // normal backgrounds. Otherwise the banner is shown and both buttons are disabled with
        // their disabled backgrounds.
        if (((MainActivity) requireActivity()).isEmailVerified) {
            layoutVerify.setVisibility(View.GONE);
            btnLagTillHafte.setBackgroundResource(R.drawable.btn_darkgrey_bg);
            btnKopHafte.setBackgroundResource(R.drawable.btn_orange_bg);
            btnKopHafte.setEnabled(true);
            btnLagTillHafte.setEnabled(true);
        } else {
            layoutVerify.setVisibility(View.VISIBLE);
            btnLagTillHafte.setBackgroundResource(R.drawable.btn_darkgrey_bg_disabled);
            btnKopHafte.setBackgroundResource(R.drawable.btn_orange_bg_diabled);
            btnKopHafte.setEnabled(false);
            btnLagTillHafte.setEnabled(false);
        }

        // Tapping the verification banner adds the account activation info screen over frame_root
        // on the back stack.
        layoutVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                ActivateAccountInfoFragment activateAccountInfoFragment = new ActivateAccountInfoFragment();
                transaction.add(R.id.frame_root, activateAccountInfoFragment, "OfferDetailFragment");
                transaction.addToBackStack(activateAccountInfoFragment.getClass().toString());
                transaction.commitAllowingStateLoss();
            }
        });

        ((MainActivity) requireActivity()).setProfileFragment(this);
        // Applies the current verification state once more, after this fragment has been handed to
        // MainActivity.
        makeLayoutVisibleInvisible();
    }

    /**
     * Public so code that holds this fragment can refresh the verification banner and buttons. It
     * reads isEmailVerified on every call, so it shows whatever state the activity has at that
     * moment.
     */
    public void makeLayoutVisibleInvisible() {
        if (requireActivity() == null) return;
        if (((MainActivity) requireActivity()).isEmailVerified) {
            layoutVerify.setVisibility(View.GONE);
            btnLagTillHafte.setBackgroundResource(R.drawable.btn_darkgrey_bg);
            btnKopHafte.setBackgroundResource(R.drawable.btn_orange_bg);
            btnKopHafte.setEnabled(true);
            btnLagTillHafte.setEnabled(true);
        } else {
            layoutVerify.setVisibility(View.VISIBLE);
            btnLagTillHafte.setBackgroundResource(R.drawable.btn_darkgrey_bg_disabled);
            btnKopHafte.setBackgroundResource(R.drawable.btn_orange_bg_diabled);
            btnKopHafte.setEnabled(false);
            btnLagTillHafte.setEnabled(false);
        }
    }
    /**
     * First clears all three custom views, then inflates three fresh ones, orange for the given
     * tab and grey for the other two. If the tab matches none of the three fields, all three tabs
     * are left without a custom view.
     */
    private void setTabNames(Tab tab) {
        View viewBooklets = null, viewPurchases = null, viewDetails = null;
        myBooklets.setCustomView(null);
        myPurchases.setCustomView(null);
        myDetails.setCustomView(null);

        if (tab == myBooklets) {
            viewBooklets = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewBooklets.setBackgroundResource(R.drawable.tab_bg_orange);
            viewBooklets.<TextView>findViewById(R.id.txtTabName).setText(" MINA HÄFTEN");

            viewPurchases = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewPurchases.setBackgroundResource(R.drawable.tab_bg_grey);
            viewPurchases.<TextView>findViewById(R.id.txtTabName).setText("MINA KÖP");

            viewDetails = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewDetails.setBackgroundResource(R.drawable.tab_bg_grey);
            viewDetails.<TextView>findViewById(R.id.txtTabName).setText("MINA UPPGIFTER ");
        } else if (tab == myPurchases) {
            viewBooklets = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewBooklets.setBackgroundResource(R.drawable.tab_bg_grey);
            viewBooklets.<TextView>findViewById(R.id.txtTabName).setText(" MINA HÄFTEN");

            viewPurchases = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewPurchases.setBackgroundResource(R.drawable.tab_bg_orange);
            viewPurchases.<TextView>findViewById(R.id.txtTabName).setText("MINA KÖP");

            viewDetails = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewDetails.setBackgroundResource(R.drawable.tab_bg_grey);
            viewDetails.<TextView>findViewById(R.id.txtTabName).setText("MINA UPPGIFTER ");
        } else if (tab == myDetails) {
            viewBooklets = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewBooklets.setBackgroundResource(R.drawable.tab_bg_grey);
            viewBooklets.<TextView>findViewById(R.id.txtTabName).setText(" MINA HÄFTEN");

            viewPurchases = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewPurchases.setBackgroundResource(R.drawable.tab_bg_grey);
            viewPurchases.<TextView>findViewById(R.id.txtTabName).setText("MINA KÖP");

            viewDetails = requireActivity().getLayoutInflater().inflate(R.layout.tab_icon_search, null);
            viewDetails.setBackgroundResource(R.drawable.tab_bg_orange);
            viewDetails.<TextView>findViewById(R.id.txtTabName).setText("MINA UPPGIFTER ");

        }
        // All three views are built before any is attached, so the tabs switch together.
        myDetails.setCustomView(viewDetails);
        myPurchases.setCustomView(viewPurchases);
        myBooklets.setCustomView(viewBooklets);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the settings screen updates the banner.
        showNotificationReminder();
    }

    @Override
    public void onDestroyView() {
        // The static tabLayout is cleared only if it still belongs to this view. A newer instance
        // may already have replaced it in its own onViewCreated, and its reference must not be
        // wiped.
        if (tabLayout == requireView().findViewById(R.id.tab_layout_search)) {
            tabLayout = null;
        }
        super.onDestroyView();
        ((MainActivity) requireActivity()).setProfileFragment(null);
    }

    // Load notification reminder UI elements and set fonts.
    private void setNotificationReminder(View view) {
        // Same flow as on the popular list: the Config flag shows the banner first, then
        // showNotificationReminder applies the full condition.
        layoutNotificationReminder = view.findViewById(R.id.layoutNotificationReminder);
        TextView txtNotificationInfo = view.findViewById(R.id.txtNotificationInfo);
        TextView txtActivateNotification = view.findViewById(R.id.txtActivateNotification);

        if (Config.canShowNotificationLayout()) {
            layoutNotificationReminder.setVisibility(View.VISIBLE);

            Typeface font_demi = Typeface.createFromAsset(requireActivity().getAssets(), "font/demi.ttf");
            Typeface font_book = Typeface.createFromAsset(requireActivity().getAssets(), "font/book.ttf");

            String firstString = "Missa inga erbjudanden och ta del av tidsbegränsade specialerbjudanded.";

            SpannableStringBuilder str = new SpannableStringBuilder(firstString);
            // The first 23 characters get the demi face and the rest the book face, as in the
            // popular list banner.
            str.setSpan(new CustomTypefaceSpan("", font_demi), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new CustomTypefaceSpan("", font_book), 23, firstString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtNotificationInfo.setText(str);
            txtActivateNotification.setPaintFlags(txtActivateNotification.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            layoutNotificationReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // if user shows the layout once then we dont want to show it again.
                    Config.saveNotificationLayoutState(false);
                    // go to notification settings activity
                    ((MainActivity) requireActivity()).startSettingsActivity(false);
                }
            });
            // Narrows the visibility that the Config flag alone set above.
            showNotificationReminder();
        } else {
            layoutNotificationReminder.setVisibility(View.GONE);
        }
    }

    /**
     * Public here, so holders of this fragment can refresh the banner. It is shown only when
     * notifications are off, the user is logged in and Config still allows it.
     */
    public void showNotificationReminder() {
        if (layoutNotificationReminder != null) {
            if (!((MainActivity) requireActivity()).isNotificationEnabled() && ((MainActivity) requireActivity()).isLoggedIn && Config.canShowNotificationLayout())
                layoutNotificationReminder.setVisibility(View.VISIBLE);
            else layoutNotificationReminder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so SettingsEvent reaches only a started
        // fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handled on the main thread because it changes view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsChanged(SettingsEvent settingsEvent) {
        showNotificationReminder();
    }
}
