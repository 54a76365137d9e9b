/*
 * Shows a list of actors as rows with a name and an icon, and reports a tapped row's adapter
 * position to a PositionListener. The adapter holds the caller's list and context; each view
 * holder reads that context as a BaseActivity to size its row height from the screen width.
 * onBindViewHolder fills rows by position, and clicks go from the holder back through the listener
 * the constructor received.
 */
package se.lanvaza.idrottsrabatten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.BaseActivity;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.PicassoHelper;
import se.lanvaza.idrottsrabatten.interfaces.PositionListener;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.MyViewHolder> {

    /**
     * One helper per adapter, used for every icon load in onBindViewHolder.
     */
    private final PicassoHelper picassoHelper = new PicassoHelper();
    private final LayoutInflater inflater;
    private final List<Actor> listItems;
    private final Context context;
    private final PositionListener positionListener;

    public OffersAdapter(Context context, List<Actor> listItems, PositionListener positionListener){
        inflater = (LayoutInflater.from(context));
        this.listItems = listItems;
        this.context = context;
        this.positionListener = positionListener;
        setHasStableIds(true);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.offers_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OffersAdapter.MyViewHolder holder, final int position) {

        final Actor actor = listItems.get(position);

        holder.textView.setText(actor.getName());
        picassoHelper.setImageWithoutFit(context, actor.getIcon(), holder.imageView);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Stable ids are just the position, so an id follows the slot, not the Actor stored there.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position makes every row its own view type, so a holder is only reused for the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView;
        ImageView imageView;
        LinearLayout offersRow;

        public MyViewHolder(View view){
            super(view);
            textView = view.findViewById(R.id.textView);
            imageView = view.findViewById(R.id.imageView);

            offersRow = view.findViewById(R.id.offersRow);
            offersRow.setOnClickListener(this);

            // Half the screen width minus 15dp margins on each side, scaled by the activity's ratio
            float screenWidth = ((BaseActivity)context).getScreenWidth();
            float ratio = ((BaseActivity)context).getRatio();
            // Example: if the screen width is 1080 px, dipToPixels gives 45 and the ratio is 1.0,
            // then (1080 - 90) / 2 / 1.0 = 495. The casts above need the context to be a
            // BaseActivity, or the constructor throws ClassCastException.
            float width = ((screenWidth - HelperClass.dipToPixels(context, 15f) * 2f) / 2f) / ratio;

            ViewGroup.LayoutParams params = offersRow.getLayoutParams();
            // The int cast drops the fraction, and only the height changes; the width stays as the
            // layout sets it.
            params.height = ((int) width);
            offersRow.setLayoutParams(params);
        }

        @Override
        public void onClick(View v) {
            int position = getBindingAdapterPosition();
            // A negative position means the holder is not bound to an item at the moment of the
            // tap, so it is ignored.
            if (position < 0) return;
            if (v.getId() == R.id.offersRow){
                positionListener.onPositionClicked(position);
            }
        }
    }
}
