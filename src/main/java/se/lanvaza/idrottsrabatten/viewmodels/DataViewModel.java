package se.lanvaza.idrottsrabatten.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.ActorResponse;
import se.lanvaza.idrottsrabatten.datamodel.AreasResponse;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.datamodel.CategoriesResponse;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.CustomerBookletResponse;
import se.lanvaza.idrottsrabatten.datamodel.CustomerBooklets;
import se.lanvaza.idrottsrabatten.datamodel.MyCustomerBooklets;
import se.lanvaza.idrottsrabatten.datamodel.RedeemHistoryResponse;
import se.lanvaza.idrottsrabatten.datamodel.TokenResponse;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.db.DataSources;

/**
 * This class is view model to hold all the application level data
 */

public class DataViewModel extends ViewModel {
    private MutableLiveData<ActorResponse> popularActorResponseMutableLiveData;
    private MutableLiveData<AreasResponse> areasResponseMutableLiveData;
    private MutableLiveData<CategoriesResponse> categoriesResponseMutableLiveData;
    private MutableLiveData<List<MyCustomerBooklets>> allCustomerBookletsLiveData;
    private MutableLiveData<List<MyCustomerBooklets>> myCustomerBookletsLiveData;
    private MutableLiveData<RedeemHistoryResponse> redeemHistoryResponseMutableLiveData;
    private MutableLiveData<Boolean> showProgress;
    private MutableLiveData<List<City>> citiesMutableLiveData;

    /**
     * It observes the popular actor response and return the live data object to the subscriber
     * @return Live data object of the ActorResponse
     */
    public MutableLiveData<ActorResponse> getPopularActorResponse() {
        // The LiveData is created once per view model instance, but every call still reloads the
        // stored copy from the local database and posts it.
        if (popularActorResponseMutableLiveData == null) {
            popularActorResponseMutableLiveData = new MutableLiveData<>();
        }
        // The stored response is posted so that observers see the last saved data before any
        // network result replaces it.
        getPopularFromDB();
        return popularActorResponseMutableLiveData;
    }

    /**
     * This is called on successfully returned from popular offers api request
     * @param popularActorResponse Response data object
     */
    public void setPopularActorsResponse(ActorResponse popularActorResponse) {
        // postValue can be called from the network callback thread, and observers receive the
        // value on the main thread. If several values are posted before dispatch, only the last
        // one is delivered.
        popularActorResponseMutableLiveData.postValue(popularActorResponse);
    }

    /**
     * It observes the areas response and return the live data object to the subscriber
     * @return Live data object of the AreasResponse
     */
    public MutableLiveData<AreasResponse> getAreasResponse() {
        if (areasResponseMutableLiveData == null) {
            areasResponseMutableLiveData = new MutableLiveData<>();
        }
        getAreasFromDb();
        return areasResponseMutableLiveData;
    }

    /**
     * This is called on successfully returned from areas api request
     * @param areasResponse Response data object
     */
    public void setAreasResponse(AreasResponse areasResponse) {
        // This must only be called after getAreasResponse has created the LiveData, and the same
        // holds for the other setters and their getters.
        areasResponseMutableLiveData.postValue(areasResponse);
    }

    /**
     * It observes the categories response and return the live data object to the subscriber
     * @return Live data object of the CategoriesResponse
     */
    public MutableLiveData<CategoriesResponse> getCategoriesResponse() {
        if (categoriesResponseMutableLiveData == null) {
            categoriesResponseMutableLiveData = new MutableLiveData<>();
        }
        getCategoriesFromDb();
        return categoriesResponseMutableLiveData;
    }

    /**
     * This is called on successfully returned from Categories api request
     * @param categoriesResponse Response data object
     */
    public void setCategoriesResponse(CategoriesResponse categoriesResponse) {
        categoriesResponseMutableLiveData.postValue(categoriesResponse);
    }

    /**
     * It observes the booklets and return the live data object to the subscriber
     * @return Live data object of the list of the booklets
     */
    public MutableLiveData<List<MyCustomerBooklets>> getAllCustomerBooklets() {
        if (allCustomerBookletsLiveData == null) {
            allCustomerBookletsLiveData = new MutableLiveData<>();
        }
        getCustomerBookletsFromDB();
        return allCustomerBookletsLiveData;
    }

    /**
     * This is called on successfully returned from Booklets api request
     * @param allCustomerBooklets  Response data object
     */
    public void setAllCustomerBooklets(List<MyCustomerBooklets> allCustomerBooklets) {
        allCustomerBookletsLiveData.postValue(allCustomerBooklets);
    }

    /**
     * It observes the My customer booklets and return the live data object to the subscriber
     * @return  Live data object of the my customer booklets
     */
    public MutableLiveData<List<MyCustomerBooklets>> getMyCustomerBooklets() {
        if (myCustomerBookletsLiveData == null) {
            myCustomerBookletsLiveData = new MutableLiveData<>();
        }
        // Unlike the other getters, this one does not reload from the database. It is filled as a
        // side effect of getAllCustomerBooklets and getCustomerBooklets.
        return myCustomerBookletsLiveData;
    }

    public void setMyCustomerBooklets(List<MyCustomerBooklets> myCustomerBooklets) {
        // This requires getMyCustomerBooklets to have run first, which the booklet loaders do not
        // ensure on their own.
        myCustomerBookletsLiveData.postValue(myCustomerBooklets);
    }

    /**
     * It observes the redeem history information and return the live data object to the subscriber
     * @return  Live data object of the redeem history information
     */
    public MutableLiveData<RedeemHistoryResponse> getRedeemHistoryResponse() {
        if (redeemHistoryResponseMutableLiveData == null) {
            redeemHistoryResponseMutableLiveData = new MutableLiveData<>();
        }
        getRedeemHistoryFromDB();
        return redeemHistoryResponseMutableLiveData;
    }

    /**
     * This is called on successfully returned from redeem history api requests
     * @param response  Response data object of the redeem history
     */
    public void setRedeemHistoryResponse(RedeemHistoryResponse response) {
        redeemHistoryResponseMutableLiveData.postValue(response);
    }

    /**
     * It observes the cities and return the live data object to the subscriber
     * @return  Live data object of the Cities
     */
    public MutableLiveData<List<City>> getCitiesMutableLiveData() {
        if (citiesMutableLiveData == null) {
            citiesMutableLiveData = new MutableLiveData<>();
        }
        getCitiesFromDB();
        return citiesMutableLiveData;
    }

    /**
     * This is called on successfully returned from cities api requests
     * @param cities  Response data object
     */
    public void setCities(List<City> cities) {
        citiesMutableLiveData.postValue(cities);
    }

    /**
     * This triggers the APIs needed on the city selection
     * @param  guid  Id of city
     * @param  bookletGuid  Id of the booklet
     */
    public void onCityBookletSelection(String guid, String bookletGuid) {
        /* Fetches popular offers */
        getPopularOffers(guid, bookletGuid);
        /* Fetches areas */
        getAreas(guid);
        /* Fetches Categories */
        getCategories(guid);
    }

    /**
     * This makes an API request to get popular offers and save them for later use.
     * @param  guid  Id of city
     * @param  bookletGuid  Id of the booklet
     */
    public void getPopularOffers(String guid, String bookletGuid) {
        /* Request Popular Actors/Offers from the API */
        checkTokenExpired((response, success) -> {
            /*  Prepare URL for the API */
            String path_GET_ACTORS = String.format(Constants.GET_ACTORS, bookletGuid, guid, "AllA_ERBJUDANDEN");

            /*  Send request API */
            API api = new API();
            api.getRequest(path_GET_ACTORS, Config.getToken(), (result, status) -> {
                if (status) {
                    try {
                        /* Convert Json response into POJO */
                        ActorResponse popularActorsResponse = new Gson().fromJson(result, ActorResponse.class);
                        /* Save data into local database */
                        DataSources dataSources = new DataSources();
                        // Parsing comes before saving here, so a body that fails to parse is
                        // logged and never stored.
                        dataSources.savePopular(result);

                        /* Let activity know that it has got the response back. */
                        setPopularActorsResponse(popularActorsResponse);
                    } catch (Exception ex) {
                        // The log line carries the request path, the raw body and the exception.
                        Logger.log(path_GET_ACTORS + " " + result + " " + ex);
                    }
                }
                // This runs whether or not the request succeeded, so the progress indicator is
                // also cleared on failure. In the shown code only this request clears it, and
                // getShowProgress must have been called first so that the field exists.
                setShowProgress(false);
            });
        });
    }

    /**
     * It observes loading progress
     * @return Live data object of the progress
     */
    public MutableLiveData<Boolean> getShowProgress() {
        if (showProgress == null)
            showProgress = new MutableLiveData<Boolean>();
        return showProgress;
    }

    /**
     * Sets the progress state
     */
    public void setShowProgress(Boolean showProgress) {
        // This requires getShowProgress to have been called first, since that is where the
        // LiveData is created.
        this.showProgress.postValue(showProgress);
    }

    /**
     * This loads popular activities from the local database
     */
    private void getPopularFromDB() {
        DataSources dataSources = new DataSources();
        String result = dataSources.getPopular();
        // Nothing is posted when the stored string is null or empty, so observers keep their
        // current value until the network result arrives.
        if (result != null && !result.isEmpty()) {
            ActorResponse popularActorsResponse = new Gson().fromJson(result, ActorResponse.class);
            setPopularActorsResponse(popularActorsResponse);
        }
    }

    /**
     * This loads areas from the API
     * @param guid Id of the city
     */
    public void getAreas(String guid) {
        /* Request Areas from the API */
        checkTokenExpired((response, status) -> {
            /*  Prepare URL for the API */
            String path_GET_AREAS = String.format(Constants.GET_AREAS, guid, "AllA_ERBJUDANDEN");

            /*  Send request API */
            API api = new API();
            api.getRequest(path_GET_AREAS, Config.getToken(), (result, isOKay) -> {
                if (isOKay) {
                    try {
                        /* Convert Json response into POJO */
                        Gson gson = new Gson();

                        /* Save data into local database */
                        DataSources dataSources = new DataSources();
                        AreasResponse areasResponse = gson.fromJson(result, AreasResponse.class);
                        // Parsing comes before saving, so a body that fails to parse is logged and
                        // never stored for getAreasFromDb to parse again.
                        dataSources.saveAreas(result);

                        /* Let activity know that it has got the response back. */
                        setAreasResponse(areasResponse);
                    } catch (Exception ex) {
                        Logger.log(path_GET_AREAS + " " + result + " " + ex);
                    }
                }
            });
        });
    }

    /**
     * This loads Areas from the local database
     */
    private void getAreasFromDb() {
        DataSources dataSources = new DataSources();
        String result = dataSources.getAreas();
        if (result != null && !result.isEmpty()) {
            AreasResponse areasResponse = new Gson().fromJson(result, AreasResponse.class);
            setAreasResponse(areasResponse);
        }
    }

    /**
     * This loads categories using API and save it locally
     * @param guid Id of the city
     */
    public void getCategories(String guid) {
        // Categories, like cities, are requested with an empty token string and without the expiry
        // check.
        API api = new API();

        /*  Prepare URL for the API */
        String path_load_categories = String.format(Constants.LOAD_CATEGORIES, guid, "KATEGORIER");

        /*  Send request API */
        api.getRequest(path_load_categories, "", ((result, isOkay) -> {
            if (isOkay) {
                try {
                    /* Convert Json response into POJO */
                    CategoriesResponse categoriesResponse = new Gson().fromJson(result, CategoriesResponse.class);
                    new DataSources().saveCategories(result);
                    setCategoriesResponse(categoriesResponse);
                } catch (Exception ex) {
                    Logger.log(path_load_categories + " " + result + " " + ex);
                }
            }
        }));
    }

    /**
     * This loads categories from the local database
     */
    private void getCategoriesFromDb() {
        DataSources dataSources = new DataSources();
        String result = dataSources.getCategories();
        if (result != null && !result.isEmpty()) {
            CategoriesResponse categoriesResponse = new Gson().fromJson(result, CategoriesResponse.class);
            setCategoriesResponse(categoriesResponse);
        }
    }


    /**
     * This loads booklets from the API and saves it locally
     */
    public void getCustomerBooklets() {
        /* Request Customer Booklets from the API */
        checkTokenExpired((response, status) -> {
            String path_GET_CUSTOMER_BOOKLET = String.format(Constants.GET_CUSTOMER_BOOKLET, "MINA_HAFTEN");
            API api = new API();
            api.getRequest(path_GET_CUSTOMER_BOOKLET, Config.getToken(), (result, isOKay) -> {
                if (isOKay) {
                    try {
                        // Both lists are rebuilt from scratch and posted even when the response
                        // has no customer booklets, so observers then receive empty lists rather
                        // than the previous ones.
                        List<MyCustomerBooklets> customerBooklets = new ArrayList<>();
                        List<MyCustomerBooklets> allBooklets = new ArrayList<>();
                        /* Convert Json response into POJO */
                        Gson gson = new Gson();
                        DataSources dataSources = new DataSources();
                        // The raw response is saved before parsing, and getCustomerBookletsFromDB
                        // later rebuilds the same two lists from it.
                        dataSources.saveBooklet(result);
                        CustomerBookletResponse customerBookletResponse = gson.fromJson(result, CustomerBookletResponse.class);
                        // Each customer booklet holds several booklets, and the result has one
                        // entry per pair, copying the parent's city, name, address and position.
                        // For example, two customer booklets with 3 and 2 booklets give 5 entries.
                        if (customerBookletResponse.getCustomerBooklets() != null && !customerBookletResponse.getCustomerBooklets().isEmpty()) {
                            for (int i = 0; i < customerBookletResponse.getCustomerBooklets().size(); i++) {
                                for (int j = 0; j < customerBookletResponse.getCustomerBooklets().get(i).getBooklets().size(); j++) {
                                    MyCustomerBooklets myCustomerBooklets = new MyCustomerBooklets();
                                    myCustomerBooklets.setCityGuid(customerBookletResponse.getCustomerBooklets().get(i).getCityGuid());
                                    myCustomerBooklets.setName(customerBookletResponse.getCustomerBooklets().get(i).getName());
                                    myCustomerBooklets.setAddress(customerBookletResponse.getCustomerBooklets().get(i).getAddress());
                                    myCustomerBooklets.setLatitude(customerBookletResponse.getCustomerBooklets().get(i).getLatitude());
                                    myCustomerBooklets.setLongitude(customerBookletResponse.getCustomerBooklets().get(i).getLongitude());
                                    myCustomerBooklets.setBooklets(customerBookletResponse.getCustomerBooklets().get(i).getBooklets().get(j));
                                    // Only booklets with a count above zero go into the "my
                                    // booklets" list. With counts 1, 0, 2, 0, 0 that list gets 2
                                    // entries while the full list keeps all 5.
                                    if (customerBookletResponse.getCustomerBooklets().get(i).getBooklets().get(j).getCount() > 0) {
                                        customerBooklets.add(myCustomerBooklets);
                                    }
                                    // The same object is added to both lists, so a change made
                                    // through one list shows up in the other.
                                    allBooklets.add(myCustomerBooklets);
                                }
                            }
                        }
                        /* Let activity know that it has got the response back. */
                        setMyCustomerBooklets(customerBooklets);

                        /* Let activity know that it has got the response back. */
                        setAllCustomerBooklets(allBooklets);

                    } catch (Exception ex) {
                        Logger.log(path_GET_CUSTOMER_BOOKLET + " " + result + " " + ex);
                    }
                }
            });
        });
    }

    /**
     * This loads booklets from the local database
     */
    private void getCustomerBookletsFromDB() {
        DataSources dataSources = new DataSources();
        String result = dataSources.getBooklets();
        if (result != null && !result.isEmpty()) {
            try {
                CustomerBookletResponse customerBookletResponse = new Gson().fromJson(result, CustomerBookletResponse.class);
                List<MyCustomerBooklets> customerBooklets = new ArrayList<>();
                List<MyCustomerBooklets> allBooklets = new ArrayList<>();
                // Unlike the network path, this one also tolerates a null parse result. Any
                // exception here leaves the current LiveData values unchanged.
                if (customerBookletResponse != null && customerBookletResponse.getCustomerBooklets() != null) {
                    for (int i = 0; i < customerBookletResponse.getCustomerBooklets().size(); i++) {
                        for (int j = 0; j < customerBookletResponse.getCustomerBooklets().get(i).getBooklets().size(); j++) {
                            MyCustomerBooklets myCustomerBooklets = new MyCustomerBooklets();
                            myCustomerBooklets.setCityGuid(customerBookletResponse.getCustomerBooklets().get(i).getCityGuid());
                            myCustomerBooklets.setName(customerBookletResponse.getCustomerBooklets().get(i).getName());
                            myCustomerBooklets.setAddress(customerBookletResponse.getCustomerBooklets().get(i).getAddress());
                            myCustomerBooklets.setLatitude(customerBookletResponse.getCustomerBooklets().get(i).getLatitude());
                            myCustomerBooklets.setLongitude(customerBookletResponse.getCustomerBooklets().get(i).getLongitude());
                            myCustomerBooklets.setBooklets(customerBookletResponse.getCustomerBooklets().get(i).getBooklets().get(j));
                            if (customerBookletResponse.getCustomerBooklets().get(i).getBooklets().get(j).getCount() > 0) {
                                customerBooklets.add(myCustomerBooklets);
                            }
                            allBooklets.add(myCustomerBooklets);
                        }
                    }
                }
                setMyCustomerBooklets(customerBooklets);
                setAllCustomerBooklets(allBooklets);
            } catch (Exception ex) {
                /* Malformed local data is ignored */
            }
        }
    }

    /**
     * This loads History from the local database
     */
    private void getRedeemHistoryFromDB() {
        DataSources dataSources = new DataSources();
        String result = dataSources.getHistory();
        if (result != null && !result.isEmpty()) {
            RedeemHistoryResponse redeemHistoryResponse = new Gson().fromJson(result, RedeemHistoryResponse.class);
            setRedeemHistoryResponse(redeemHistoryResponse);
        }
    }

    /**
     * This loads History from the API and it updates local domain database
     */
    public void getRedeemHistory() {
        /* Request to get history of redeemed items from the API */
        checkTokenExpired((response, status) -> {
            /*  Prepare URL for the API */
            String path_GET_HISTORY = String.format(Constants.GET_REDEEM_HISTORY, "MINA_KOP");

            /*  Send request API */
            API api = new API();
            api.getRequest(path_GET_HISTORY, Config.getToken(), (result, isOKay) -> {
                if (isOKay) {
                    try {
                        /* Convert Json response into POJO */
                        RedeemHistoryResponse redeemHistoryResponse = new Gson().fromJson(result, RedeemHistoryResponse.class);
                        DataSources dataSources = new DataSources();
                        dataSources.saveHistory(result);

                        /* Let activity know that it has got the response back. */
                        setRedeemHistoryResponse(redeemHistoryResponse);
                    } catch (Exception ex) {
                        Logger.log(path_GET_HISTORY + " " + result + " " + ex);
                    }
                }
            });
        });
    }

    /**
     * This loads Cities from the API and saves them locally
     */
    public void getCities() {
        /* Get available cities from API */
        API api = new API();
        /*  Prepare URL for the API */
        String path_GET_CITIES = String.format(Constants.GET_CITIES, "VALG_ORT");
        api.getRequest(path_GET_CITIES, "", (response, isOKay) -> {
            if (isOKay) {
                try {
                    // The cities endpoint returns a bare JSON array, so it is parsed into City[]
                    // rather than a wrapper object.
                    City[] citiesList = new Gson().fromJson(response, City[].class);
                    new DataSources().saveCities(response);
                    /* Sending data to the UI/View via View model */
                    setCities(Arrays.asList(citiesList));
                } catch (Exception e) {
                    Logger.log(path_GET_CITIES + " " + response + " " + e);
                }
            }
        });
    }

    /**
     * This loads Cities from the local database
     */
    private void getCitiesFromDB() {
        DataSources dataSources = new DataSources();
        String result = dataSources.getCities();
        if (result != null && !result.isEmpty()) {
            City[] citiesList = new Gson().fromJson(result, City[].class);
            // Arrays.asList gives a fixed-size list backed by the array, so observers can replace
            // elements but cannot add or remove them.
            setCities(Arrays.asList(citiesList));
        }
    }

    /**
     * This verifies whether the application token is expired.  If so it will call the API to renew authentication
     * and using new access token it will call the request. Once all done it cals back the CallBackListener
     * @param listner It is called when internal processing and actual API calls are completed
     */
    private void checkTokenExpired(CallBackListner listner) {
        /*  Check token expiration.  If it is expired, try to get new token using stored credentials. */
        if (!Config.getToken().isEmpty()) {
            // Expiry is held as epoch milliseconds and compared with the current time. A stored
            // value of 0 is always in the past, so any existing token with that expiry triggers a
            // renewal.
            if (Config.getExpiryTime() < new Date().getTime()) {
                String localEmail;
                String localPassword;
                // Stored credentials are a JSON object with "email" and "password" keys. When the
                // preference is empty, no renewal is attempted and the request proceeds with the
                // expired token.
                String userCred = Config.loadPreferences("user_cred");
                if (!userCred.isEmpty()) {
                    localEmail = "";
                    localPassword = "";
                    try {
                        JSONObject jsonObject = new JSONObject(userCred);
                        localEmail = jsonObject.getString("email");
                        localPassword = jsonObject.getString("password");
                    } catch (JSONException e) {
                        listner.callBack("", true);
                        return;
                    }

                    if (!localEmail.isEmpty() && !localPassword.isEmpty()) {
                        /* Send request API */
                        API api = new API();
                        api.getToken("https://rabatt-api.example/Token", localEmail, localPassword, (result, status) -> {
                            /* Convert Json response into POJO */
                            Gson gson = new Gson();
                            if (status) {
                                try {
                                    /* Convert Json response into POJO */
                                    TokenResponse tokenResponse = gson.fromJson(result, TokenResponse.class);
                                    // A token response that carries an error field is not stored.
                                    if (tokenResponse.getError() == null) {
                                        /* Save full text response into preference */
                                        JSONObject tokenResponseToSave = new JSONObject();
                                        // The whole raw login response is kept under
                                        // "login_response", not only the access token.
                                        tokenResponseToSave.put("login_response", result);
                                        Config.savePreferences(tokenResponseToSave);
                                        /* Save the token into preference */
                                        Config.saveToken(tokenResponse.getAccessToken());
                                        /* Save token expiration timing into preference[s] */
                                        long expiryMiliSec = HelperClass.getTimeFromExpiry(tokenResponse.getExpires());
                                        // The token and its expiry are saved before the callback
                                        // runs because callers read Config.getToken() inside the
                                        // callback. If the order were reversed, the request would
                                        // go out with the old token.
                                        Config.saveExpiryTime(expiryMiliSec);
                                        listner.callBack("", true);
                                    } else {
                                        listner.callBack("", true);
                                    }
                                } catch (Exception ex) {
                                    listner.callBack("", true);
                                }
                            } else {
                                listner.callBack("", true);
                            }
                        });
                    } else {
                        listner.callBack("", true);
                    }
                } else {
                    listner.callBack("", true);
                }
            } else {
                // A token that has not yet expired is used as it is.
                listner.callBack("", true);
            }
        } else {
            // With no stored token there is nothing to renew, so the request proceeds at once and
            // is sent with the empty token.
            listner.callBack("", true);
        }
    }
}
