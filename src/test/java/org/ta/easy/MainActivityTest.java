/*
 * Launches the app while a directory server answers on the primary address. The test checks the
 * two lines shown and that two rows were cached. It then launches again with no server running and
 * expects the same lines, which now come only from the services table.
 */
package org.ta.easy;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.utils.base.ServicesTable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsAndCachesTheServicesThatALaunchWithoutServersShows() throws Exception {
        List<String> shown;
        try (AutoCloseable standIn = DirectoryServers.standIn(DirectoryServers.PRIMARY)) {
            shown = AppHost.launch();
        }
        assertEquals(List.of("Centre — svoek-centre.fleet.example:7070", "Airport — svoek-airport.fleet.example:7070"), shown);
        try (Cursor cached = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ServicesTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, cached.getCount());
        }

        // No server is running now, so this launch can only show what the first launch cached.
        assertEquals(shown, AppHost.launch());
    }
}
