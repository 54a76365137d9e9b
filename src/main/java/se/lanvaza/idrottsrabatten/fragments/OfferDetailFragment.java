/*
 * Shows one store's offers. The arguments supply an offer, a list of offers, the store and the
 * actor, which are merged into one contents list for OfferDetailAdapter. The store's address,
 * phone, city and website fill the text fields, and its coordinates place a marker on the map. The
 * embedded MapView receives its lifecycle calls by hand and later calls onMapReady, which reads
 * the latitude and longitude set in onCreateView. While shown, the fragment registers itself with
 * MainActivity and hides the booklet, city button and tabs; onDestroyView undoes this, choosing
 * header and buttons by the AreaCategory argument.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.adapter.OfferDetailAdapter;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.Content;
import se.lanvaza.idrottsrabatten.datamodel.LatLang;
import se.lanvaza.idrottsrabatten.datamodel.Store;
import se.lanvaza.idrottsrabatten.helper.AppMapView;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.PicassoHelper;

public class OfferDetailFragment extends Fragment implements OnMapReadyCallback {

    private ImageView imgLogo;
    private RecyclerView recycler;
    private TextView txtAddress, txtCity, txtPhone, txtWebsite, txtInfo;
    private LinearLayoutManager mLayoutManager;
    /**
     * Filled in onCreateView and handed to the adapter in onViewCreated; setContentCount changes
     * its entries in place and then notifies the adapter.
     */
    private List<Content> contents;
    private OfferDetailAdapter offerDetailAdapter;
    private AppMapView mapView;
    private GoogleMap map;
    /**
     * Both start at 0.0 and stay there when no arguments are given, so the map then centres on
     * 0,0.
     */
    private double latitude = 0.0, longitude = 0.0;
    private String title = "";
    private Store store;
    private Actor actor;
    private String header = "";
    /**
     * When true, onDestroyView restores the headerName argument instead of the city name and
     * leaves the back button, booklet and city button as they are.
     */
    private boolean areaCategory = false;

    public OfferDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_detail, container, false);
        imgLogo = view.findViewById(R.id.imgLogo);
        recycler = view.findViewById(R.id.recycler);
        txtAddress = view.findViewById(R.id.txtAddress);
        txtCity = view.findViewById(R.id.txtCity);
        txtPhone = view.findViewById(R.id.txtPhone);
        txtInfo = view.findViewById(R.id.txtInfo);
        txtWebsite = view.findViewById(R.id.txtWebsite);
        mLayoutManager = new LinearLayoutManager(requireActivity());
        mapView = view.findViewById(R.id.mapView);
        // MapView does not follow the fragment lifecycle by itself. onCreate, onResume, onPause,
        // onDestroy and onLowMemory are forwarded to it by hand.
        mapView.onCreate(savedInstanceState);
        // onMapReady arrives later through this callback. MapsInitializer is called so that
        // BitmapDescriptorFactory and CameraUpdateFactory can be used.
        mapView.getMapAsync(this);
        MapsInitializer.initialize(requireActivity());
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            Content content = (Content) bundle.getSerializable("content");
            store = (Store) bundle.getSerializable("store");
            contents = (List<Content>) bundle.getSerializable("contents");
            actor = (Actor) bundle.getSerializable("actor");
            // A missing or empty list is replaced with a fresh one, so the adds below always have
            // a list to work on.
            if (contents == null || contents.size() == 0) {
                contents = new ArrayList<>();
            }
            if (store == null) {
                store = (Store) bundle.getSerializable("store");
            }
            // Kept for onDestroyView, which puts this header back when AreaCategory is set.
            header = bundle.getString("headerName");
            areaCategory = bundle.getBoolean("AreaCategory", false);
            if (content != null) {
                // The logo comes from the first actor of the offer's first store, when there is
                // one; setContent may load the actor argument's icon over it.
                if (content.getStores() != null && content.getStores().size() > 0) {
                    Store firstStore = content.getStores().get(0);
                    if (firstStore.getActors() != null && firstStore.getActors().size() > 0) {
                        Actor firstActor = firstStore.getActors().get(0);
                        if (firstActor.getIcon() != null) {
                            PicassoHelper picassoHelper = new PicassoHelper();
                            picassoHelper.setImageWithoutFit(requireActivity(), firstActor.getIcon(), imgLogo);
                        }
                    }
                }
                if (content.getLatLang() != null && content.getLatLang().size() > 0) {
                    // The coordinates arrive as strings; a null or non-numeric one is skipped, as
                    // setContent overwrites them with the store's own coordinates anyway.
                    try {
                        latitude = Double.parseDouble(content.getLatLang().get(0).getLat());
                        longitude = Double.parseDouble(content.getLatLang().get(0).getLng());
                    } catch (NullPointerException | NumberFormatException e) {
                        // the store's coordinates follow in setContent
                    }
                }
                // The passed offer is appended after any offers already in the list.
                contents.add(content);
            }
            if (store != null) {
                // The store's own offers serve only as a fallback, used when neither a list nor a
                // single offer produced any entries.
                if (contents.size() == 0 && store.getContents() != null && store.getContents().size() > 0) {
                    contents.addAll(store.getContents());
                }
            }
            // setContent reads store without a null check, so the store argument is required
            // whenever arguments are present.
            setContent();
        }
        ((MainActivity) requireActivity()).setOfferDetailFragment(this);
        ((MainActivity) requireActivity()).showBackButton();
        ((MainActivity) requireActivity()).hideBooklet();
        ((MainActivity) requireActivity()).hideCityButton();

        // If the location picker is the fragment currently in frame_root, it is removed 100 ms
        // later from the main thread's queue rather than during this call.
        Fragment f = requireActivity().getSupportFragmentManager().findFragmentById(R.id.frame_root);
        if (f instanceof SelectLocationFragment) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ((SelectLocationFragment) f).removeThisFragment();
                }
            }, 100);
        }

        ((MainActivity) requireActivity()).hideTabs();
        return view;
    }

    /**
     * Sets the header and logo from the actor and copies the store's name and coordinates into the
     * fields that onMapReady and makeMap read later.
     */
    private void setContent() {
        if (actor != null) {
            ((MainActivity) requireActivity()).setHeader(actor.getName());
        }
        title = store.getName();
        if (actor != null) {
            if (actor.getIcon() != null) {
                PicassoHelper picassoHelper = new PicassoHelper();
                picassoHelper.setImageWithoutFit(requireActivity(), actor.getIcon(), imgLogo);
                ((MainActivity) requireActivity()).callOfferViewedApi(String.format(Constants.OFFER_VIEW_API, "00000000-0000-0000-0000-000000000000", actor.getActorGuid(), "ActorDetail"));
            }
        }
        // These replace any coordinates taken from the offer in onCreateView.
        latitude = store.getLatitude();
        longitude = store.getLongitude();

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
                        // Hyphens are removed from the displayed number before dialing, so
                        // "031-12-34" becomes "0311234". ACTION_DIAL only prefills the dialer, and
                        // any failure to start it is ignored.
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
            // Parsed as HTML so an anchor becomes a tappable span through LinkMovementMethod;
            // stripUnderlines then removes its underline.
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
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list gets a linear layout with nested scrolling turned off. The adapter is created
        // here, after onCreateView has finished building contents.
        recycler.setNestedScrollingEnabled(false);
        recycler.setLayoutManager(mLayoutManager);
        // The info text is visible only to users who are not logged in.
        if (((MainActivity) requireActivity()).isLoggedIn) {
            txtInfo.setVisibility(View.GONE);
        } else {
            txtInfo.setVisibility(View.VISIBLE);
        }
        offerDetailAdapter = new OfferDetailAdapter(requireActivity(), contents, requireActivity().getSupportFragmentManager(), actor, store);
        recycler.setAdapter(offerDetailAdapter);
        offerDetailAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        map = gMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);

        // Centres on the stored coordinates at zoom level 12; makeMap then adds the marker and
        // animates to the same point again.
        LatLng latLng = new LatLng(latitude, longitude);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 12);
        map.animateCamera(cameraUpdate);

        makeMap(latitude, longitude);
    }

    @Override
    public void onResume() {
        // The map view is resumed before the fragment and paused before it, keeping it in step
        // with the fragment's lifecycle.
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
        // The null check covers an onDestroy or onLowMemory call when onCreateView never ran and
        // mapView was never assigned.
        if (mapView != null)
            mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null)
            mapView.onLowMemory();
        super.onLowMemory();
    }

    /**
     * Adds a marker titled with the store name at the given point, using ic_dot as the icon, and
     * opens its info window so the title shows without a tap. An exception while creating the
     * marker is only logged, and the camera still moves to the point afterwards.
     */
    private void makeMap(Double lat, Double lon) {
        try {
            LatLng point = new LatLng(lat, lon);
            Marker mark = map.addMarker(new MarkerOptions().title(title).position(point)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dot)));
            mark.showInfoWindow();

        } catch (Exception e) {
            Log.i("Nearest Frag", e.getLocalizedMessage());
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12);
        map.animateCamera(cameraUpdate);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the location picker still held by MainActivity, if any, then restores the chrome
        // hidden in onCreateView.
        SelectLocationFragment fragment = ((MainActivity) requireActivity()).getSelectLocationFragment();
        if (fragment != null) {
            fragment.removeThisFragment();
        }
        if (areaCategory) {
            ((MainActivity) requireActivity()).setHeader(header);
        } else {
            // Without a city in MainActivity the header is left as it was.
            if (((MainActivity) requireActivity()).getCity() != null) {
                ((MainActivity) requireActivity()).setHeader(((MainActivity) requireActivity()).getCity().getName());
            }
            ((MainActivity) requireActivity()).hideBackButton();
            ((MainActivity) requireActivity()).showBooklet();
            ((MainActivity) requireActivity()).showCityButton();
        }

        ((MainActivity) requireActivity()).showTabs();
        ((MainActivity) requireActivity()).setOfferDetailFragment(null);
    }

    /**
     * Finds the offer by object identity, not equals, so only the very instance held in contents
     * matches. That entry's maxNoOfRedeems drops by one, for example 3 becomes 2, and the entry is
     * returned. With no match the list is still refreshed and null is returned. offerDetailAdapter
     * must already exist, so this works only after onViewCreated.
     */
    public Content setContentCount(Content content) {
        Content foundContent = null;
        if (contents != null && contents.size() > 0) {
            for (int i = 0; i < contents.size(); i++) {
                if (contents.get(i) == content) {
                    contents.get(i).setMaxNoOfRedeems(contents.get(i).getMaxNoOfRedeems() - 1);
                    foundContent = contents.get(i);
                    break;
                }
            }
        }
        offerDetailAdapter.notifyDataSetChanged();
        return foundContent;
    }
}
