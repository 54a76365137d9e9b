/*
 * Shows categories as rows with an image and a name, and reports row taps back to the owner as a
 * position through PositionListener. Images are loaded through one shared PicassoHelper. Each
 * holder starts with a placeholder drawable set once at creation.
 */
package se.lanvaza.idrottsrabatten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.datamodel.Category;
import se.lanvaza.idrottsrabatten.helper.PicassoHelper;
import se.lanvaza.idrottsrabatten.interfaces.PositionListener;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder>  {

    private final LayoutInflater inflater;
    private final List<Category> categories;
    private final Context context;
    private final PositionListener positionListener;

    /**
     * A single helper instance serves every bind.
     */
    private PicassoHelper picassoHelper = new PicassoHelper();

    public CategoryAdapter(Context context, List<Category> categories, PositionListener positionListener){
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.categories = categories;
        this.positionListener = positionListener;
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // With the view type equal to the position, each holder is created for one position, so
        // the placeholder set in its constructor is only replaced by that position's image.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.cat_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        Category current = categories.get(position);
        // Loads the image from getBild into imgCat through the helper, using the Context held
        // since construction.
        picassoHelper.setImageWithoutFit(context, categories.get(position).getBild(), holder.imgCat);
        holder.txtTitle.setText(current.getName());
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtTitle;
        TextView txtDetail;
        LinearLayout rowLayout;
        ImageView imgCat;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.txtTitle);
            rowLayout = itemView.findViewById(R.id.rowLayout);
            txtDetail = itemView.findViewById(R.id.txtDetail);
            imgCat = itemView.findViewById(R.id.imgCat);
            // The placeholder is set once, before any binding, so it shows until the helper puts
            // the category image in its place.
            imgCat.setImageResource(R.drawable.icon_coming);

            // Only the row layout is clickable here, and onClick checks its id again before
            // forwarding.
            rowLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.rowLayout){

                // The position goes to the listener unchecked, so it can be
                // RecyclerView.NO_POSITION (-1) if the row is no longer bound.
                positionListener.onPositionClicked(getBindingAdapterPosition());

            }

        }
    }

}
