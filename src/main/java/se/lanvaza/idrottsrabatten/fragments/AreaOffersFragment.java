/*
 * Lists the offers (actors) of one Area, received in the "area" argument. It first shows any
 * cached JSON for that area from the local database. Then, when the network is available, it
 * fetches fresh data, writes it to the cache with an update or an insert, and redisplays it.
 * Tapping an offer needs a city selected in MainActivity: actors with several stores open
 * SelectLocationFragment, actors with exactly one store open OfferDetailFragment, and without a
 * city the city picker opens. While shown it sets the area name as the header and hides the
 * booklet and city buttons; onDestroyView restores them unless tab 3 is current.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import se.lanvaza.idrottsrabatten.datamodel.Area;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.db.DataSources;
import se.lanvaza.idrottsrabatten.interfaces.PositionListener;

public class AreaOffersFragment extends Fragment {

    /**
     * The list is shared with the adapter. It is cleared and refilled in place, so the adapter's
     * reference stays valid.
     */
    private List<Actor> actors = new ArrayList<>();
    private Area area;
    private OffersAdapter offersAdapter;

    /**
     * Keeps the area name so setHeaders can reapply it.
     */
    private String header = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no arguments, area stays null.
        if(getArguments()!=null)
            area = (Area) getArguments().getSerializable("area");

        return inflater.inflate(R.layout.fragment_area_offers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);

        recyclerView.setAdapter(offersAdapter = new OffersAdapter(requireActivity(), actors, new PositionListener() {
            @Override
            public void onPositionClicked(int position) {

                // No city selected means no offer opens; the city picker is shown instead.
                if(((MainActivity)requireActivity()).getCity()!=null){

                    // More than one store goes to the location chooser. A null or empty store list
                    // matches neither branch, so the tap does nothing.
                    if(actors.get(position).getStores()!=null && actors.get(position).getStores().size()>1){
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("actor", actors.get(position));

                        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();

                        Fragment selectLocationFragment = new SelectLocationFragment();
                        selectLocationFragment.setArguments(bundle);
                        fragmentTransaction.setCustomAnimations(R.anim.animate_in,
                                R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                        // The chooser is added on top in frame_root rather than replacing
                        // anything, so this list stays underneath and back returns to it.
                        fragmentTransaction.add(R.id.frame_root, selectLocationFragment, "SelectLocationFragment");
                        fragmentTransaction.addToBackStack(selectLocationFragment.getClass().toString());
                        fragmentTransaction.commitAllowingStateLoss();
                    }else if(actors.get(position).getStores()!=null && actors.get(position).getStores().size()==1){

                        // If an OfferDetailFragment is already present, the tap returns, so
                        // repeated taps open only one detail screen.
                        if(((MainActivity)requireActivity()).getOfferDetailFragment() !=null)
                            return;

                        Bundle bundle = new Bundle();
                        // The detail screen receives the area name as its header and the
                        // AreaCategory flag set to true.
                        bundle.putString("headerName", area.getName());
                        bundle.putBoolean("AreaCategory", true);
                        bundle.putSerializable("actor", actors.get(position));
                        // The actor's only store, at index 0, is passed as "store".
                        if(actors.get(position).getStores()!=null && actors.get(position).getStores().size()>0)
                            bundle.putSerializable("store", actors.get(position).getStores().get(0));

                        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.swipe_in,
                                R.anim.swipe_in, R.anim.swipe_out, R.anim.swipe_out);
                        Fragment offerDetail = new OfferDetailFragment();
                        offerDetail.setArguments(bundle);
                        fragmentTransaction.add(R.id.mainFrame, offerDetail, "OfferDetailFragment");
                        fragmentTransaction.addToBackStack(offerDetail.getClass().toString());
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }else{
                    ((MainActivity)requireActivity()).openCityFragment();

                }

            }
        }));


        // The area name becomes the header first, but getActorsByArea below may replace it with
        // the city name.
        header = area.getName();
        ((MainActivity)requireActivity()).setHeader(header);
        ((MainActivity)requireActivity()).showBackButton();
        ((MainActivity)requireActivity()).hideBooklet();
        ((MainActivity)requireActivity()).hideCityButton();

        // The cache is read first so stored offers appear immediately; the network call then
        // replaces them.
        getActorsByAreaFromDb();

        if(HelperClass.isNetAvailable(getContext())){

            getActorsByArea();

        }
    }

    /**
     * Loads the cached JSON for this area's GUID into the list. If nothing is cached and the
     * device is offline, it shows a toast instead.
     */
    private void getActorsByAreaFromDb() {

        DataSources dataSources = new DataSources();

        String savedActorsByArea = dataSources.getAreaOffer(area.getAreaGuid());

        if(savedActorsByArea!=null && !savedActorsByArea.equals("")){

            Gson gson = new Gson();
            ActorResponse actorResponse = gson.fromJson(savedActorsByArea, ActorResponse.class);

            actors.clear();

            if(actorResponse.getActors()!=null)
                actors.addAll(actorResponse.getActors());

            offersAdapter.notifyDataSetChanged();

        }else{

            // The toast appears only when there is no cache and no network.
            if(!HelperClass.isNetAvailable(requireActivity()))
                Toast.makeText(requireActivity(), "Internet connection required", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Fetches this area's offers. It returns early unless tab 1 is current. With no city it opens
     * the picker and sends no request; otherwise it sets the header to the city name.
     */
    public void getActorsByArea(){

        if(((MainActivity)requireActivity()).getCurrentTab()!=1)
            return;

        API api = new API();

        if(((MainActivity)requireActivity()).getCity()==null){
            ((MainActivity)requireActivity()).openCityFragment();
            return;
        }

        City city = ((MainActivity)requireActivity()).getCity();
        ((MainActivity)requireActivity()).setHeader(city.getName());

        // Builds the URL from the area GUID, MainActivity's booklet GUID and a fixed key, in that
        // order.
        String finalUrl = String.format(Constants.GET_ACTORS_BY_AREA, area.getAreaGuid(), ((MainActivity)requireActivity()).BOOKLET_GUID, "AllA_ERBJUDANDEN");

        api.getAllGetRequest(finalUrl, Config.getToken(), requireActivity(), true, new CallBackListner() {
            @Override
            public void callBack(String string, boolean success) {
                if(success){
                    try {
                        Gson gson = new Gson();

                        // Save loaded area offers in the DataBase, so that we can use them later if there is no internet connection
                        DataSources dataSources = new DataSources();
                        // An upsert keyed by the area GUID: update when a non-empty entry exists,
                        // otherwise save. A stored empty string takes the save path.
                        String savedActorsByArea = dataSources.getAreaOffer(area.getAreaGuid());

                        if(savedActorsByArea!=null && !savedActorsByArea.equals("")){

                            dataSources.updateAreaOffer(area.getAreaGuid(), string);

                        }else{

                            dataSources.saveAreaOffer(area.getAreaGuid(), string);

                        }

                        // Parsing happens after caching, so a body that fails to parse is still
                        // stored raw and then logged by the catch below.
                        ActorResponse actorResponse = gson.fromJson(string, ActorResponse.class);

                        actors.clear();

                        if(actorResponse.getActors()!=null)
                            actors.addAll(actorResponse.getActors());

                        offersAdapter.notifyDataSetChanged();

                    }catch (Exception e){
                        // Logs the URL, the body and the exception; the list keeps whatever it
                        // showed before.
                        Logger.log(finalUrl + " " + string + " "+e.toString());
                    }
                }else if(isAdded()){
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Restores the activity chrome this screen changed. The back button is always hidden. When the
     * current tab is not 3, the booklet and city buttons return and the header reverts to the city
     * name, if a city exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((MainActivity)requireActivity()).hideBackButton();

        if (((MainActivity) requireActivity()).getCurrentTab() != 3) {
            ((MainActivity) requireActivity()).showBooklet();
            ((MainActivity) requireActivity()).showCityButton();
            if (((MainActivity) requireActivity()).getCity() != null)
                ((MainActivity) requireActivity()).setHeader(((MainActivity) requireActivity()).getCity().getName());
        }
    }

    /**
     * Reapplies the header and button state from onViewCreated, using the saved area name.
     */
    public void setHeaders(){

        ((MainActivity)requireActivity()).setHeader(header);
        ((MainActivity)requireActivity()).showBackButton();
        ((MainActivity)requireActivity()).hideBooklet();
        ((MainActivity)requireActivity()).hideCityButton();

    }
}
