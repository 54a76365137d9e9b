/*
 * Lists purchases as rows showing the city name, booklet name and a fixed label. Tapping a row
 * pushes a MyDetailSubDetailFragment onto frame_root through the FragmentManager given to the
 * constructor. The tapped Purchase is passed under the key "purchase". The adapter keeps the
 * caller's list, so the positions that clicks resolve to index that same list.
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

import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.datamodel.Purchase;
import se.lanvaza.idrottsrabatten.fragments.MyDetailSubDetailFragment;

public class PurchasedOffersAdapter extends RecyclerView.Adapter<PurchasedOffersAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    private List<Purchase> purchases;
    private FragmentManager fragmentManager;

    public PurchasedOffersAdapter(Context context, List<Purchase> purchases, FragmentManager fragmentManager){
        inflater = (LayoutInflater.from(context));
        this.purchases = purchases;
        this.fragmentManager = fragmentManager;
        setHasStableIds(true);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.booklets_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PurchasedOffersAdapter.MyViewHolder holder, final int position) {
        final Purchase purchase = purchases.get(position);

        holder.txtTitle.setText(purchase.getCityName());
        holder.txtDetail.setText(purchase.getBookletName());
        // The same literal label goes on every row; it does not depend on the purchase.
        holder.txtInfo.setText("Se kvitto");
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }

    /**
     * Ids equal positions, so they stay stable only while the list is not reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position gets its own view type, so holders are never shared between positions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtTitle;
        TextView txtDetail;
        TextView txtInfo;
        LinearLayout booklets_row;
        ImageView image;

        public MyViewHolder(View view){
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtDetail = view.findViewById(R.id.txtDetail);
            txtInfo = view.findViewById(R.id.txtInfo);
            booklets_row = view.findViewById(R.id.booklets_row);
            image = view.findViewById(R.id.image);

            image.setOnClickListener(this);
            booklets_row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.booklets_row) {
                int position = getBindingAdapterPosition();
                // A negative position means the holder is detached from the data, and indexing the
                // list with it would throw.
                if (position < 0) return;

                Bundle bundle = new Bundle();
                // putSerializable needs Purchase to be Serializable; the fragment reads it back
                // under this key.
                bundle.putSerializable("purchase", purchases.get(position));

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The four animations are enter, exit, pop-enter and pop-exit, so the same pair
                // plays when pushing and when popping.
                transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                MyDetailSubDetailFragment fragment = new MyDetailSubDetailFragment();
                fragment.setArguments(bundle);
                // add rather than replace keeps the fragment already in frame_root under the new
                // one.
                transaction.add(R.id.frame_root, fragment,"MyDetailSubDetailFragment");
                // The back-stack entry is named after the class string, so Back removes the detail
                // fragment again.
                transaction.addToBackStack(fragment.getClass().toString());
                // Allows a commit after the activity has saved its state, instead of throwing
                // IllegalStateException; the transaction may then be lost if the activity is
                // recreated.
                transaction.commitAllowingStateLoss();
            }
        }
    }
}
