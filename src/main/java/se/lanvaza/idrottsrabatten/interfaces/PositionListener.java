/*
 * A callback that hands over the index of a clicked item.
 */
package se.lanvaza.idrottsrabatten.interfaces;

public interface PositionListener {
    void onPositionClicked(int position);
}
