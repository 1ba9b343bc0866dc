/*
 * Exercises the genre filter. openGenres reopens the menu with BACK, clicks the genre button and
 * returns the genres ListView, whose first row is the "all" entry. Picking row 3 cuts the channel
 * list from 6 to 2 and shows that genre's name; picking the same row again restores all 6. The
 * backend is then restarted on channel data with the genre column blanked, and the genre list
 * opens with no rows.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class GenreFragmentTest {

    @Test
    public void aGenreKeepsOnlyItsChannelsAndChoosingItAgainShowsAll() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();

        ListView genres = openGenres(player);
        // "all" first, checked while no genre is chosen
        assertEquals("✓\nВсички\nОбщи\nНовини\nФилми\nСпорт\n", Host.texts(genres));
        // Child 3 counts from the "all" row, so it is the third genre.
        genres.getChildAt(3).performClick();
        host.pass(500);
        assertEquals("Филми", text(player, R.id.genreText));
        assertEquals("Кино Плюс", text(player, R.id.textView_channel_on_change));
        ListView channels = player.findViewById(R.id.tv_list);
        assertEquals(2, channels.getAdapter().getCount());

        Host.press(player, KeyEvent.KEYCODE_BACK);
        // The same row again turns the filter off: the label returns to the "all" entry and the
        // count to 6.
        openGenres(player).getChildAt(3).performClick();
        host.pass(500);
        assertEquals("Всички", text(player, R.id.genreText));
        assertEquals(6, channels.getAdapter().getCount());

        // channels of no genre: the guide lists no categories, and the genre list opens empty
        File data = Host.stubData("genreless-data");
        // On every line the (?m) pattern keeps the first two tab-ended fields, a number and then
        // any text, and empties the third. For example "7\tA\tB\tC" becomes "7\tA\t\tC".
        Files.writeString(data.toPath().resolve("channels.tsv"),
                Files.readString(Path.of("stubs/channels.tsv")).replaceAll("(?m)^(\\d+\t[^\t]*\t)[^\t]*", "$1"));
        // The app is switched off and the backend restarted on the new data before a fresh
        // toPlayer, so the channels are loaded anew.
        host.switchOff();
        Host.stopBackend();
        Host.startBackend(data);
        player = host.toPlayer();
        assertEquals("", Host.texts(openGenres(player)));
    }

    private static ListView openGenres(MainExoPlayerActivity player) {
        Host.press(player, KeyEvent.KEYCODE_BACK);
        player.findViewById(R.id.framelayout_tv_content1).findViewById(R.id.button_genre).performClick();
        Host.idle();
        return player.findViewById(R.id.genres);
    }

    private static String text(MainExoPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }
}
