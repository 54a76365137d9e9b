/*
 * Shows a list of areas by name and, when any part of a row is tapped, opens an offers screen for
 * that area on top of the main frame. The area list and the fragment manager come from the caller.
 * Each row's view holder handles its own clicks and finds the tapped area by its current binding
 * position.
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
import se.lanvaza.idrottsrabatten.datamodel.Area;
import se.lanvaza.idrottsrabatten.fragments.AreaOffersFragment;

public class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.MyViewHolder>  {

    private final LayoutInflater inflater;
    private final List<Area> areas;

    private final FragmentManager fragmentManager;

    public AreaAdapter(Context context, List<Area> areas, FragmentManager fragmentManager){
        inflater = LayoutInflater.from(context);
        this.areas = areas;
        this.fragmentManager = fragmentManager;
        // Stable ids are the positions themselves (see getItemId), so an id is tied to a slot in
        // the list, not to a particular area.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so a holder created for one
        // position is only reused at that same position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.offer_detail_row2, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        Area current = areas.get(position);

        holder.txtTitle.setText(current.getName());
    }

    @Override
    public int getItemCount() {
        return areas.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtTitle;
        TextView txtDetail;
        ImageView imgArrow;
        LinearLayout booklets_row;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.txtTitle);
            booklets_row = itemView.findViewById(R.id.booklets_row);
            txtDetail = itemView.findViewById(R.id.txtDetail);
            imgArrow = itemView.findViewById(R.id.imgArrow);

            // All four views share one listener, so a tap on the row, title, detail text or arrow
            // opens the same screen.
            booklets_row.setOnClickListener(this);
            txtDetail.setOnClickListener(this);
            txtTitle.setOnClickListener(this);
            imgArrow.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.txtTitle ||
                v.getId() == R.id.booklets_row ||
                v.getId() == R.id.txtDetail ||
                v.getId() == R.id.imgArrow) {

                Bundle bundle = new Bundle();
                // putSerializable needs Area to be Serializable. The offers fragment gets the area
                // under the key "area", taken from the row's position at tap time.
                bundle.putSerializable("area", areas.get(getBindingAdapterPosition()));

                FragmentTransaction fragmentTransaction;
                fragmentTransaction = fragmentManager.beginTransaction();
                Fragment areaOffersFragment = new AreaOffersFragment();
                areaOffersFragment.setArguments(bundle);

                // Using add rather than replace keeps the current fragment under the new one in
                // mainFrame, and addToBackStack lets Back pop the offers screen off again.
                // commitAllowingStateLoss lets the commit run even after the activity state is
                // saved, at the risk that the change is lost if that state is restored.
                fragmentTransaction.add(R.id.mainFrame, areaOffersFragment, "AreaOffersFragment");
                fragmentTransaction.addToBackStack(areaOffersFragment.getClass().toString());
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }
}
