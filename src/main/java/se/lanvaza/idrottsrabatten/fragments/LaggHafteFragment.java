/*
 * Lets a user add a booklet by typing its code and, optionally, picking an association returned
 * for that code. Typing a code of eight or more characters schedules getAssociations. That call
 * refills the shared organizations list and the dropdown, with the "-Ingen Vald" entry moved to
 * the top. The add button checks that a code was entered, then calls AddBookletApi. That method
 * sends the code with the picked organization's guid or a fallback guid. On success it sets the
 * activity's city from the first returned booklet and closes the sheet.
 */
package se.lanvaza.idrottsrabatten.fragments;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.AddBookletResponse;
import se.lanvaza.idrottsrabatten.datamodel.AssociationResponse;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.datamodel.Organization;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomAutoCompleteEditText;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomEditText;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;

public class LaggHafteFragment extends Fragment {

    private CustomEditText txtCode;
    private CustomAutoCompleteEditText txtForening;
    private ArrayAdapter<String> adapterOrganization;
    private Button btnLagHafte;
    private LinearLayout layoutBg, btnCross, layoutBackground;
    private TextInputLayout txtCodeInput;
    private Organization organization;

    /**
     * This list runs parallel to the names shown in the dropdown. It is final and refilled in
     * place, and it is read by position in the item click listener.
     */
    private final ArrayList<Organization> organizations = new ArrayList<>();
    /**
     * Sent as the association when none has been picked for the current code.
     */
    private String associationGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * Fires on every edit, so each change that leaves eight or more characters schedules its own
     * fetch. For example, typing a 10-character code schedules three fetches. Each fetch reads the
     * field when it runs, not when it was scheduled.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (txtCode.getText().toString().length() > 7) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAssociations();
                    }
                }, 500);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lagg_hafte, container, false);


        txtCode = view.findViewById(R.id.txtCode);
        txtCodeInput = view.findViewById(R.id.txtCodeInput);
        txtForening = view.findViewById(R.id.txtForening);
        btnLagHafte = view.findViewById(R.id.btnLagHafte);
        btnCross = view.findViewById(R.id.btnCross);
        layoutBackground = view.findViewById(R.id.layoutBackground);
        TextView txtInfo = view.findViewById(R.id.txtInfo);

        layoutBg = view.findViewById(R.id.layoutBG);

        txtCode.addTextChangedListener(textWatcher);

        // dont allow auto autofill, set threshold 1, not focus-able
        txtForening.setThreshold(1);
        // The field cannot take focus, so it only opens its dropdown on click and is never typed
        // into.
        txtForening.setFocusable(false);
        txtForening.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtForening.showDropDown();
            }
        });

        txtForening.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight onto the list because getAssociations swaps the list and
                // the names in step.
                organization = organizations.get(position);
            }
        });

        Typeface typeface = Typeface.createFromAsset(requireActivity().getAssets(), "font/demi.ttf");
        Typeface typefaceBook = Typeface.createFromAsset(requireActivity().getAssets(), "font/book.ttf");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("OBS! Lägger du till ett häfte från samma ort och omgång så läggs dina nya erbjudanden jämte de redan befintliga erbjudandena. Om du lagt till ett häfte från en annan ort eller annan omgång så kan du växla mellan dessa häften under min profil.");
        // The first four characters get the demi typeface and the rest get the book typeface, up
        // to the fixed offset 242. setSpan throws if that offset passes the text's length, so it
        // must follow any edit to the text.
        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", typeface), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", typefaceBook), 4, 242, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtInfo.setText(spannableStringBuilder);



        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });



        // The background darkens after 300 ms. isAdded guards against the fragment having been
        // removed in that window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(isAdded()){
                    layoutBg.setBackgroundColor(ResourcesCompat.getColor(requireActivity().getResources(), R.color.backgroundDark, null));
                }

            }
        }, 300);


        // The keyboard is forced open on gaining focus. The click listener below covers taps on a
        // field that already has focus, where no focus change fires.
        txtCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus){
                    HelperClass.showKeyboardForced(requireActivity(), txtCode);
                }
            }
        });
        txtCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(txtCode.hasFocus()){
                    HelperClass.showKeyboardForced(requireActivity(), txtCode);
                }
            }
        });


        return view;
    }




    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });



        // A request is sent only when validated passes, so an empty code never reaches
        // AddBookletApi.
        btnLagHafte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validated()) {
                    AddBookletApi();
                }


            }
        });



        // Tapping outside the card, on either background layout, closes the sheet the same way the
        // cross button does.
        layoutBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });


    }


    /**
     * Sends the typed code with the picked organization, or associationGuid when none is picked.
     * On success, only the first booklet returned is used to set the city before closing.
     */
    private void AddBookletApi() {
        API api = new API();
        // The fallback guid is used unless an organization was picked after the latest association
        // fetch, since that fetch resets organization to null.
        String guid = associationGuid;
        if (organization != null) {
            guid = organization.getOrganizationGuid();
        }
        // The URL is filled with the typed code, the chosen guid and the fixed "LAGG_HAFTE" tag.
        String url = String.format(Constants.ADD_CUSTOMER_BOOKLET, txtCode.getText().toString(), guid, "LAGG_HAFTE");

        api.getAllGetRequest(url, Config.getToken(), requireActivity(), true, new CallBackListner() {
            @Override
            public void callBack(String response, boolean success) {
                // Once the fragment is detached, both the toast and the navigation are skipped,
                // because both need requireActivity.
                if(isAdded()){
                    if (success) {

                        Gson gson = new Gson();
                        AddBookletResponse addBookletResponse = gson.fromJson(response, AddBookletResponse.class);

                        if (addBookletResponse != null) {

                            // A status text containing "used" counts as an already-used code: a
                            // toast is shown and the sheet stays open.
                            if (addBookletResponse.getStatusText().contains("used")) {
                                Toast.makeText(requireActivity(), "Koden är redan använd!", Toast.LENGTH_SHORT).show();

                            } else {

                                // With no booklets returned, nothing is shown and the sheet stays
                                // open.
                                if(addBookletResponse.getBooklets()==null || addBookletResponse.getBooklets().isEmpty()){
                                    return;
                                }

                                Booklet booklet = addBookletResponse.getBooklets().get(0);
                                ((MainActivity) requireActivity()).setCityFromBooklets(booklet);
                                ((MainActivity) requireActivity()).popBackAndSetFirstTab();

                            }
                        }

                    } else {
                        Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    // API method to get Associations
    private void getAssociations() {

        // This check is needed because the call arrives from a delayed Runnable, which can run
        // after the fragment has gone.
        if(!isAdded()){
            return;
        }

        API api = new API();
        // The code is read now, so a fetch scheduled for an earlier prefix still sends the current
        // text.
        String url = String.format(Constants.GET_ASSOCIATIONS, txtCode.getText().toString(), "LAGG_HAFTE");

        api.getAllGetRequest(url, Config.getToken(), requireActivity(), true, new CallBackListner() {
            @Override
            public void callBack(String response, boolean success) {
                if(isAdded()){
                    if (success) {
                        try {
                            Gson gson = new Gson();
                            AssociationResponse associationResponse = gson.fromJson(response, AssociationResponse.class);

                            organizations.clear();
                            organizations.addAll(associationResponse.getData());
                            // Clearing the pick keeps a choice made for the previous code's list
                            // from being sent with the new one.
                            organization = null;

                            int size = associationResponse.getData().size();
                            String[] organizationNames = new String[size];

                            for (int i = 0; i < associationResponse.getData().size(); i++) {
                                organizationNames[i] = associationResponse.getData().get(i).getName();
                            }

                            // method for bringing -Ingen vald to top
                            boolean ingen_vald_found = false;
                            int idx = 0;
                            // If no entry matches, idx ends at size and nothing moves. Example:
                            // names [A, "-Ingen Vald", C] give idx 1, then names ["-Ingen Vald",
                            // A, C] and the organizations list is swapped the same way.
                            for (; idx < size; ++idx) {
                                if (organizationNames[idx].equals("-Ingen Vald")) {
                                    ingen_vald_found = true;
                                    break;
                                }
                            }
                            if (ingen_vald_found) {
                                organizationNames[idx] = organizationNames[0];
                                organizationNames[0] = "-Ingen Vald";
                                // keep the organizations in the same order as the shown names
                                Collections.swap(organizations, idx, 0);
                                txtForening.setText(organizationNames[0]);

                            }

                            // This only moves the dropdown's highlight to the first row, which
                            // holds "-Ingen Vald" when that entry exists.
                            txtForening.setListSelection(0);
                            // A new adapter is built because the names array changes size with
                            // each response.
                            adapterOrganization = new ArrayAdapter<>(requireActivity(), R.layout.select_dropdown_layout, organizationNames);
                            txtForening.setAdapter(adapterOrganization);
                            adapterOrganization.notifyDataSetChanged();

                        } catch (Exception e) {
                            Logger.log(url + " " + response + " " + e.toString());
                            // The list may already be cleared, so the old names go too.
                            organization = null;
                            txtForening.setAdapter(null);
                        }

                    } else {
                        Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private boolean validated() {
        boolean validity = true;

        // Any earlier error is cleared first, so a corrected code passes without a leftover
        // message.
        txtCodeInput.setError(null);
        if (txtCode.getText().toString().equals("")) {
            txtCodeInput.setError("DETTA FÄLTET ÄR OBLIGATORISKT");
            // Together with the error text, the field gets the txt_bg background while the code is
            // empty.
            txtCode.setBackgroundResource(R.drawable.txt_bg);
            txtCodeInput.setErrorEnabled(true);
            validity = false;
        }

        return validity;
    }


}
