/*
 * Lists an offer's content lines. For a logged-in user, a redeemable line opens a detail fragment
 * that gets that content, the actor and the store. Login state is read from the hosting
 * MainActivity once, when the adapter is built, so the context must be a MainActivity, and a later
 * login or logout only shows once a new adapter is made. Binding and clicking use the same rule,
 * logged in and getMaxNoOfRedeems above zero, so a line looks tappable exactly when a tap acts on
 * it.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.Content;
import se.lanvaza.idrottsrabatten.datamodel.Store;
import se.lanvaza.idrottsrabatten.fragments.OfferSubDetailFragment;

public class OfferDetailAdapter extends RecyclerView.Adapter<OfferDetailAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    private List<Content> contentList;
    private Context context;

    private boolean isLoggedIn;
    private Actor actor;
    private Store store;
    private FragmentManager fragmentManager;

    public OfferDetailAdapter(Context context, List<Content> contentList, FragmentManager fragmentManager, Actor actor, Store store){
        inflater = LayoutInflater.from(context);
        this.contentList = contentList;
        this.context = context;
        this.actor = actor;
        this.store = store;
        this.fragmentManager = fragmentManager;
        // Read once here. Binding and clicks both use this copy rather than asking the activity
        // again.
        isLoggedIn = ((MainActivity) context).isLoggedIn;
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // A view type per position means a holder is only rebound at its own position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.offer_detail_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        Content current = contentList.get(position);
        holder.txtTitle.setText(current.getText());

        // Logged in with getMaxNoOfRedeems 2 gives dark text and a visible arrow. Logged out, or a
        // count of 0, gives hint-coloured text and no arrow. Both branches set both the colour and
        // the arrow visibility, so a row's look depends only on its own content and the login
        // flag.
        if (isLoggedIn && current.getMaxNoOfRedeems() > 0) {
            holder.txtTitle.setTextColor(context.getResources().getColor(R.color.darkGrey));
            holder.imgArrow.setVisibility(View.VISIBLE);
        } else {
            holder.txtTitle.setTextColor(context.getResources().getColor(R.color.textHint));
            holder.imgArrow.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtTitle;
        ImageView imgArrow;
        LinearLayout booklets_row;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.txtTitle);
            imgArrow = itemView.findViewById(R.id.imgArrow);
            booklets_row = itemView.findViewById(R.id.booklets_row);
            // Only the row and the title listen for taps. The arrow has no listener and works only
            // as a visual cue.
            booklets_row.setOnClickListener(this);
            txtTitle.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            int position = getBindingAdapterPosition();
            // A negative position means NO_POSITION: the holder is no longer bound, so there is no
            // content to open.
            if ( position < 0)
                return;

            if (isLoggedIn && (v.getId() == R.id.txtTitle || v.getId() == R.id.booklets_row)) {
                // Rechecks the same redeem rule used in binding, so taps on hint-coloured lines do
                // nothing.
                if (contentList.get(position).getMaxNoOfRedeems() > 0) {

                    // When the activity's getOfferSubDetailFragment returns non-null, the tap does
                    // nothing and no new fragment is added.
                    if (((MainActivity) context).getOfferSubDetailFragment() != null)
                        return;

                    Bundle bundle = new Bundle();
                    // The content is passed with the actor and the store under the keys the
                    // fragment reads.
                    bundle.putSerializable("content", contentList.get(position));
                    // putSerializable needs Actor and Store to be Serializable, like Content.
                    bundle.putSerializable("actor", actor);
                    bundle.putSerializable("store", store);

                    FragmentTransaction fragmentTransaction;
                    fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment offerSubDetailFragment = new OfferSubDetailFragment();
                    offerSubDetailFragment.setArguments(bundle);

                    // The fragment is added over mainFrame with a back-stack entry, so Back
                    // returns to this list. commitAllowingStateLoss lets the commit go through
                    // after the activity state is saved, at the risk of losing it on restore.
                    fragmentTransaction.add(R.id.mainFrame, offerSubDetailFragment, "OfferSubDetailFragment");
                    fragmentTransaction.addToBackStack(offerSubDetailFragment.getClass().toString());
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }
    }
}
