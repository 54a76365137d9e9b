/*
 * Shows the popular offers for the city chosen in MainActivity, above an optional banner that
 * reminds the user to turn on notifications. getOffers asks the activity-scoped DataViewModel to
 * load, and popularObserver copies each LiveData response into the actors list that OffersAdapter
 * also reads. Taps on an offer open a location picker or an offer detail screen, depending on how
 * many stores the actor has. The fragment registers itself with MainActivity while its view
 * exists, so the activity can call getOffers. Between onStart and onStop it listens on EventBus
 * for SettingsEvent to refresh the banner.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.adapter.OffersAdapter;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.ActorResponse;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.events.SettingsEvent;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;
import se.lanvaza.idrottsrabatten.interfaces.PositionListener;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

public class PopularFragment extends Fragment {
    private LinearLayout layoutNotificationReminder;
    /**
     * The same list instance is handed to OffersAdapter, so the adapter sees every change made
     * here. It is cleared and refilled on each response, never replaced, because replacing it
     * would detach it from the adapter.
     */
    private final List<Actor> actors = new ArrayList<>();
    private DataViewModel dataViewModel;
    private OffersAdapter offersAdapter;
    /**
     * Kept in a field so the identical instance can be removed in onDestroyView. It is observed
     * with the activity as owner, so it can fire while this fragment is not added, which is why
     * isAdded is checked first. A response whose actor list is null leaves the list empty rather
     * than showing stale offers.
     */
    private final Observer<ActorResponse> popularObserver = response -> {
        if (isAdded()) {
            actors.clear();
            if (response.getActors() != null)
                actors.addAll(response.getActors());
            offersAdapter.notifyDataSetChanged();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popular, container, false);
        // Taken from the activity's ViewModelProvider, so this fragment shares the DataViewModel
        // and its LiveData with other fragments of the same activity.
        dataViewModel = new ViewModelProvider(requireActivity()).get(DataViewModel.class);
        setNotificationReminder(view);
        return view;
    }

    // Load notification reminder UI elements and set fonts.
    private void setNotificationReminder(View view) {
        // The banner is first shown on the Config flag alone. Before this branch ends,
        // showNotificationReminder narrows it with the notification and login checks.
        layoutNotificationReminder = view.findViewById(R.id.layoutNotificationReminder);
        TextView txtNotificationInfo = view.findViewById(R.id.txtNotificationInfo);
        TextView txtActivateNotification = view.findViewById(R.id.txtActivateNotification);

        if (Config.canShowNotificationLayout()) {
            layoutNotificationReminder.setVisibility(View.VISIBLE);

            Typeface font_demi = Typeface.createFromAsset(requireActivity().getAssets(), "font/demi.ttf");
            Typeface font_book = Typeface.createFromAsset(requireActivity().getAssets(), "font/book.ttf");

            String firstString = "Missa inga erbjudanden och ta del av tidsbegr\u00e4nsade specialerbjudanded.";

            SpannableStringBuilder str = new SpannableStringBuilder(firstString);
            // The first 23 characters, which are the opening three words and the following space,
            // get the demi face, and the rest gets the book face. EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either edge of a span from inheriting its face.
            str.setSpan(new CustomTypefaceSpan("", font_demi), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new CustomTypefaceSpan("", font_book), 23, firstString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtNotificationInfo.setText(str);
            // OR-ing in the underline keeps whatever paint flags the view already has.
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
            showNotificationReminder();
        } else {
            layoutNotificationReminder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setAdapter(offersAdapter = new OffersAdapter(requireActivity(), actors, new PositionListener() {
            @Override
            public void onPositionClicked(int position) {
                // position indexes the same actors list the adapter displays. With more than one
                // store, the location picker is added over frame_root. With exactly one store, the
                // detail screen is added over mainFrame with that store. With a null or empty
                // store list, the tap does nothing.
                if (actors.get(position).getStores() != null && actors.get(position).getStores().size() > 1) { // more than one store then open select location fragment
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("actor", actors.get(position));
                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    SelectLocationFragment fragment = new SelectLocationFragment();
                    fragment.setArguments(bundle);
                    transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                    transaction.add(R.id.frame_root, fragment, "SelectLocationFragment");
                    transaction.addToBackStack(fragment.getClass().toString());
                    // Allows the commit even after the activity has saved its state; in that case
                    // this transaction may be lost if the activity is restored.
                    transaction.commitAllowingStateLoss();
                } else if (actors.get(position).getStores() != null && actors.get(position).getStores().size() == 1) {
                    // If MainActivity already holds a detail fragment, no second one is stacked on
                    // top, so repeated taps open only one.
                    if (((MainActivity) requireActivity()).getOfferDetailFragment() != null)
                        return;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("actor", actors.get(position));
                    if (actors.get(position).getStores() != null && actors.get(position).getStores().size() > 0)
                        bundle.putSerializable("store", actors.get(position).getStores().get(0));
                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.swipe_in, R.anim.swipe_in, R.anim.swipe_out, R.anim.swipe_out);
                    OfferDetailFragment fragment = new OfferDetailFragment();
                    fragment.setArguments(bundle);
                    transaction.add(R.id.mainFrame, fragment, "OfferDetailFragment");
                    transaction.addToBackStack(fragment.getClass().toString());
                    transaction.commitAllowingStateLoss();
                }
            }
        }));
        // Loads only when a network is available. The observer below is attached either way, and
        // LiveData hands a new observer its latest value, so data loaded earlier still appears
        // offline.
        if (HelperClass.isNetAvailable(requireActivity()))
            getOffers();
        // The owner is the activity, not the view, so the observer outlives this view. That is why
        // onDestroyView must remove it.
        dataViewModel.getPopularActorResponse().observe(requireActivity(), popularObserver);
        ((MainActivity) requireActivity()).setPopularFragment(this);
    }

    @Override
    public void onDestroyView() {
        dataViewModel.getPopularActorResponse().removeObserver(popularObserver);
        ((MainActivity) requireActivity()).setPopularFragment(null);
        super.onDestroyView();
    }

    /**
     * Public so MainActivity, which receives this fragment through setPopularFragment, can trigger
     * a reload. It returns nothing; the result arrives through popularObserver. It does nothing
     * unless tab 0 is current, and with no city chosen it opens the city picker instead of
     * loading.
     */
    public void getOffers() {
        if (((MainActivity) requireActivity()).getCurrentTab() != 0)
            return;
        City city = ((MainActivity) requireActivity()).getCity();
        if (city == null) {
            ((MainActivity) requireActivity()).openCityFragment();
            return;
        } else ((MainActivity) requireActivity()).setHeader(city.getName());
        String cityGuid = city.getCityGuid();
        ((MainActivity) requireActivity()).showProgressBar(true);
        // The progress bar is turned on here, before the request is made.
        dataViewModel.getPopularOffers(cityGuid, ((MainActivity) requireActivity()).BOOKLET_GUID);
    }

    private void showNotificationReminder() {
        if (layoutNotificationReminder != null) {
            // The banner stays visible only while all three hold: notifications are off, the user
            // is logged in, and Config still allows the banner. Otherwise it is hidden.
            if (!((MainActivity) requireActivity()).isNotificationEnabled() && ((MainActivity) requireActivity()).isLoggedIn && Config.canShowNotificationLayout())
                layoutNotificationReminder.setVisibility(View.VISIBLE);
            else layoutNotificationReminder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so settings events are delivered only while the
        // fragment is started and never to a stopped instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because the handler changes view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsChanged(SettingsEvent settingsEvent) {
        showNotificationReminder();
    }
}
