/*
 * Shows a grid of cities fed from a shared DataViewModel and, when one is tapped, picks the
 * customer's booklet for that city. Booklets come from the view model's booklet LiveData when the
 * host is MainActivity and the screen was not opened from the splash screen. If that list is still
 * empty, they come from a request to the customer-booklet endpoint, which is flattened into one
 * MyCustomerBooklets per booklet. Outside the splash flow, a city with more than one booklet whose
 * count is above zero opens a SelectBookletFragment. Otherwise the first booklet entry for the
 * city is saved and handed to SplashActivity or MainActivity, and both observers are removed in
 * onDestroyView.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.adapter.CitiesAdapter;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.CustomerBookletResponse;
import se.lanvaza.idrottsrabatten.datamodel.CustomerBooklets;
import se.lanvaza.idrottsrabatten.datamodel.MyCustomerBooklets;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

public class CitiesFragment extends Fragment {


    /**
     * Created in onViewCreated around citiesList, so the observer below changes the very list the
     * grid displays.
     */
    private CitiesAdapter citiesAdapter;

    /**
     * Filled only by citiesObserver, and grid positions index straight into this list.
     */
    private List<City> citiesList = new ArrayList<>();

    private Resources resources;
    private LinearLayout layoutBg;

    /**
     * Clears and refills the list in place rather than replacing it, because the adapter holds a
     * reference to this list. isAdded skips updates once the fragment has left its host.
     */
    private final Observer<List<City>> citiesObserver = list -> {


        if (isAdded()) {

            citiesList.clear();
            citiesList.addAll(list);
            citiesAdapter.notifyDataSetChanged();


        }
    };


    /**
     * Scoped to the activity, so this instance and its LiveData are shared with the activity's
     * other screens.
     */
    private DataViewModel dataViewModel;


    private boolean loggedIn = false;
    private boolean showCross = false;
    private boolean isEmailVerified = false;
    private boolean fromSplash = false;
    /**
     * Holds one entry per booklet, so a city with two booklets appears twice. It is filled either
     * by the observer or by getCustomerBooklet.
     */
    private List<MyCustomerBooklets> myCustomerBooklets = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view model is fetched here, before onViewCreated, because both onViewCreated and
        // onDestroyView use it.
        dataViewModel = new ViewModelProvider(requireActivity()).get(DataViewModel.class);

        return inflater.inflate(R.layout.fragment_cities, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        GridView gridView = view.findViewById(R.id.gridView);
        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        layoutBg = view.findViewById(R.id.layoutBG);

        // Without arguments all four flags keep their false defaults and the cross stays visible.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            loggedIn = bundle.getBoolean("isLoggedIn");
            showCross = bundle.getBoolean("showCross");
            isEmailVerified = bundle.getBoolean("isEmailVerified");
            fromSplash = bundle.getBoolean("fromSplash");
            if (!showCross) {
                btnCross.setVisibility(View.GONE);
            }
        }
        resources = requireActivity().getResources();

        // When opened from the splash screen the host is SplashActivity, so MainActivity's login
        // flag and booklet LiveData are skipped and booklets are always fetched on tap.
        if (!fromSplash) {
            if (requireActivity() instanceof MainActivity) {

                // When the host is MainActivity, the activity's flag overrides the one from the
                // arguments.
                loggedIn = ((MainActivity) requireActivity()).isLoggedIn;
                // Observed with the activity as lifecycle owner, which outlives this view, so
                // onDestroyView has to remove the observer itself.
                dataViewModel.getAllCustomerBooklets().observe(requireActivity(), customerBookletResponseObserver);


            }
        }
        citiesAdapter = new CitiesAdapter(requireActivity(), citiesList);
        gridView.setAdapter(citiesAdapter);
        citiesAdapter.notifyDataSetChanged();


        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                City city = citiesList.get(position);
                // An empty cache triggers a network fetch, which calls selectCityFromBooklets
                // itself once the response arrives.
                if (myCustomerBooklets.isEmpty())
                    getCustomerBooklet(city);
                else
                    selectCityFromBooklets(city);
            }
        });


        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // Registered after the adapter exists, because LiveData may deliver its current value at
        // once and the observer then calls notifyDataSetChanged on the adapter.
        dataViewModel.getCitiesMutableLiveData().observe(requireActivity(), citiesObserver);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutBg.setBackgroundColor(resources.getColor(R.color.backgroundDark));
            }
        }, 300);

    }

    private final Observer<List<MyCustomerBooklets>> customerBookletResponseObserver = list -> {

        myCustomerBooklets.clear();
        myCustomerBooklets.addAll(list);

    };


    /**
     * Saves the chosen booklet's guid first. It then either passes the city and booklet to
     * SplashActivity to start MainActivity, or updates the running MainActivity and switches it to
     * its first tab.
     */
    private void loadMainActivity(City city, MyCustomerBooklets customerBooklets) {
        Config.saveBooklet(customerBooklets.getBooklets().getBookletGuid());

        if (fromSplash) {
            ((SplashActivity) requireActivity()).launchMainActivityAfterCitySelection(city.getName(), city, loggedIn, 0, customerBooklets.getBooklets().getBookletGuid(), isEmailVerified);
        } else {
            ((MainActivity) requireActivity()).setCity(city);
            ((MainActivity) requireActivity()).BOOKLET_GUID = customerBooklets.getBooklets().getBookletGuid();
            ((MainActivity) requireActivity()).setFirstTabFromCity();

        }
    }

    private void getCustomerBooklet(City city) {
        API api = new API();
        String url = String.format(Constants.GET_CUSTOMER_BOOKLET, "MINA_HAFTEN");
        api.getAllGetRequest(url, Config.getToken(), requireActivity(), true, new CallBackListner() {
            @Override
            public void callBack(String response, boolean status) {

                // The callback can arrive after the fragment has left its host, when
                // requireActivity would throw.
                if (!isAdded()) {
                    // Fragment has been detached
                    return;
                }
                if (status) {

                    try {
                        Gson gson = new Gson();
                        // The cache is cleared before parsing so that a second fetch does not
                        // append duplicates to the earlier list.
                        myCustomerBooklets.clear();
                        CustomerBookletResponse customerBookletResponse = gson.fromJson(response, CustomerBookletResponse.class);
                        // A null or empty list leaves the cache empty, and selectCityFromBooklets
                        // then finds no match and does nothing.
                        if (customerBookletResponse.getCustomerBooklets() != null && customerBookletResponse.getCustomerBooklets().size() > 0) {
                            for (int i = 0; i < customerBookletResponse.getCustomerBooklets().size(); i++) {
                                // For example, a response with city A holding booklets b1 and b2
                                // and city B holding b3 yields three entries: (A,b1), (A,b2) and
                                // (B,b3).
                                for (int j = 0; j < customerBookletResponse.getCustomerBooklets().get(i).getBooklets().size(); j++) {
                                    MyCustomerBooklets myCustomerBooklet = new MyCustomerBooklets();
                                    myCustomerBooklet.setCityGuid(customerBookletResponse.getCustomerBooklets().get(i).getCityGuid());
                                    myCustomerBooklet.setName(customerBookletResponse.getCustomerBooklets().get(i).getName());
                                    myCustomerBooklet.setAddress(customerBookletResponse.getCustomerBooklets().get(i).getName());
                                    myCustomerBooklet.setLatitude(customerBookletResponse.getCustomerBooklets().get(i).getLatitude());
                                    myCustomerBooklet.setLongitude(customerBookletResponse.getCustomerBooklets().get(i).getLongitude());
                                    myCustomerBooklet.setBooklets(customerBookletResponse.getCustomerBooklets().get(i).getBooklets().get(j));
                                    myCustomerBooklets.add(myCustomerBooklet);
                                }
                            }
                        }

                        selectCityFromBooklets(city);
                    } catch (Exception ex) {
                        // A parse failure is only logged; no city is selected and no message is
                        // shown.
                        Logger.log(url + " " + response + " " + ex);
                    }


                } else {
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    /**
     * Collects the city's booklets whose count is above zero. Outside the splash flow, two or more
     * such booklets open a booklet chooser; in every other case the first entry for the city is
     * used, whatever its count. For example, with counts 3 and 0 only one booklet qualifies, so
     * the second loop loads the city's first entry.
     */
    private void selectCityFromBooklets(City city) {
        List<Booklet> cityBooklets = new ArrayList<>();
        for (MyCustomerBooklets customerBooklets : myCustomerBooklets) {
            if (city.getCityGuid().equals(customerBooklets.getCityGuid()) && customerBooklets.getBooklets().getCount() > 0)
                cityBooklets.add(customerBooklets.getBooklets());
        }
        if (!fromSplash && cityBooklets.size() > 1) {
            CustomerBooklets customerBooklets = new CustomerBooklets();
            customerBooklets.setBooklets(cityBooklets);
            // The city is saved and set on MainActivity before the chooser opens, leaving the
            // chooser only the booklet to pick.
            Config.saveCity(city);
            ((MainActivity) requireActivity()).setCity(city);
            Bundle bundle = new Bundle();
            bundle.putSerializable("CustomerBooklets", customerBooklets);
            SelectBookletFragment selectBookletFragment = new SelectBookletFragment();
            selectBookletFragment.setArguments(bundle);
            // The chooser is added on top instead of replacing this screen, so the grid stays
            // underneath and back returns to it.
            requireActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_root, selectBookletFragment)
                    .addToBackStack(selectBookletFragment.getClass().toString()).commitAllowingStateLoss();
            return;
        }
        // break keeps only the first matching entry, so loadMainActivity runs at most once per
        // tap; if nothing matches, nothing happens.
        for (MyCustomerBooklets customerBooklets : myCustomerBooklets) {
            if (city.getCityGuid().equals(customerBooklets.getCityGuid())) {
                Config.saveCity(city);
                loadMainActivity(city, customerBooklets);
                break;
            }
        }
    }

    /**
     * Both observers were registered with the activity as owner, so they must be removed here or
     * they would keep calling into this fragment after its view is gone.
     */
    @Override
    public void onDestroyView() {
        dataViewModel.getCitiesMutableLiveData().removeObserver(citiesObserver);
        dataViewModel.getAllCustomerBooklets().removeObserver(customerBookletResponseObserver);
        super.onDestroyView();
    }

}
