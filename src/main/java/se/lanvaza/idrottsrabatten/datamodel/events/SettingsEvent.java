/*
 * Holds three public boolean flags, each false until a caller sets it.
 */
package se.lanvaza.idrottsrabatten.datamodel.events;

public class SettingsEvent {

    public boolean showLocation = false;
    public boolean showNotification = false;
    public boolean fromLocationFragment = false;
}
