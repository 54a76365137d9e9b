/*
 * Shows a booklet-purchase sheet in which the user picks a booklet for a city and then,
 * optionally, an organization tied to that booklet, before the payment screen opens. onCreateView
 * wires two click-to-open dropdowns and styles the info text. It then calls getAllBooklets, which
 * finds a city and fills the shared booklets list from the server. Picking a booklet rebuilds the
 * organization dropdown from that booklet's organization list. The payment button, wired in
 * onViewCreated, bundles the chosen booklet, organization, token and city into a new DibsFragment.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.adapter.KopHafteAdapter;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.datamodel.BookletResponse;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.Organization;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomAutoCompleteEditText;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;

public class KopHafteFragment extends Fragment {

    /**
     * Comes from the arguments; getAllBooklets replaces it with the activity's city when it is
     * null or its guid is empty, and the payment bundle falls back to the activity's city when it
     * is still null.
     */
    private City city;
    private boolean loggedIn = false;
    private CustomAutoCompleteEditText txtBooklets, txtForening;
    private ArrayAdapter<String> adapterOrganization;
    private Resources resources;
    private KopHafteAdapter adapterBooklets;
    private Button btnPayment;
    private RelativeLayout layoutBg;
    /**
     * Stays null until an entry is picked in the organization dropdown, and is reset to null
     * whenever a booklet is picked.
     */
    private Organization organization;
    /**
     * The same list instance is handed to KopHafteAdapter, so filling it and notifying the adapter
     * is how fetched booklets reach the dropdown.
     */
    private ArrayList<Booklet> booklets = new ArrayList<>();
    /**
     * The booklet picked last; the organization dropdown's positions index into this booklet's
     * organization list.
     */
    private Booklet booklet;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_kop_hafte, container, false);


        if (getArguments() != null) {
            Bundle bundle = this.getArguments();
            loggedIn = bundle.getBoolean("isLoggedIn");
            city = (City) bundle.getSerializable("city");
        }
        resources = requireActivity().getResources();

        txtBooklets = view.findViewById(R.id.txtPlace);
        txtForening = view.findViewById(R.id.txtForening);
        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        btnPayment = view.findViewById(R.id.btnPayment);
        TextView txtInfo = view.findViewById(R.id.txtInfo);

        layoutBg = view.findViewById(R.id.layoutBG);

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // The field cannot take focus, so it works only as a click-to-open picker and is never
        // typed into.
        txtBooklets.setThreshold(1);
        txtBooklets.setFocusable(false);
        txtBooklets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(txtBooklets.getText().toString().length()>0){
                    txtBooklets.setText("");
                }

                // The dropdown is opened 100 ms later through a Handler rather than at once, so it
                // opens after this click and the text reset have been handled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtBooklets.showDropDown();
                    }
                }, 100);

            }
        });

        txtBooklets.setFilterTouchesWhenObscured(false);


        // dont allow auto autofill, set threshold 1, not focus-able
        txtForening.setThreshold(1);
        txtForening.setFocusable(false);
        txtForening.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtForening.showDropDown();
            }
        });


        txtBooklets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A new booklet invalidates any earlier organization pick, so both the shown text
                // and the field are cleared first.
                txtForening.setText("");
                organization = null;

                booklet = booklets.get(position);

                int size = booklet.getOrganization().size();
                // This names array runs parallel to the booklet's organization list, index for
                // index.
                String[] organizations = new String[size];

                for (int i = 0; i < booklet.getOrganization().size(); i++) {
                    organizations[i] = booklet.getOrganization().get(i).getName();
                }

                // method for bringing -Ingen vald to top
                boolean ingen_vald_found = false;
                int idx = 0;
                // If no entry matches, idx ends at size and nothing moves. Example: names [A, B,
                // "-Ingen Vald"] give idx 2, and after the swap the names become ["-Ingen Vald",
                // B, A].
                for (; idx < size; ++idx) {
                    if (organizations[idx].equals("-Ingen Vald")) {
                        ingen_vald_found = true;
                        break;
                    }
                }
                if (ingen_vald_found) {
                    organizations[idx] = organizations[0];
                    organizations[0] = "-Ingen Vald";
                    // keep the organizations in the same order as the shown names
                    Collections.swap(booklet.getOrganization(), idx, 0);
                    txtForening.setText(organizations[0]);

                }


                txtBooklets.setText(booklet.getName());
                // A new adapter is built on each pick because the names array has a fixed size per
                // booklet.
                adapterOrganization = new ArrayAdapter<String>(requireActivity(), R.layout.select_dropdown_layout, organizations);
                txtForening.setAdapter(adapterOrganization);
                adapterOrganization.notifyDataSetChanged();
            }
        });

        txtForening.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position can be used directly on the list only because the swap above
                // applied the same reordering to the list as to the names.
                organization = booklet.getOrganization().get(position);
            }
        });

        Typeface typeface = Typeface.createFromAsset(requireActivity().getAssets(), "font/demi.ttf");
        Typeface typefaceBook = Typeface.createFromAsset(requireActivity().getAssets(), "font/book.ttf");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("OBS! Köper du till ett häfte från samma ort och omgång så läggs dina nya erbjudanden jämte de redan befintliga erbjudandena. Om du köper ett häfte från en annan ort eller annan omgång så kan du växla mellan dessa häften under min profil.");
        // The first four characters get the demi typeface and the rest get the book typeface.
        // setSpan throws if an end offset is past the text's length, so editing the text means
        // updating 237 too.
        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", typeface), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", typefaceBook), 4, 237, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtInfo.setText(spannableStringBuilder);


        getAllBooklets();

        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });



        // The 300 ms delay darkens the background after the sheet appears. isAdded skips the work
        // if the fragment was removed within that window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    layoutBg.setBackgroundColor(resources.getColor(R.color.backgroundDark));
                }
            }
        }, 300);

        adapterBooklets = new KopHafteAdapter(requireActivity(), booklets);
        txtBooklets.setAdapter(adapterBooklets);


        return view;
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This is wired here rather than in onCreateView, but it uses the view fetched there, so
        // it relies on onCreateView having run first.
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a DibsFragment is already present, taps are ignored, so repeated taps
                // cannot stack a second payment screen. The cast assumes MainActivity hosts this
                // fragment.
                DibsFragment dibsFragment = ((MainActivity)getActivity()).getDibsFragment();
                if(dibsFragment!=null){
                    return;
                }
                if (validated()) {

                    City tempcity = city != null ? city : ((MainActivity) getActivity()).getCity();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("booklet", booklet);
                    // This may be null when no organization entry was picked.
                    bundle.putSerializable("organization", organization);
                    bundle.putString("token", Config.getToken());
                    bundle.putSerializable("city", tempcity);


                    DibsFragment toFragment = new DibsFragment();
                    toFragment.setArguments(bundle);

                    FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                    // Using add rather than replace keeps this sheet underneath, so going back
                    // from the payment screen returns here.
                    ft.add(R.id.frame_root, toFragment, "DibsFragment");
                    ft.addToBackStack(toFragment.getClass().toString());
                    // Allowing state loss lets the transaction go through even after the activity
                    // has saved its state, at the cost of it being dropped on restore.
                    ft.commitAllowingStateLoss();

                }
            }
        });

    }

    private boolean validated() {
        // Only the booklet field is required; the organization is optional.
        if (txtBooklets.getText().toString().equals("")) {
            Toast.makeText(requireActivity(), "DETTA FÄLTET ÄR OBLIGATORISKT", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    private void getAllBooklets() {
        API api = new API();



        try {
            // City lookup order: first the arguments, then the activity when that is null or its
            // guid is empty. If there is still no city, the city picker opens and no request is
            // sent.
            if(city ==null){
                city = ((MainActivity) requireActivity()).getCity();
            }

            if(city != null && city.getCityGuid().equals("")){
                city = ((MainActivity) requireActivity()).getCity();

            }
            if(city==null){
                ((MainActivity) requireActivity()).openCityFragment();
                return;
            }
        } catch (Exception e) {
            // Any exception in the lookup, such as a host that is not MainActivity or a null guid,
            // is only logged. Execution continues to the null check below.
            Logger.log(e+" City may b null");
        }


        if (city != null) {
            // The URL is filled from the constant's format slots with the city guid and the fixed
            // "KOP_HAFTE" tag.
            String url = String.format(Constants.GET_ALL_BOOKLET, city.getCityGuid(), "KOP_HAFTE");

            api.getAllGetRequest(url, Config.getToken(), requireActivity(), true, new CallBackListner() {
                @Override
                public void callBack(String response, boolean success) {
                    if (success) {
                        try {
                            // The list is cleared before parsing, so an empty or missing data
                            // field leaves the dropdown list empty.
                            booklets.clear();

                            Gson gson = new Gson();
                            BookletResponse bookletResponse = gson.fromJson(response, BookletResponse.class);

                            if(bookletResponse.getData()==null || bookletResponse.getData().isEmpty() ){
                                return;
                            }

                            // The adapter shares this list, so addAll followed by notify is enough
                            // to refresh the dropdown.
                            booklets.addAll(bookletResponse.getData());
                            adapterBooklets.notifyDataSetChanged();


                        } catch (Exception e) {
                            // Parse failures are logged together with the URL and raw response,
                            // and the list is left as it stands.
                            Logger.log(url + " " + response + " " + e.toString());
                        }

                    } else if (isAdded()) {
                        Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }




    }

}
