/*
 * Checks that Robolectric runs the app's ApplicationController with its static database opened. It
 * then checks that a city list round-trips through DataSources and a token round-trips through
 * Config.
 */
package se.lanvaza.idrottsrabatten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import se.lanvaza.idrottsrabatten.application.ApplicationController;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.db.DataSources;

public class ApplicationTest extends AppTestCase {

    @Test
    public void applicationOpensItsDatabaseAndPreferences() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationController);
        assertNotNull(ApplicationController.database);

        String cities = "[{\"CityGuid\":\"c1\",\"Name\":\"Lund\"}]";
        // The cities are read back through a second DataSources instance, so they must be kept in
        // shared storage and not in the instance.
        new DataSources().saveCities(cities);
        assertEquals(cities, new DataSources().getCities());

        Config.saveToken("abc");
        assertEquals("abc", Config.getToken());
    }
}
