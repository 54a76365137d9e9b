/*
 * Wraps the "Actors" array of a JSON answer. getActors returns null, not an empty list, when that
 * key is missing.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ActorResponse implements Serializable {

    @SerializedName("Actors")
    @Expose
    private List<Actor> actors = null;

    public List<Actor> getActors() {
        return actors;
    }

}
