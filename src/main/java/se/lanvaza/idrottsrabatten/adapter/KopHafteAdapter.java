/*
 * Shows booklets in a list widget, one row per booklet, each with its name and a localised expiry
 * line.
 */
package se.lanvaza.idrottsrabatten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.helper.HelperClass;

public class KopHafteAdapter extends ArrayAdapter<Booklet> {

    private List<Booklet> booklets;

    private final Context context;
    private LayoutInflater layoutinflater;

    public KopHafteAdapter(Context context, ArrayList<Booklet> booklets) {
        // Resource 0 is passed because getView is overridden and inflates its own layout. The same
        // list is kept here for lookups by position.
        super(context, 0, booklets);
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.booklets = booklets;
    }

    static class ViewHolder {
        TextView txtBooklet;
        TextView txtExpiry;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // A row is inflated only when none is offered for reuse. The text views are looked up
        // again on each call, and both texts are always rewritten, so a reused row shows the new
        // booklet.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.kop_hafte_row, parent, false);
        }


        // Get item
        Booklet booklet = booklets.get(position);

        TextView txtBooklet= row.findViewById(R.id.txtBooklet);
        txtBooklet.setText(booklet.getName());

        TextView txtExpiry= row.findViewById(R.id.txtExpiry);
        // Uses the same "valid through" prefix and UTC-to-local date conversion as the other
        // booklet lists.
        String expiryText = "Giltig t.o.m. ";
        expiryText += HelperClass.convertUTCtoLocalDate(booklet.getExpirationDateTime());
        txtExpiry.setText(expiryText);

        return row;
    }
}
