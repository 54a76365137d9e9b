/*
 * Carries one selected City in a public mutable field, with no behaviour.
 */
package se.lanvaza.idrottsrabatten.datamodel.events;

import se.lanvaza.idrottsrabatten.datamodel.City;

public class CitySelectionEvent {

    public City city;
}
