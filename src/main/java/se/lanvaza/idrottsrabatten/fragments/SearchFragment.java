/*
 * Searches offers by name as the user types. A text watcher debounces input by 300 ms, then
 * searchRunnable sends a request for the current city and fills searchItems, the list given to
 * OffersAdapter. Each change cancels the pending debounce and any running request, and an emptied
 * field clears the list and restores the idle icons. Tapping a result opens a store picker or an
 * offer detail, or city selection when no city is set. A notification reminder banner is refreshed
 * on resume and on settings events, received through EventBus between onStart and onStop. The
 * host's tabs are hidden while the keyboard is open.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.adapter.OffersAdapter;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.ActorResponse;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.events.SettingsEvent;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.db.DataSources;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;
import se.lanvaza.idrottsrabatten.interfaces.PositionListener;

public class SearchFragment extends Fragment {
    private ImageView imgSearch, imgCross;
    private CustomEditText txtSearch;
    private OffersAdapter offersAdapter;
    private ArrayList<Actor> searchItems;
    /**
     * Holds the most recent search request so that cancelCall can abort it when the text changes
     * again.
     */
    private Call<ResponseBody> apiCall;
    /**
     * This Handler uses the looper of the thread that constructs the fragment, and delays
     * searchRunnable. onDestroy sets it to null.
     */
    private Handler searchHandler = new Handler();
    // runs the search once typing has paused
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            imgCross.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The query is lower-cased before it is sent. The spinner replaces the clear cross
            // until the request callback hides it again.
            getSearchedItems(txtSearch.getText().toString().toLowerCase());
        }
    };
    private ProgressBar progressBar;
    private LinearLayout layoutNotificationReminder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_search, container, false);
        // The reminder only needs the inflated layout, so it is set up here. onResume re-evaluates
        // its visibility.
        setNotificationReminder(viewLayout);
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtSearch = view.findViewById(R.id.txtSearch);
        imgSearch = view.findViewById(R.id.imgSearch);
        imgCross = view.findViewById(R.id.imgCross);
        // The watcher is removed in onDestroyView, so each created view adds it once.
        txtSearch.addTextChangedListener(generalTextWatcher);

        RecyclerView recycler = view.findViewById(R.id.recycler);
        progressBar = view.findViewById(R.id.progressBar);

        // This list is handed to the adapter below. Later updates change it in place and then call
        // notifyDataSetChanged.
        searchItems = new ArrayList<Actor>();


        //setup recycler adapter
        txtSearch.requestFocus();
        recycler.setAdapter
                (offersAdapter = new OffersAdapter(requireActivity(), searchItems, new PositionListener() {
                    @Override
                    public void onPositionClicked(int pos) {
                        // Without a selected city, a tap only opens city selection.
                        if (((MainActivity)requireActivity()).getCity() != null) {
                            // Results are routed by store count. For example, an actor with 3
                            // stores opens SelectLocationFragment over frame_root, one with
                            // exactly 1 opens OfferDetailFragment, and one with null or no stores
                            // does nothing.
                            if (searchItems.get(pos).getStores() != null && searchItems.get(pos).getStores().size() > 1) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("actor", searchItems.get(pos));
                                FragmentManager manager = requireActivity().getSupportFragmentManager();
                                FragmentTransaction ft = manager.beginTransaction();
                                SelectLocationFragment selectLocationFragment = new SelectLocationFragment();
                                selectLocationFragment.setArguments(bundle);
                                ft.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                                ft.add(R.id.frame_root, selectLocationFragment, "SelectLocationFragment");
                                ft.addToBackStack(selectLocationFragment.getClass().toString());
                                // commitAllowingStateLoss lets the transaction run even after the
                                // activity has saved its state, accepting that it may be missing
                                // after a restore.
                                ft.commitAllowingStateLoss();
                            } else if (searchItems.get(pos).getStores() != null && searchItems.get(pos).getStores().size() == 1) {
                                // If the activity already reports an offer detail, the tap is
                                // ignored, so a second detail is not stacked on top.
                                if (((MainActivity)requireActivity()).getOfferDetailFragment() != null) {
                                    return;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("actor", searchItems.get(pos));
                                // Inside this branch the size is 1, so the only store goes into
                                // the bundle under "store".
                                if (searchItems.get(pos).getStores() != null && searchItems.get(pos).getStores().size() > 0){
                                    bundle.putSerializable("store", searchItems.get(pos).getStores().get(0));
                                }

                                FragmentManager manager = requireActivity().getSupportFragmentManager();
                                FragmentTransaction ft = manager.beginTransaction();
                                ft.setCustomAnimations(R.anim.swipe_in, R.anim.swipe_in, R.anim.swipe_out, R.anim.swipe_out);
                                OfferDetailFragment offerDetailFragment = new OfferDetailFragment();
                                offerDetailFragment.setArguments(bundle);
                                // The detail is added to mainFrame, not frame_root as the location
                                // picker is.
                                ft.add(R.id.mainFrame, offerDetailFragment, "OfferDetailFragment");
                                ft.addToBackStack(offerDetailFragment.getClass().toString());
                                ft.commitAllowingStateLoss();

                            }
                        }
                        else{
                            ((MainActivity)requireActivity()).openCityFragment();
                        }
                    }
                }));

        offersAdapter.notifyDataSetChanged();

        // Focus and click both force the keyboard, and only while the fragment is visible.
        txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && isVisible()){
                    HelperClass.showKeyboardForced(requireActivity(), txtSearch);
                }
            }
        });

        // on click, show keyboard (if required)
        txtSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtSearch.hasFocus() && isVisible()) {
                    HelperClass.showKeyboardForced(requireActivity(), txtSearch);
                }
            }
        });

        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtSearch.setText("");
                clearAdapter();
            }
        });

        // When the keyboard opens, the host's tabs are hidden. When it closes, they are shown
        // again 50 ms later. Exceptions thrown directly in the listener are swallowed.
        KeyboardVisibilityEvent.setEventListener(requireActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                try{
                    if (isAdded()) {
                        if (isOpen) {
                            ((MainActivity) requireActivity()).hideTabs();
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) requireActivity()).showTabs();
                                }
                            }, 50);
                        }
                    }
                }
                catch (Exception ex){

                }
            }
        });

        // The keyboard opens at once only when the host reports tab index 2 as current.
        if (((MainActivity)requireActivity()).getCurrentTab() == 2) {
            UIUtil.showKeyboard(requireActivity(), txtSearch);
        }
    }

    /**
     * Does nothing when the fragment is not visible. With a network connection it asks the server;
     * otherwise it filters the locally stored actors.
     */
    private void search(String searchText) {
        if (!isVisible()) {
            return;
        }

        if (HelperClass.isNetAvailable(requireActivity())) {
            getSearchedItems(searchText);
        } else {
            getDataFromDb(searchText);
        }
    }


    /**
     * The stored actors come back as a JSON string, which addToSearch parses and filters.
     */
    private void getDataFromDb(String searchText) {
        DataSources dataSources = new DataSources();
        String actors = dataSources.getActors();
        addToSearch(actors, searchText);
    }

    /**
     * Matching is a case-insensitive substring test on the actor name, so "BO" matches "Bowling".
     * Matches are appended without clearing searchItems first.
     */
    private void addToSearch(String response, String searchText) {
        Gson gson = new Gson();
        ActorResponse actorResponse = gson.fromJson(response, ActorResponse.class);
        for (Actor actor : actorResponse.getActors()) {
            if (actor.getName().toLowerCase().contains(searchText.toLowerCase())) {

                searchItems.add(actor);
            }
        }

        offersAdapter.notifyDataSetChanged();
    }

    /**
     * Resets the screen to idle: spinner hidden, plain search icon, cross hidden and an empty
     * result list.
     */
    private void clearAdapter(){
        progressBar.setVisibility(View.GONE);
        imgSearch.setImageDrawable(requireActivity().getResources().getDrawable(R.drawable.ic_search));
        imgCross.setVisibility(View.GONE);
        searchItems.clear();
        offersAdapter.notifyDataSetChanged();
    }

    /**
     * apiCall is null until the first request is made, and cancelling is skipped then.
     */
    private void cancelCall(){
        if (apiCall != null){
            apiCall.cancel();
        }
    }
    @SuppressLint("DefaultLocale")
    private void getSearchedItems(final String search) {
        // url is final so that the callback can include it in the log on a parse error.
        final String url;
        JsonObject jsonObject = new JsonObject();
        // The search text goes in the JSON body under "identifier".
        jsonObject.addProperty("identifier", search);

        if (((MainActivity)requireActivity()).getCity() == null) {
            // open city fragment; no request runs, so the runnable's spinner goes
            progressBar.setVisibility(View.GONE);
            ((MainActivity)requireActivity()).openCityFragment();
            return;
        }

        final City city = ((MainActivity)requireActivity()).getCity();

        String cityId = city.getCityGuid();
        ((MainActivity)requireActivity()).setHeader(city.getName());
        API api = new API();
        // The format string gets the booklet GUID, the city GUID and "Sok", in that order.
        url = String.format(Constants.SEARCH_OFFERS, ((MainActivity)requireActivity()).BOOKLET_GUID,
                cityId, "Sok");
        apiCall = api.search(url, Config.getToken(), requireActivity(), jsonObject, new CallBackListner() {
            @Override
            public void callBack(String response, boolean status) {
                // Responses that arrive after the fragment is detached are dropped before touching
                // any view.
                if (!isAdded()) {
                    return;
                }
                // The request is over either way: the spinner goes and the cross comes back.
                progressBar.setVisibility(View.GONE);
                // The cross returns only if the field still has text. An empty field was already
                // reset by clearAdapter.
                if (txtSearch.getText().toString().length() > 0){
                    imgCross.setVisibility(View.VISIBLE);
                }
                // When status is false, the previous results stay. On success the list is cleared
                // first, so a null response or null actor list leaves it empty. A parse error is
                // thrown before the clear, so the old results stay and the error is logged.
                if (status) {
                    try {
                        Gson gson = new Gson();
                        ActorResponse actorResponse = gson.fromJson(response, ActorResponse.class);
                        searchItems.clear();
                        offersAdapter.notifyDataSetChanged();
                        if (actorResponse == null) {
                            return;
                        }
                        if (actorResponse.getActors() == null) {
                            return;
                        }
                        searchItems.addAll(actorResponse.getActors());
                        offersAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.log(url + " " + response + " " + e.toString());
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is requested 300 ms after resume, not at once, if still attached then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    UIUtil.showKeyboard(requireActivity(), txtSearch);
                }
            }
        }, 300);
        // The check is repeated on every resume, because login and notification state may have
        // changed while the fragment was away.
        showNotificationReminder();
    }

    private void setNotificationReminder(View viewLayout) {
        layoutNotificationReminder = viewLayout.findViewById(R.id.layoutNotificationReminder);
        TextView txtNotificationInfo = viewLayout.findViewById(R.id.txtNotificationInfo);
        TextView txtActivateNotification = viewLayout.findViewById(R.id.txtActivateNotification);
        // The banner is prepared only when Config allows it; otherwise it stays hidden for this
        // view.
        if (Config.canShowNotificationLayout()) {
            layoutNotificationReminder.setVisibility(View.VISIBLE);

            Typeface tfBold = Typeface.createFromAsset(requireActivity().getAssets(), "font/demi.ttf");
            Typeface tfNormal = Typeface.createFromAsset(requireActivity().getAssets(), "font/book.ttf");
            String fullText = "Missa inga erbjudanden och ta del av tidsbegr\u00e4nsade specialerbjudanded.";
            SpannableStringBuilder infoText = new SpannableStringBuilder(fullText);
            // Characters 0 to 22 get the bold face and the rest the normal face.
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside each span.
            infoText.setSpan (new CustomTypefaceSpan("", tfBold), 0, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoText.setSpan (new CustomTypefaceSpan("", tfNormal), 23, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtNotificationInfo.setText(infoText);

            // The existing paint flags are kept and underline is added with a bitwise OR.
            txtActivateNotification.setPaintFlags(txtActivateNotification.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            layoutNotificationReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Config.saveNotificationLayoutState(false);
                    ((MainActivity)requireActivity()).startSettingsActivity(false);
                }
            });
            showNotificationReminder();
        } else {
            layoutNotificationReminder.setVisibility(View.GONE);
        }
    }

    /**
     * The null check covers calls made before the layout is inflated. The banner shows only when
     * notifications are disabled, the user is logged in and Config allows it.
     */
    private void showNotificationReminder() {
        if (layoutNotificationReminder != null) {
            if (!((MainActivity)requireActivity()).isNotificationEnabled() && ((MainActivity)requireActivity()).isLoggedIn && Config.canShowNotificationLayout()) {
                layoutNotificationReminder.setVisibility(View.VISIBLE);
            } else {
                layoutNotificationReminder.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the pair balanced. EventBus
        // refuses a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsChanged(SettingsEvent settingsEvent) {
        showNotificationReminder();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCityChanged(City city) {
        if (isAdded() && offersAdapter != null) {
            txtSearch.setText("");
            searchItems.clear();
            offersAdapter.notifyDataSetChanged();
        }
    }


    private TextWatcher generalTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // Every change cancels the in-flight request first, so only the newest query is
            // awaited.
            cancelCall();
            if (s.length() > 0){
                // Removing and then reposting restarts the 300 ms wait. For example, typing "a",
                // "b" and "c" 100 ms apart runs one search for "abc", 300 ms after the last key.
                searchHandler.removeCallbacks(searchRunnable);

                searchHandler.postDelayed(searchRunnable, 300);
                imgSearch.setImageDrawable(requireActivity().getResources().getDrawable(R.drawable.ic_search_dark));
            }
            else{
                // Emptying the field drops any pending search and resets the idle state
                // immediately.
                searchHandler.removeCallbacks(searchRunnable);
                clearAdapter();
            }
        }
    };

    @Override
    public void onDestroyView() {
        // The watcher is removed and a pending search dropped. The handler and runnable stay for
        // the watcher that a recreated view adds again; they are released in onDestroy.
        txtSearch.removeTextChangedListener(generalTextWatcher);
        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Both are only referenced through the watcher and onDestroyView, which are finished by
        // this point.
        searchHandler = null;
        searchRunnable = null;
        super.onDestroy();
    }
}
