/*
 * Lists the customer's booklet entries with a name, a count followed by the Swedish singular or
 * plural noun, and an expiry line. Each entry's getBooklets object, which may be null, supplies
 * the count, expiry and GUID, and both binding and clicking check it. Tapping a row passes the
 * entry's city, name and booklet GUID to the hosting MainActivity and then switches that activity
 * to its first tab. The context must therefore be a MainActivity.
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
import se.lanvaza.idrottsrabatten.datamodel.MyCustomerBooklets;
import se.lanvaza.idrottsrabatten.helper.HelperClass;

public class MyBookletsAdapter extends RecyclerView.Adapter<MyBookletsAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    private List<MyCustomerBooklets> booklets;
    private Context context;

    public MyBookletsAdapter(Context context, List<MyCustomerBooklets> booklets){
        inflater = LayoutInflater.from(context);
        this.booklets = booklets;
        this.context = context;
        // Stable ids are the positions, tied to a slot rather than to an entry.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only rebound at its own position. A
        // row whose getBooklets is null therefore never shows texts left over from another entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.booklets_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        MyCustomerBooklets current = booklets.get(position);
        holder.txtTitle.setText(current.getName());

        // A count of 0 or 1 uses the singular "häfte" and anything above 1 the plural "häften": 1
        // gives "1 häfte" and 3 gives "3 häften". A negative count leaves txtDetail as inflated.
        if (current.getBooklets() != null && current.getBooklets().getCount() >= 0) {
            if (current.getBooklets().getCount() <= 1)
                holder.txtDetail.setText(current.getBooklets().getCount() + " h\u00e4fte");
            else if (current.getBooklets().getCount() > 1)
                holder.txtDetail.setText(current.getBooklets().getCount() + " h\u00e4ften");
        }

        // The expiry line is only set when the entry has booklets. Otherwise txtInfo keeps its
        // layout text.
        if (current.getBooklets() != null) {
            String expiryText = "Giltig t.o.m. ";
            expiryText += HelperClass.convertUTCtoLocalDate(current.getBooklets().getExpirationDateTime());

            holder.txtInfo.setText(expiryText);
        }
    }

    @Override
    public int getItemCount() {
        return booklets.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtTitle;
        TextView txtDetail;

        TextView txtInfo;

        LinearLayout booklets_row;

        ImageView image;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtDetail = itemView.findViewById(R.id.txtDetail);
            txtInfo = itemView.findViewById(R.id.txtInfo);
            booklets_row = itemView.findViewById(R.id.booklets_row);
            image = itemView.findViewById(R.id.image);


            // Both views share the listener, but onClick only acts for the row's id.
            image.setOnClickListener(this);
            booklets_row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.booklets_row){

                int position = getBindingAdapterPosition();

                // A negative position, such as RecyclerView.NO_POSITION (-1), means the holder is
                // not bound to an entry.
                if ( position < 0)
                    return;

                // Select booklet
                MyCustomerBooklets myCustomerBooklet = booklets.get(position);
                // An entry without booklets, which binding shows as inflated, has no GUID to
                // switch to, so the tap is ignored. The context must be a MainActivity.
                if (myCustomerBooklet.getBooklets() == null)
                    return;
                String bookletGuid = myCustomerBooklet.getBooklets().getBookletGuid();
                String bookletName = myCustomerBooklet.getName();

                ((MainActivity)context).setCityFromBooklets(myCustomerBooklet.getCityGuid(), bookletName, bookletGuid);

                ((MainActivity)context).setFirstTabAndCallPopular();
            }
        }
    }
}
