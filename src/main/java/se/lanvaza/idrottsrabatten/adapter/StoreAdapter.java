/*
 * Lists stores by address, and on a tap opens an OfferDetailFragment in mainFrame for the chosen
 * store. The click path goes through MainActivity: with no city chosen it opens the city picker,
 * and while MainActivity reports a detail fragment it does nothing. The adapter-wide content and
 * actor, each optional, decide what the fragment's arguments carry. With content present, that
 * single content is sent; without it, the store's own contents list is sent. The actor is the
 * given one or the store's first actor.
 */
package se.lanvaza.idrottsrabatten.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.Content;
import se.lanvaza.idrottsrabatten.datamodel.Store;
import se.lanvaza.idrottsrabatten.fragments.OfferDetailFragment;

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.MyViewHolder> {

    private final LayoutInflater inflater;
    private final List<Store> stores;
    private final Context context;
    private final FragmentManager fragmentManager;
    /**
     * Null selects the branch that sends the store's own contents list instead of one content.
     */
    private final Content content;
    /**
     * Null makes each click fall back to the tapped store's first actor, if it has one.
     */
    private final Actor actor;

    public StoreAdapter(Context context, List<Store> stores, FragmentManager fragmentManager, Content content, Actor actor){
        inflater = (LayoutInflater.from(context));
        this.stores = stores;
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.content = content;
        this.actor = actor;
        setHasStableIds(true);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.offer_detail_row2, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StoreAdapter.MyViewHolder holder, final int position) {

        final Store store = stores.get(position);
        holder.txtTitle.setText(store.getAddress());
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }

    /**
     * Ids are positions, which matches stable ids only while the store list keeps its order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives every row a distinct view type, so no holder moves between
     * positions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        TextView txtTitle;
        LinearLayout booklets_row;
        TextView txtDetail;
        ImageView imgArrow;

        public MyViewHolder(View view){
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
            booklets_row = view.findViewById(R.id.booklets_row);
            txtDetail = view.findViewById(R.id.txtDetail);
            imgArrow = view.findViewById(R.id.imgArrow);

            booklets_row.setOnClickListener(this);
            txtDetail.setOnClickListener(this);
            txtTitle.setOnClickListener(this);
            imgArrow.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // All four registered views lead to the same navigation, so a tap anywhere on the row
            // behaves the same.
            if ( v.getId() == R.id.txtTitle ||
                    v.getId() == R.id.booklets_row ||
                    v.getId() == R.id.txtDetail ||
                    v.getId() == R.id.imgArrow){

                int position = getBindingAdapterPosition();
                // A negative position means no bound item, and stores.get would throw on it.
                if (position < 0) return;

                // The casts need the context to be a MainActivity; any other context throws
                // ClassCastException here.
                if (((MainActivity)context).getCity() == null){
                    ((MainActivity)context).openCityFragment();
                }else{
                    // Keeps a second detail fragment from being stacked while one is reported as
                    // open, for example after a quick double tap.
                    if (((MainActivity)context).getOfferDetailFragment() !=null) return;

                    // Example: an adapter built with a content sends "store", "content", "actor"
                    // and "content_store"; one built without it sends "store", "actor", "contents"
                    // and "content_store".
                    if (content != null){
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("store", stores.get(position));
                        bundle.putSerializable("content", content);

                        if (actor != null){
                            bundle.putSerializable("actor", actor);
                        }else{
                            // If the store has no actors, the "actor" key is left out of the
                            // bundle altogether.
                            if (stores.get(position).getActors() != null && stores.get(position).getActors().size() > 0){
                                bundle.putSerializable("actor", stores.get(position).getActors().get(0));
                            }
                        }

                        // The same Store object also goes in under "store", so the fragment can
                        // read it under either key.
                        bundle.putSerializable("content_store", stores.get(position));

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        OfferDetailFragment fragment = new OfferDetailFragment();
                        fragment.setArguments(bundle);
                        // add leaves the screen below in mainFrame and stacks the detail fragment
                        // over it.
                        transaction.add(R.id.mainFrame, fragment,"OfferDetailFragment");
                        transaction.addToBackStack(fragment.getClass().toString());
                        // commitAllowingStateLoss avoids an exception after the state is saved, at
                        // the cost of possibly losing the transaction.
                        transaction.commitAllowingStateLoss();

                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("store", stores.get(position));

                        if (actor != null){
                            bundle.putSerializable("actor", actor);
                        }else{
                            if (stores.get(position).getActors() != null && stores.get(position).getActors().size() > 0){
                                bundle.putSerializable("actor", stores.get(position).getActors().get(0));
                            }
                        }

                        // The cast lets a null list through, but it throws ClassCastException if
                        // the returned list type is not Serializable.
                        bundle.putSerializable("contents", (Serializable) stores.get(position).getContents());

                        bundle.putSerializable("content_store", stores.get(position));

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        OfferDetailFragment fragment = new OfferDetailFragment();
                        fragment.setArguments(bundle);
                        transaction.add(R.id.mainFrame, fragment,"OfferDetailFragment");
                        transaction.addToBackStack(fragment.getClass().toString());
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        }
    }
}
