/*
 * Hosts a three-page search screen (areas, categories and nearest) driven by a TabLayout and a
 * ViewPager2 with swiping turned off, so pages change only through tab selection. Each selection
 * moves the pager without smooth scrolling and rebuilds all three custom tab views. After a 100 ms
 * delay it then asks the nearest page to check location and load results, when that tab is
 * selected and the network is up. A notification reminder banner is set up when the view is
 * inflated. Its visibility is refreshed on resume and on each SettingsEvent received while the
 * fragment is started.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.datamodel.events.SettingsEvent;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;

/**
 * Must be hosted by MainActivity, which the reminder and nearest-tab code cast requireActivity()
 * to.
 */
public class OffersFragment extends Fragment {

    /**
     * Static, so other classes can reach the tab bar and pager. The fields hold the views of the
     * most recently created instance and are reassigned on every onViewCreated.
     */
    public static TabLayout tabLayout;
    public static ViewPager2 viewPager;

    /**
     * setTabNames picks its branch by comparing the passed tab against these three references.
     */
    private TabLayout.Tab areas, category, nearest;

    private LinearLayout layoutNotificationReminder;

    public OffersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_offers, container, false );

        setNotificationReminder( view );

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState );

        tabLayout = view.findViewById( R.id.tab_layout_search );
        viewPager = view.findViewById( R.id.pager_search );

        areas = tabLayout.newTab();
        category = tabLayout.newTab();
        nearest = tabLayout.newTab();

        // Added in order at indexes 0–2, matching the adapter positions and the position-2 check
        // in checkTabAndCallApi.
        tabLayout.addTab( areas, 0 );
        tabLayout.addTab( category, 1 );
        tabLayout.addTab( nearest, 2 );


        // No listener is attached yet, so the initial tab views are built by hand for the selected
        // tab. The first tab added to an empty TabLayout becomes selected, so this builds them for
        // areas.
        setTabNames( tabLayout.getTabAt( tabLayout.getSelectedTabPosition() ) );

        // The adapter is built from the activity, so the three pages belong to the activity's
        // fragment manager and lifecycle. The count of 3 must match the cases in createFragment.
        viewPager.setAdapter( new MyAdapter( requireActivity(), 3 ) );
        viewPager.setUserInputEnabled( false );

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false jumps straight to the page. The unselected and reselected
                // callbacks also rebuild the tab views.
                viewPager.setCurrentItem( tab.getPosition(), false );

                setTabNames( tab );
                checkTabAndCallApi();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabNames( tab );
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setTabNames( tab );
            }
        } );


    }

    @SuppressLint("SetTextI18n")
    private void setTabNames(TabLayout.Tab tab) {

        // Every custom view is cleared and three new ones are inflated on each call, so repeated
        // selections never reuse a view.
        areas.setCustomView( null );
        category.setCustomView( null );
        nearest.setCustomView( null );

        View tabRight = null;
        View tabLeft = null;
        View tabCenter = null;

        // All three branches set the same labels and hide only the left tab's divider. A tab
        // matching none of them, such as null, leaves all three tabs without a custom view.
        if ( tab == areas ) {

            tabLeft = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );
            tabLeft.findViewById( R.id.dividerView ).setVisibility( View.GONE );
            ((TextView) tabLeft.findViewById( R.id.txtTabName ) ).setText( " OMRÅDEN" );

            tabCenter = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );
            ((TextView) tabCenter.findViewById( R.id.txtTabName ) ).setText( "KATEGORIER" );

            tabRight = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );
            ((TextView) tabRight.findViewById( R.id.txtTabName ) ).setText( "NÄRA MIG " );

        } else if ( tab == category ) {

            tabLeft = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );

            ((TextView) tabLeft.findViewById( R.id.txtTabName ) ).setText( " OMRÅDEN" );
            tabLeft.findViewById( R.id.dividerView ).setVisibility( View.GONE );

            tabCenter = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );
            ((TextView) tabCenter.findViewById( R.id.txtTabName ) ).setText( "KATEGORIER" );

            tabRight = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );
            ((TextView) tabRight.findViewById( R.id.txtTabName ) ).setText( "NÄRA MIG " );

        } else if ( tab == nearest ) {

            tabLeft = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );
            tabLeft.findViewById( R.id.dividerView ).setVisibility( View.GONE );

            ((TextView) tabLeft.findViewById( R.id.txtTabName ) ).setText( " OMRÅDEN" );

            tabCenter = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );
            ((TextView) tabCenter.findViewById( R.id.txtTabName ) ).setText( "KATEGORIER" );

            tabRight = requireActivity().getLayoutInflater().inflate( R.layout.tab_icon_search, null );
            ((TextView) tabRight.findViewById( R.id.txtTabName ) ).setText( "NÄRA MIG " );


        }

        nearest.setCustomView( tabRight );
        category.setCustomView( tabCenter );
        areas.setCustomView( tabLeft );
    }

    private class MyAdapter extends FragmentStateAdapter {

        int mNumOfTabs;


        public MyAdapter(FragmentActivity fa, int mNumOfTabs) {
            super( fa );
            this.mNumOfTabs = mNumOfTabs;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {

            // Positions outside 0–2 fall through to null; getItemCount keeps the pager from asking
            // for them.
            switch (position) {
                case 0: {

                    return new AreasFragment();
                }
                case 1:
                    return new CategoriesFragment();

                case 2: {
                    return new NearestFragment();
                }
            }

            return null;
        }

        @Override
        public int getItemCount() {
            return mNumOfTabs;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming reruns the nearest-tab check and re-evaluates the reminder banner.
        checkTabAndCallApi();

        showNotificationReminder();
    }

    private void checkTabAndCallApi() {

        // Runs 100 ms later on the calling thread's looper, and does nothing if the fragment was
        // detached meanwhile. Only the nearest tab (position 2) triggers work, and only with network.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if( !isAdded() ) {
                    return;
                }

                if( HelperClass.isNetAvailable( requireActivity() ) ){

                    // Reads the static tabLayout, which is the tab bar of the latest created
                    // instance.
                    if( tabLayout.getSelectedTabPosition() == 2 ) {

                        NearestFragment nearestFragment = ((MainActivity) requireActivity()).getNearestFragment();

                        // The nearest page is reached through MainActivity; if MainActivity
                        // returns none, nothing is done.
                        if (nearestFragment == null) return;

                        // Location is checked before the nearest offers are requested, in that
                        // order.
                        nearestFragment.checkLocationAndShowDialog();
                        nearestFragment.getNearest();
                    }
                }
            }
        }, 100 );
    }

    //region Notification reminder
    private void setNotificationReminder(View view) {

        layoutNotificationReminder = view.findViewById( R.id.layoutNotificationReminder );

        TextView txtNotificationInfo = view.findViewById( R.id.txtNotificationInfo );
        TextView txtActivateNotification = view.findViewById( R.id.txtActivateNotification );

        // Styling and the click handler are set up only when Config allows the banner at
        // inflation. Otherwise the banner starts GONE without them, though
        // showNotificationReminder can still make it visible later if its three conditions hold.
        if( Config.canShowNotificationLayout() ) {

            layoutNotificationReminder.setVisibility( View.VISIBLE );

            Typeface demi = Typeface.createFromAsset( requireActivity().getAssets(), "font/demi.ttf" );
            Typeface book = Typeface.createFromAsset( requireActivity().getAssets(), "font/book.ttf" );

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder( "Missa inga erbjudanden och ta del av tidsbegränsade specialerbjudanded." );
            // The first 23 characters, "Missa inga erbjudanden ", get demi, and 23–71 get book. 71
            // is the full string length, so both offsets must change with the text.
            spannableStringBuilder.setSpan( new CustomTypefaceSpan( "", demi ), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            spannableStringBuilder.setSpan( new CustomTypefaceSpan( "", book ), 23, 71, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

            txtNotificationInfo.setText( spannableStringBuilder );
            // The activation text is underlined by OR-ing the flag into its existing paint flags
            // rather than replacing them.
            txtActivateNotification.setPaintFlags( txtActivateNotification.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

            layoutNotificationReminder.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Saves false as the banner state in Config, then opens settings through
                    // MainActivity.
                    Config.saveNotificationLayoutState( false );

                    ((MainActivity)requireActivity()).startSettingsActivity( false );
                }
            } );

            // Visibility was forced on above; this call immediately re-evaluates it and may hide
            // the banner again.
            showNotificationReminder();

        } else {
            layoutNotificationReminder.setVisibility( View.GONE );
        }
    }

    private void showNotificationReminder() {

        // layoutNotificationReminder is null until onCreateView has run, so earlier calls do
        // nothing.
        if( layoutNotificationReminder != null ) {

            // The banner shows only when MainActivity reports notifications off, the user is
            // logged in and Config allows it; in every other case it is hidden.
            if( !((MainActivity) requireActivity()).isNotificationEnabled() && ((MainActivity) requireActivity()).isLoggedIn && Config.canShowNotificationLayout() ) {
                layoutNotificationReminder.setVisibility( View.VISIBLE );
            } else {
                layoutNotificationReminder.setVisibility( View.GONE );
            }

            // Each refresh also asks the nearest page, if MainActivity has one, to update its
            // location reminder.
            if(  ((MainActivity) requireActivity()).getNearestFragment() != null ) {
                ((MainActivity) requireActivity()).getNearestFragment().showLocationReminder();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so SettingsEvents posted while the fragment
        // is stopped are not received. onResume then re-evaluates the banner instead.
        EventBus.getDefault().register( this );
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister( this );
    }

    /**
     * Delivered on the main thread, so the banner views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsChanged( SettingsEvent settingsEvent ){
        showNotificationReminder();
    }

    //endregion
}
