/*
 * With a code already stored, toPlayer must pass through exactly MainActivity,
 * GallelinHomeActivity and the player, in that order, with no login form. The test then waits for
 * the catalog load to finish and checks that films, serials and shows each have entries, each tied
 * to a channel with a program code.
 */
package tv.gallelin.ott.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.activities.GallelinHomeActivity;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.models.CatalogData;
import tv.gallelin.ott.models.CatalogType;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void aStoredCodeGoesStraightToThePlayerWithTheCatalogBuilt() throws Exception {
        Host host = new Host();
        host.toPlayer();

        List<Class<?>> screens = new ArrayList<>();
        // started keeps the controllers in the order Host started them, so the list gives the
        // screens in order.
        host.started.forEach(controller -> screens.add(controller.get().getClass()));
        assertEquals(List.of(MainActivity.class, GallelinHomeActivity.class, MainExoPlayerActivity.class), screens);
        // isUpdateCatalog turns false when the catalog load ends; the checks below would read a
        // partial catalog before then.
        host.until(() -> !MainActivity.isUpdateCatalog, 10000);
        // the catalog comes from the catch-up channels' films, serials and shows
        for (CatalogType type : new CatalogType[]{CatalogType.Film, CatalogType.Serial, CatalogType.TvShow}) {
            List<CatalogData> entries = MainActivity.catalogData.get(type.code);
            // The failure message is the type's name, such as Film.
            assertFalse(type.name(), entries.isEmpty());
            entries.forEach(entry -> assertFalse(entry.getChannel().getCodProgram().isEmpty()));
        }
    }
}
