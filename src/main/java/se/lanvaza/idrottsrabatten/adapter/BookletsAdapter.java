/*
 * Lists booklets with their name and a localised expiry line, and lets the user pick one by
 * tapping its row. Picking saves the booklet's GUID through Config, stores it on the hosting
 * MainActivity and then switches that activity to its first tab. The context passed in must
 * therefore be a MainActivity.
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
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;

public class BookletsAdapter extends RecyclerView.Adapter<BookletsAdapter.MyViewHolder> {


    private final LayoutInflater inflater;
    private final List<Booklet> booklets;

    private final Context context;

    public BookletsAdapter(Context context, List<Booklet> booklets){
        inflater = LayoutInflater.from(context);
        this.booklets = booklets;
        this.context = context;
        // Ids and view types both equal the position, so each row gets its own holder type and a
        // stable id tied to its slot.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.booklets_row2, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        Booklet current = booklets.get(position);
        holder.txtTitle.setText(current.getName());

        String expiryText = "Giltig t.o.m. ";
        // The Swedish prefix means "valid through". HelperClass turns the booklet's UTC expiration
        // time into a local date string to follow it.
        expiryText += HelperClass.convertUTCtoLocalDate(current.getExpirationDateTime());

        holder.txtInfo.setText(expiryText);
    }

    @Override
    public int getItemCount() {

        return booklets.size();
    }



    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView txtTitle;
        private final TextView txtInfo;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtInfo = itemView.findViewById(R.id.txtInfo);
            LinearLayout booklets_row = itemView.findViewById(R.id.booklets_row);
            ImageView image = itemView.findViewById(R.id.image);

            // The image also gets this listener, but onClick only acts on the row's id, so a tap
            // taken by the image itself selects nothing.
            image.setOnClickListener(this);
            booklets_row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.booklets_row){

                int position = getBindingAdapterPosition();
                // NO_POSITION means the holder is no longer bound to an item, for example during a
                // removal, so there is no booklet to pick.
                if ( position == RecyclerView.NO_POSITION)
                    return;

                // Select booklet
                Booklet booklet = booklets.get(position);
                String bookletGuid = booklet.getBookletGuid();

                // The GUID is saved and set on the activity's BOOKLET_GUID before
                // setFirstTabAndCallPopular is called, so it is in place when that call runs.
                Config.saveBooklet(bookletGuid);


                ((MainActivity)context).BOOKLET_GUID = bookletGuid;
                ((MainActivity)context).setFirstTabAndCallPopular();
            }
        }
    }
}
