/*
 * A MapView with the two constructors that inflation from a layout and plain code use. Each one
 * only passes its arguments on and adds no behaviour.
 */
package se.lanvaza.idrottsrabatten.helper;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/**
 * The MapView that OfferDetailFragment's layout holds.
 */
public class AppMapView extends MapView {

    public AppMapView(Context context) {
        super(context);
    }

    public AppMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
