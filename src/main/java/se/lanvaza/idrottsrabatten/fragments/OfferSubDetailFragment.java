/*
 * Shows one offer's details for a chosen actor and store, and lets a logged-in user redeem it. The
 * content, actor and store arrive as serializable arguments. setContent fills the views from them
 * and hides each empty store field, and the proceed button sends the redeem request. After a
 * successful redeem, the remaining count is updated through the activity's offer detail fragment,
 * and popular offers are refetched when the first tab is current. An accept screen carrying the
 * redeem data is then added on top. The fragment registers itself with MainActivity while its view
 * exists and clears that registration when the view is destroyed.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.labo.kaji.fragmentanimations.MoveAnimation;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.Content;
import se.lanvaza.idrottsrabatten.datamodel.RedeemResponse;
import se.lanvaza.idrottsrabatten.datamodel.Store;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.PicassoHelper;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

/**
 * Must be hosted by MainActivity, because several methods cast requireActivity() to it without a
 * check.
 */
public class OfferSubDetailFragment extends Fragment {

    /**
     * Instruction text for txtText1. initViews puts its first 28 characters, "Visa upp telefonen i
     * kassan,", in the demi font, so that offset must change if this sentence does.
     */
    private String text = "Visa upp telefonen i kassan, tryck sedan på \u201dLös in erbjudandet\u201d-knappen nedan";

    public OfferSubDetailFragment() {
        // Required empty public constructor

    }

    /**
     * Set only from the arguments, while setContent and the redeem flow dereference content and
     * store without checks, so both must be passed. content is replaced after each successful
     * redeem so that it holds the updated count.
     */
    private Content content;
    private Actor actor;
    private Store store;

    private TextView txtTitle, txtDetail, txtInfo, txtAddress, txtCity, txtPhone, txtWebsite;
    private ImageView imgLogo;
    private Button btnCancel, btnProceed;

    /**
     * When false, the exit transition gets no custom animation (see onCreateAnimation).
     */
    private boolean showAnimation = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate( R.layout.fragment_offer_sub_detail, container, false );
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState );

        // Views are bound before the arguments are read and before setListeners, which needs the
        // two buttons to exist.
        initViews( view );

        if (getArguments() != null) {

            Bundle bundle = getArguments();

            content = (Content) bundle.getSerializable( "content" );
            actor = (Actor) bundle.getSerializable( "actor" );
            store = (Store) bundle.getSerializable( "store" );
        }

        setListeners();

        PicassoHelper picassoHelper = new PicassoHelper();

        // The viewed call is sent only when the actor has an icon, and it reads content, which
        // must be set by then. Its URL is Constants.OFFER_VIEW_API filled with the content id, the
        // actor GUID and the fixed "OfferDetail" label.
        if (actor != null && actor.getIcon() != null) {
            picassoHelper.setImageWithoutFit( requireActivity(), actor.getIcon(), imgLogo );
            ((MainActivity) requireActivity()).callOfferViewedApi( String.format( Constants.OFFER_VIEW_API, content.getContentId(), actor.getActorGuid(),"OfferDetail" ) );
        }

        ((MainActivity) requireActivity()).hideTabs();

        ((MainActivity) requireActivity()).setOfferSubDetailFragment( this );

        setContent();
    }


    private void setContent() {

        if (actor != null) {

            ((MainActivity) requireActivity()).setHeader( actor.getName() );
        }

        txtTitle.setText( content.getText() );

        // Shows the remaining redeem count; for example, 3 becomes "3 kvar". The redeem callback
        // rewrites the label the same way.
        txtInfo.setText( content.getMaxNoOfRedeems() + " kvar" );


        // Each optional field is shown only when it is non-null and non-empty; otherwise it is set
        // to GONE so it takes no space in the layout.
        if( content.getDescription() != null && !content.getDescription().equals( "" ) ) {
            txtDetail.setText( content.getDescription() );
        } else {
           txtDetail.setVisibility( View.GONE );
        }

        PicassoHelper picassoHelper = new PicassoHelper();

        if (actor != null && actor.getIcon() != null) {
            picassoHelper.setImageWithoutFit( requireActivity(), actor.getIcon(), imgLogo );
        }

        if( store.getAddress() != null && !store.getAddress().equals( "" ) ) {
            txtAddress.setText( store.getAddress() );
        } else {
            txtAddress.setVisibility( View.GONE );
        }

        if( store.getPhone() != null && !store.getPhone().equals( "" ) ) {
            txtPhone.setText( store.getPhone() );

            txtPhone.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // All hyphens are removed before dialing, so "08-123-45" becomes
                        // "0812345", while spaces are kept. ACTION_DIAL opens the dialer with the
                        // number filled in and does not place the call. Any exception, such as no
                        // app handling the intent, is ignored.
                        String phoneNumber = txtPhone.getText().toString().replaceAll( "-", "" );
                        Intent callIntent = new Intent( Intent.ACTION_DIAL, Uri.fromParts( "tel", phoneNumber, null ) );
                        startActivity( callIntent );
                    } catch (Exception ex) {

                    }
                }
            } );
        } else {
            txtPhone.setVisibility( View.GONE );
        }

        if( store.getCityName() != null && !store.getCityName().equals( "" ) ) {
            txtCity.setText( store.getCityName() );
        } else {
            txtCity.setVisibility( View.GONE );
        }

        if( store.getLinkUrl() != null && !store.getLinkUrl().equals( "" ) ) {
            // The URL is passed through HelperClass.urlFixer and then parsed as HTML. Android N
            // and later use the overload with a mode flag, and older versions use the one-argument
            // form.
            String linkUrl = HelperClass.urlFixer( store.getLinkUrl() );
            Spanned spanned;

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml( linkUrl, Html.FROM_HTML_MODE_LEGACY );
            } else {
                spanned = Html.fromHtml( linkUrl );
            }

            txtWebsite.setText( spanned );
            // LinkMovementMethod lets taps on the link spans in the parsed text open them.
            txtWebsite.setMovementMethod( LinkMovementMethod.getInstance() );
            txtWebsite.setAutoLinkMask( Linkify.WEB_URLS );
            txtWebsite.setLinksClickable( true );

            HelperClass.stripUnderlines( txtWebsite );
        } else {
            txtWebsite.setVisibility( View.GONE );
        }


    }

    private void setListeners() {

        // Cancel pops the back stack immediately, which returns to whatever this fragment was
        // added over.
        btnCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        } );

        btnProceed.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redeem is requested only for a logged-in user; for anyone else the click does
                // nothing.
                if( ((MainActivity)requireActivity()).isLoggedIn ) {
                    redeemOfferApi();
                }
            }
        } );

    }

    /**
     * Clears the activity's reference before the view is torn down, which pairs with
     * setOfferSubDetailFragment(this) in onViewCreated.
     */
    @Override
    public void onDestroyView() {

        ((MainActivity) requireActivity()).setOfferSubDetailFragment( null );

        super.onDestroyView();
    }

    private void initViews(View view) {

        txtTitle = view.findViewById( R.id.txtTitle );
        txtDetail = view.findViewById( R.id.txtDetail );
        txtInfo = view.findViewById( R.id.txtInfo );
        txtAddress = view.findViewById( R.id.txtAddress );
        txtCity = view.findViewById( R.id.txtCity );
        txtPhone = view.findViewById( R.id.txtPhone );
        txtWebsite = view.findViewById( R.id.txtWebsite );
        imgLogo = view.findViewById( R.id.imgLogo );

        btnCancel = view.findViewById( R.id.btnCancel );
        btnProceed = view.findViewById( R.id.btnProceed);
        TextView txtText1 = view.findViewById( R.id.txtText1 );

        // First sentence in the demi font, the rest in the book font
        Typeface demi = Typeface.createFromAsset( requireActivity().getAssets(), "font/demi.ttf" );
        Typeface book = Typeface.createFromAsset( requireActivity().getAssets(), "font/book.ttf" );
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder( text );
        // The spans cover 0–28 and 28–end and do not overlap. EXCLUSIVE_EXCLUSIVE keeps either
        // span from growing when text is inserted at its edges.
        spannableStringBuilder.setSpan( new CustomTypefaceSpan( "", demi ), 0, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        spannableStringBuilder.setSpan( new CustomTypefaceSpan( "", book ), 28, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        txtText1.setText( spannableStringBuilder );
    }

    private void redeemOfferApi() {

        API api = new API();

        // The request URL is Constants.REDEEM_OFFER filled with the content id and the fixed
        // action label "LOS_IN_ERBJUDANDET". It is final so the callback can log it.
        final String requestedUrl = String.format( Constants.REDEEM_OFFER, content.getContentId(), "LOS_IN_ERBJUDANDET" );

        api.getAllGetRequest( requestedUrl, Config.getToken(), requireActivity(), true, new CallBackListner() {
            @Override
            public void callBack(String response, boolean success) {

                // On success the body is parsed as a RedeemResponse. Any exception in this block
                // is caught and logged with the URL and response, and no accept screen is shown;
                // this includes a null status text or a missing offer detail fragment.
                if (success) {
                    try {

                        RedeemResponse redeemResponse = new Gson().fromJson( response, RedeemResponse.class );

                        // A status text containing "Success" anywhere counts as success; any other
                        // status is shown to the user as a toast.
                        if( redeemResponse.getStatusText().contains( "Success" ) ) {

                            //Update popular fragment offer count if we are on the popular fragment tab
                            if( ((MainActivity)requireActivity()).getCurrentTab() == 0 && ((MainActivity)requireActivity()).getPopularFragment() != null ) {

                                //Fetch popular offers here

                                ((MainActivity)requireActivity()).getPopularFragment().getOffers();

                                // The DataViewModel is scoped to the activity, so popular offers
                                // are requested on the instance other fragments share. The request
                                // is keyed by the current city GUID and BOOKLET_GUID.
                                ViewModelProvider viewModelProvider = new ViewModelProvider( requireActivity() );
                                DataViewModel dataViewModel = viewModelProvider.get( DataViewModel.class );

                                dataViewModel.getPopularOffers( ((MainActivity)requireActivity()).getCity().getCityGuid(), ((MainActivity)requireActivity()).BOOKLET_GUID );
                            }

                            //Update count
                            content = ((MainActivity)requireActivity()).getOfferDetailFragment().setContentCount( content );

                            txtInfo.setText( content.getMaxNoOfRedeems() + " kvar" );

                            //if content redeem count reached 0
                            if( content.getMaxNoOfRedeems() == 0 ) {
                                btnProceed.setEnabled( false );
                                btnProceed.setClickable( false );
                                //Appearance of no of redeems when it reaches 0
                                txtInfo.setTextColor( requireActivity().getResources().getColor( R.color.textHint ) );
                            }

                            Bundle bundle = new Bundle();

                            bundle.putSerializable( "content", content );
                            bundle.putSerializable( "actor", actor );
                            bundle.putSerializable( "store", store );

                            // The redeem response data goes to the accept screen under the key
                            // "date", alongside the same three objects this fragment received,
                            // with content now updated.
                            bundle.putString( "date", redeemResponse.getData() );


                            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
                            Fragment fragment = new OfferAcceptFragment();
                            fragment.setArguments( bundle );

                            // add rather than replace keeps this fragment underneath, so going
                            // back returns to it. commitAllowingStateLoss lets the commit go
                            // through even if the activity state was saved while the request was
                            // running.
                            ft.add(R.id.mainFrame, fragment, "OfferAcceptFragment" );
                            ft.addToBackStack( fragment.getClass().toString() );
                            ft.commitAllowingStateLoss();

                        } else {
                            Toast.makeText( requireActivity(), redeemResponse.getStatusText(), Toast.LENGTH_SHORT ).show();
                        }

                    } catch (Exception e) {
                        Logger.log( requestedUrl + " " + response + " " + e.toString() );
                    }
                } else if (isAdded()) {
                    Toast.makeText(requireActivity(), "Server down", Toast.LENGTH_SHORT).show();
                }

            }
        } );
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entering always slides with MoveAnimation.LEFT over 300 ms. Exiting slides RIGHT only
        // while showAnimation is true; otherwise the method returns null and supplies no animation
        // of its own.
        Animation anim = null;
        if (enter) {
            anim = MoveAnimation.create( MoveAnimation.LEFT, enter, 300 );
        } else if(showAnimation) {
            anim = MoveAnimation.create( MoveAnimation.RIGHT, enter, 300 );
        }
        return anim;
    }

    /**
     * Affects only the exit slide; the enter animation is unaffected by this flag.
     */
    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }
}
