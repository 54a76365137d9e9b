/*
 * Adapts a list of cities to a list widget, showing each city's name in a country_row layout and
 * reusing rows through a tagged view holder.
 */
package se.lanvaza.idrottsrabatten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.datamodel.City;

public class CitiesAdapter extends BaseAdapter {

    private LayoutInflater layoutinflater;
    private List<City> cities;

    public CitiesAdapter(Context context, List<City> cities) {
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cities = cities;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A recycled row carries its ViewHolder in its tag, so findViewById runs only when a row
        // is first inflated. Reused rows just have their text replaced.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.country_row, parent, false);
            holder.textInListView = convertView.findViewById(R.id.textView);
            holder.countryRow = convertView.findViewById(R.id.countryRow);
            convertView.setTag(holder);

        } else {
            holder = (CitiesAdapter.ViewHolder) convertView.getTag();
        }

        // The name is set on every call, for new and reused rows alike, so a recycled row never
        // keeps the previous city's text.
        holder.textInListView.setText(cities.get(position).getName());
        return convertView;
    }

    static class ViewHolder {
        TextView textInListView;
        LinearLayout countryRow;
    }

}
