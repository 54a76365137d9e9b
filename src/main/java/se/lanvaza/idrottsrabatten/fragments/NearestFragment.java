/*
 * Shows offers near the user both as a list and as pins on an embedded Google map, and sends a
 * tapped offer either to a store picker or straight to the offer detail. The public getNearest
 * reads coordinates and city from the hosting MainActivity, requests nearby actors, refills the
 * shared nearestOffers list and redraws the pins; without a city it opens the city picker instead.
 * Location prompting is split between a reminder banner and a dialog that opens system location
 * settings, and declining the dialog writes that choice back to saved settings and the server. The
 * fragment hands itself to MainActivity, listens on EventBus between onStart and onStop so
 * settings changes refresh the banner, and forwards lifecycle calls to the MapView.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.adapter.OffersAdapter;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.ActorResponse;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.UserSettings;
import se.lanvaza.idrottsrabatten.datamodel.events.SettingsEvent;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;
import se.lanvaza.idrottsrabatten.interfaces.PositionListener;

public class NearestFragment extends Fragment implements OnMapReadyCallback {
    private GoogleMap map;
    private MapView mapView;
    private OffersAdapter offersAdapter;
    /**
     * Both coordinates at 0.0 mean no fix yet. onViewCreated and checkLocationAndShowDialog then
     * ask for a GPS fix, and makeMap leaves out the user pin.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private List<Actor> nearestOffers = new ArrayList<>();
    /**
     * Holds the pins drawn on the current map. It is cleared together with map.clear on each
     * redraw and is used to fit the camera.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    /**
     * This stays null until setLocationReminder runs from onCreateView, and showLocationReminder
     * checks for that.
     */
    private LinearLayout layoutLocationReminder;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_nearest, container, false);
        mapView = rootView.findViewById(R.id.mapView);
        setLocationReminder(rootView);
        // MapView needs its host's lifecycle forwarded: onCreate here, then onResume, onPause,
        // onDestroy and onLowMemory below.
        mapView.onCreate(savedInstanceState);
        // onMapReady is called later, and until then `map` is null, so makeMap and the marker
        // helpers do nothing.
        mapView.getMapAsync(this);
        MapsInitializer.initialize(requireActivity());
        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);

        {
            // What a tap does depends on the actor's store count. More than one store opens
            // SelectLocationFragment over frame_root, exactly one opens OfferDetailFragment over
            // mainFrame with that store, and null or zero stores does nothing. With no city
            // chosen, the city picker opens instead.
            offersAdapter = new OffersAdapter(requireActivity(), nearestOffers, new PositionListener() {
                @Override
                public void onPositionClicked(int position) {
                    if (((MainActivity) requireActivity()).getCity() != null) {
                        if (nearestOffers.get(position).getStores() != null
                                && nearestOffers.get(position).getStores().size() > 1) {
                            Bundle args = new Bundle();
                            args.putSerializable("actor", nearestOffers.get(position));
                            FragmentTransaction ft = ((MainActivity) requireActivity())
                                    .getSupportFragmentManager().beginTransaction();
                            SelectLocationFragment selectLocationFragment = new SelectLocationFragment();
                            selectLocationFragment.setArguments(args);
                            ft.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                            ft.add(R.id.frame_root, selectLocationFragment, "SelectLocationFragment");
                            ft.addToBackStack(selectLocationFragment.getClass().toString());
                            // commitAllowingStateLoss lets the transaction run even after the
                            // activity has saved its state; the cost is that the change may not
                            // survive a restore.
                            ft.commitAllowingStateLoss();

                        } else if (nearestOffers.get(position).getStores() != null
                                && nearestOffers.get(position).getStores().size() == 1) {
                            // If MainActivity already reports an open offer detail, the tap is
                            // ignored, so repeated taps do not stack detail screens.
                            if (((MainActivity) requireActivity()).getOfferDetailFragment() != null)
                                return;

                            Bundle args = new Bundle();

                            args.putSerializable("actor", nearestOffers.get(position));

                            if (nearestOffers.get(position).getStores() != null
                                    && nearestOffers.get(position).getStores().size() > 0)
                                args.putSerializable("store", nearestOffers.get(position).getStores().get(0));
                            FragmentTransaction ft = ((MainActivity) requireActivity()).getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.swipe_in, R.anim.swipe_in, R.anim.swipe_out, R.anim.swipe_out);

                            OfferDetailFragment offersDetailFragment = new OfferDetailFragment();
                            offersDetailFragment.setArguments(args);
                            ft.add(R.id.mainFrame, offersDetailFragment, "OfferDetailFragment");
                            ft.addToBackStack(offersDetailFragment.getClass().toString());
                            ft.commitAllowingStateLoss();
                        }
                    }else{
                        ((MainActivity)requireActivity()).openCityFragment();
                    }
                }
            });
            recyclerView.setAdapter(offersAdapter);
        }

        ((MainActivity) requireActivity()).setNearestFragment(this);
        // The fields start at 0.0, so on first view creation with location enabled this asks the
        // activity for a GPS fix.
        if (HelperClass.isLocationEnabled(requireActivity())
                && latitude == 0.0 && longitude == 0.0) {
            ((MainActivity) requireActivity()).getLocationFromGps();
        }
    }


    /**
     * The positive button opens the system location source settings, and the negative button
     * records the opt-out through disableLocationSettings.
     */
    private void showDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
        builder.setPositiveButton(context.getResources().getString(R.string.open_location_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        disableLocationSettings();
                    }
                });
        builder.show();
    }

    /**
     * Logged-out users are skipped. Otherwise the first saved UserSettings entry gets
     * hasPlatformServices set to false, its push flag is kept, and the result is saved again under
     * "user_settings". For example, saved push true and platform true becomes push true and
     * platform false, and the request below is formatted with true, false, "INSTALLNINGAR". With
     * no saved settings, the request still goes out with push false.
     */
    private void disableLocationSettings() {
        if(!((MainActivity) requireActivity()).isLoggedIn){
            return;
        }
        String json = Config.loadPreferences("user_settings");
        boolean hasPush = false;
        if (json != null && !json.equals("")) {
            Gson gson = new Gson();

            UserSettings[] userSettings = gson.fromJson(json, UserSettings[].class);
            if (userSettings != null && userSettings.length > 0) {
                hasPush = userSettings[0].getHasPushNotifications();
                userSettings[0].setHasPlatformServices(false);
            }
            String updatedJson = gson.toJson(userSettings);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_settings", updatedJson);
                Config.savePreferences(jsonObject);
            } catch (Exception e) {
                HelperClass.logException(e);
            }
        }

        // The response is ignored, so a failed server update is neither retried nor shown to the
        // user.
        new API().getRequest(String.format(Constants.UPDATE_USER_SETTINGS, hasPush, false, "INSTALLNINGAR"), Config.getToken(), (response, success) -> {

        });
    }

    /**
     * The coordinates are stored in fields so that makeMap can place the user pin. With no city,
     * the city picker opens and no request is made; otherwise the header shows the city name.
     */
    public void getNearest() {
        latitude = ((MainActivity) requireActivity()).getLatitiude();
        longitude = ((MainActivity) requireActivity()).getLongitude();
        City city = ((MainActivity) requireActivity()).getCity();
        if(city==null){
            ((MainActivity)requireActivity()).openCityFragment();
            return;
        }else{
            ((MainActivity)requireActivity()).setHeader(city.getName());
        }
        String cityGuid = city.getCityGuid();

        API api = new API();
        // The format arguments are the booklet guid, city guid, latitude, longitude and
        // "NARMASTE", in that order, and the format string in Constants must consume them in that
        // order.
        final String url = String.format(Constants.GET_NEARBY_LOCATIONS,
                ((MainActivity) requireActivity()).BOOKLET_GUID, cityGuid, latitude, longitude, "NARMASTE");
        api.getRequest(url, Config.getToken(), new CallBackListner() {
            @Override
            public void callBack(String response, boolean success) {
                if (success) {
                    try {
                        Gson gson = new Gson();
                        // A successful response whose body contains "Data error" leaves the list
                        // and the map unchanged. Parse failures are logged with the URL and the
                        // body.
                        if (response.contains("Data error"))
                            return;
                        ActorResponse actorResponse = gson.fromJson(response, ActorResponse.class);
                        nearestOffers.clear();
                        nearestOffers.addAll(actorResponse.getActors());
                        // makeMap returns early while the fragment is not visible, so data that
                        // arrives while it is hidden updates the list but leaves the pins stale
                        // until makeMap runs again.
                        makeMap();
                        offersAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.log(url + " " + response + " " + e.toString());
                    }
                } else if (isAdded()) {
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * The checks run in order. If the user is logged in and the saved platform-services flag is
     * false, or missing because no settings are saved, only the banner is shown and nothing else
     * happens. Otherwise, with location enabled and no fix yet, a GPS fix is requested; with
     * location disabled, the settings dialog is shown.
     */
    public void checkLocationAndShowDialog() {
        boolean service = false;
        String json = Config.loadPreferences("user_settings");
        if (json != null && !json.equals("")) {
            Gson gson = new Gson();
            UserSettings[] userSettings = gson.fromJson(json, UserSettings[].class);
            if (userSettings != null && userSettings.length > 0) {
                service = userSettings[0].getHasPlatformServices();
            }
        }
        boolean isLoggedIn = ((MainActivity)requireActivity()).isLoggedIn;
        if(!service && isLoggedIn) {
            showLocationReminder();
            return;
        }

        latitude = ((MainActivity) requireActivity()).getLatitiude();
        longitude = ((MainActivity) requireActivity()).getLongitude();
        if (HelperClass.isLocationEnabled(requireActivity())) {
            if (latitude == 0.0 && longitude == 0.0)
                ((MainActivity) requireActivity()).getLocationFromGps();
        } else {
            showDialog(requireActivity());
        }
    }


    private void setLocationReminder(View rootView) {
        layoutLocationReminder = rootView.findViewById(R.id.layoutLocationReminder);
        TextView txtLocationInfo = rootView.findViewById(R.id.txtLocationInfo);
        TextView txtActivateLocation = rootView.findViewById(R.id.txtActivateLocation);
        if (Config.canShowLocationLayout()) {
            layoutLocationReminder.setVisibility(View.VISIBLE);
            Typeface boldFont = Typeface.createFromAsset(requireActivity().getAssets(), "font/demi.ttf");
            Typeface normalFont = Typeface.createFromAsset(requireActivity().getAssets(), "font/book.ttf");
            // The span offsets are tied to this exact text: 23 ends the bold part at "dig", and 51
            // is the full length. If the text changes, both offsets must change too, because
            // setSpan throws when an end offset passes the length.
            final SpannableStringBuilder value = new SpannableStringBuilder("Se erbjudanden nära dig  och använd kartfunktionen.");
            value.setSpan (new CustomTypefaceSpan("", boldFont), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            value.setSpan (new CustomTypefaceSpan("", normalFont), 23, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtLocationInfo.setText(value);
            txtActivateLocation.setPaintFlags(txtActivateLocation.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            layoutLocationReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Config.saveLocationLayoutState(false);
                    ((MainActivity) requireActivity()).startSettingsActivity(true);
                }
            });
            // After being made visible above, the banner is checked again here and may be hidden
            // if location is already on or the user is logged out.
            showLocationReminder();
        } else {
            layoutLocationReminder.setVisibility(View.GONE);
        }
    }

    /**
     * The banner is visible only when MainActivity reports location disabled, the user is logged
     * in and Config.canShowLocationLayout allows it. The null check covers calls, such as an
     * EventBus event, that arrive before the view exists.
     */
    public void showLocationReminder() {
        if (layoutLocationReminder == null || !isAdded())
            return;
        if (!((MainActivity) requireActivity()).isLocationEnabled() && ((MainActivity) requireActivity()).isLoggedIn && Config.canShowLocationLayout()) {
            layoutLocationReminder.setVisibility(View.VISIBLE);
        } else {
            layoutLocationReminder.setVisibility(View.GONE);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // No pins are drawn here, so offers loaded before the map was ready appear only on the
        // next makeMap.
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // mapView is assigned in onCreateView, so it can still be null if the view was never
        // created.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    /**
     * Offers with a latitude or longitude of exactly 0.0 are left off the map, and the user pin is
     * added last. The camera stays put with no pins, centers at zoom 15 on a single pin, and
     * otherwise fits every pin. For example, two offers plus the user give three pins and a bounds
     * fit.
     */
    void makeMap() {
        if (!isVisible()) return;
        if (map != null) {
            markers.clear();
            map.clear();
            for (int i = 0; i < nearestOffers.size(); i++) {
                if (nearestOffers.get(i).getLatitude() != 0.0
                        && nearestOffers.get(i).getLongitude() != 0.0)
                    markers.add(createMarker(nearestOffers.get(i).getLatitude(),
                            nearestOffers.get(i).getLongitude(), nearestOffers.get(i).getName()));
            }

            if (latitude != 0.0 && longitude != 0.0) {
                markers.add(createUserMarker(latitude, longitude));
            }

            // A single marker, the user's or the only offer's, centers the camera on it at zoom 15.
            if (markers.size() == 1) {
                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLngZoom(markers.get(0).getPosition(), 15f);
                map.moveCamera(cameraUpdate);
            }

            if (markers.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }
                // The 40 is the padding in pixels kept between the pin bounds and the map edges.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 40);
                map.moveCamera(cameraUpdate);
            }
        }
    }

    protected Marker createMarker(double latitude, double longitude, String title) {
        // makeMap calls this only when `map` is set, so no null ever enters `markers` from there.
        if (map == null) return null;
        return map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(title)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dot)));
    }

    protected Marker createUserMarker(double latitude, double longitude) {
        if (map == null) return null;
        return map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title("Du är här!")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_loc)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means settings events reach the
        // fragment only while it is started. EventBus requires at least one @Subscribe method on
        // the class, which onSettingsChanged provides.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the banner's visibility can be
     * changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsChanged(SettingsEvent event) {
        showLocationReminder();
    }
}
