/*
 * Shows the offers of one category in a list, first from the server response cached locally for
 * that category and then, when a network is available, from a fresh request whose response also
 * replaces the cache. A tap on an offer opens a location chooser when the offer has several
 * stores, or the offer detail when it has exactly one. With no city chosen, a tap opens the city
 * picker instead. While the list is open it swaps the host activity's title and buttons, and
 * onDestroyView restores them.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.adapter.OffersAdapter;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.ActorResponse;
import se.lanvaza.idrottsrabatten.datamodel.Category;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.db.DataSources;
import se.lanvaza.idrottsrabatten.interfaces.PositionListener;

public class CategoryOffersFragment extends Fragment {


    private OffersAdapter offersAdapter;
    /**
     * Passed to the adapter when it is built; each load clears and refills this same instance and
     * then notifies the adapter, instead of assigning a new list.
     */
    private List<Actor> actors = new ArrayList<>();
    /**
     * Read from the "category" argument; its name becomes the title, and its content-category GUID
     * keys both the local cache and the server request.
     */
    private Category category;
    /**
     * Category name for the title bar, filled in onViewCreated so setHeaders can reapply it later;
     * empty until then.
     */
    private String header = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here, before onViewCreated, which needs category for the title and
        // for both loads.
        if (getArguments() != null) {
            category = (Category) getArguments().getSerializable("category");
        }
        return inflater.inflate(R.layout.fragment_category_offers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        // The adapter field is assigned inline so the load methods, called later in this method,
        // can notify it.
        recyclerView.setAdapter(offersAdapter = new OffersAdapter(requireActivity(), actors, new PositionListener() {
            @Override
            public void onPositionClicked(int position) {
                // Without a chosen city no offer opens; the city picker is shown instead.
                if (((MainActivity) requireActivity()).getCity() != null) {
                    // More than one store: the user first picks a location in
                    // SelectLocationFragment, added over frame_root with a back-stack entry so
                    // Back returns to this list.
                    if (actors.get(position).getStores() != null && actors.get(position).getStores().size() > 1) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("actor", actors.get(position));
                        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
                        SelectLocationFragment selectLocationFragment = new SelectLocationFragment();
                        selectLocationFragment.setArguments(bundle);
                        ft.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                        ft.add(R.id.frame_root, selectLocationFragment, "SelectLocationFragment");
                        ft.addToBackStack(selectLocationFragment.getClass().toString());
                        // commitAllowingStateLoss does not throw if the activity state has already
                        // been saved, but the transaction may then be lost on restore.
                        ft.commitAllowingStateLoss();
                    } else if (actors.get(position).getStores() != null && actors.get(position).getStores().size() == 1) {
                        // If the activity already reports an offer detail fragment, the tap is
                        // ignored, so repeated taps do not add another.
                        if (((MainActivity) requireActivity()).getOfferDetailFragment() != null) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("actor", actors.get(position));
                        // Besides the actor and its single store, the detail screen gets the
                        // category name as headerName and AreaCategory set to true.
                        bundle.putString("headerName", category.getName());
                        bundle.putBoolean("AreaCategory", true);
                        if (actors.get(position).getStores() != null && actors.get(position).getStores().size() > 0) {
                            bundle.putSerializable("store", actors.get(position).getStores().get(0));
                        }

                        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.swipe_in, R.anim.swipe_in, R.anim.swipe_out, R.anim.swipe_out);
                        OfferDetailFragment offerDetailFragment = new OfferDetailFragment();
                        offerDetailFragment.setArguments(bundle);
                        ft.add(R.id.mainFrame, offerDetailFragment, "OfferDetailFragment");
                        ft.addToBackStack(offerDetailFragment.getClass().toString());
                        ft.commitAllowingStateLoss();
                    }
                } else {
                    ((MainActivity) requireActivity()).openCityFragment();
                }
            }
        }));

        // The category name becomes the title, and the booklet and city buttons are hidden while
        // this list is open; onDestroyView undoes this.
        header = category.getName();
        ((MainActivity) requireActivity()).setHeader(header);
        ((MainActivity) requireActivity()).showBackButton();
        ((MainActivity) requireActivity()).hideBooklet();
        ((MainActivity) requireActivity()).hideCityButton();

        // Cached offers are shown first so the list fills without waiting; the network fetch, when
        // a connection exists, then replaces them.
        getActorsByCategoryFromDb();
        if (HelperClass.isNetAvailable(getContext())) {
            getActorsByCategory();

        }
    }

    /**
     * Loads the last server response stored under this category's GUID, parses it as an
     * ActorResponse and replaces the list contents. A null or empty cache leaves the list
     * unchanged, and when offline the user is told a connection is needed.
     */
    private void getActorsByCategoryFromDb() {
        DataSources dataSources = new DataSources();
        String responseString = dataSources.getCategoryOffer(category.getContentCategoryGuid());
        if (responseString != null && !responseString.equals("")) {
            Gson gson = new Gson();
            ActorResponse response = gson.fromJson(responseString, ActorResponse.class);
            actors.clear();
            // A response without an actors array leaves the list empty rather than keeping old
            // entries.
            if (response.getActors() != null) {
                actors.addAll(response.getActors());
            }
            offersAdapter.notifyDataSetChanged();
        } else {
            if (!HelperClass.isNetAvailable(requireActivity())) {
                Toast.makeText(requireActivity(), "Internet connection required", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requests this category's offers for the current city and booklet. Without a city it opens
     * the city picker and sends nothing. With a city the title switches to the city name,
     * replacing the category name set just before in onViewCreated.
     */
    public void getActorsByCategory() {
        if (((MainActivity) requireActivity()).getCity() == null) {
            ((MainActivity) requireActivity()).openCityFragment();
        } else {
            final City city = ((MainActivity) requireActivity()).getCity();
            ((MainActivity) requireActivity()).setHeader(city.getName());

            API api = new API();


            // Spaces become underscores and then ampersands are dropped, so a category named "Mat
            // & Dryck" gives "KATEGORIER_Mat__Dryck".
            String screenName = "KATEGORIER_" + category.getName().replace(" ", "_").replace("&", "");
            // The template is filled in order with the category GUID, the activity's booklet GUID,
            // the city GUID and the screen name.
            final String url = String.format(Constants.GET_ACTORS_BY_CATEGORY_ID, category.getContentCategoryGuid(), ((MainActivity) requireActivity()).BOOKLET_GUID, city.getCityGuid(), screenName);

            api.getAllGetRequest(url, Config.getToken(), requireActivity(), true, new CallBackListner() {
                @Override
                public void callBack(String response, boolean apiSuccessful) {
                    // The answer can arrive after the fragment has left its activity; it is then
                    // dropped, since requireActivity would throw.
                    if (isAdded()) {
                        if (apiSuccessful) {
                            try {
                                DataSources dataSources = new DataSources();
                                String responseString = dataSources.getCategoryOffer(category.getContentCategoryGuid());
                                // One cache row per category GUID: insert when none exists yet,
                                // otherwise overwrite, so the next visit starts from this
                                // response.
                                if (responseString == null || responseString.equals("")) {
                                    dataSources.saveCategoryOffer(category.getContentCategoryGuid(), response);
                                } else {
                                    dataSources.updateCategoryOffer(category.getContentCategoryGuid(), response);
                                }
                                Gson gson = new Gson();
                                ActorResponse actorResponse = gson.fromJson(response, ActorResponse.class);
                                actors.clear();
                                if (actorResponse.getActors() != null) {
                                    actors.addAll(actorResponse.getActors());
                                }
                                offersAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Logger.log(url + " " + response + " " + e.toString());
                            }
                        } else {
                            Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Restores the chrome hidden in onViewCreated. On tab 3 only the back button is hidden; on
     * other tabs the booklet and city buttons come back, and with a city chosen the title returns
     * to its name.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) requireActivity()).hideBackButton();
        if (((MainActivity) requireActivity()).getCurrentTab() != 3) {
            ((MainActivity) requireActivity()).showBooklet();
            ((MainActivity) requireActivity()).showCityButton();
            if (((MainActivity) requireActivity()).getCity() != null) {
                ((MainActivity) requireActivity()).setHeader(((MainActivity) requireActivity()).getCity().getName());
            }
        }
    }

    /**
     * Reapplies the same title and button state as onViewCreated, using the category name stored
     * in header.
     */
    public void setHeaders() {
        ((MainActivity) requireActivity()).setHeader(header);
        ((MainActivity) requireActivity()).showBackButton();
        ((MainActivity) requireActivity()).hideBooklet();
        ((MainActivity) requireActivity()).hideCityButton();
    }
}
