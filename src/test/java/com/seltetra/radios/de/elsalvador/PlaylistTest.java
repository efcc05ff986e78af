/*
 * Checks how a Playlist built by PlaylistExpander moves on under each shuffle and repeat mode, how
 * an M3U served by an in-process HttpServer expands into entries, and how AudioListAdapter shows
 * rows. Each playlist test builds its list through the helper, then calls next with an
 * AdvanceReason or previous and reads getCurrentIndex. The adapter test binds rows inside a
 * Robolectric activity and reads the row views.
 */
package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/** How a playlist moves on under each shuffle and repeat mode, and how a remote one expands. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size entries whose URIs end in 0.mp3 up to size-1.mp3; size 3 gives
     * 0.mp3, 1.mp3 and 2.mp3.
     */
    private static Playlist list(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8090/files/" + i + ".mp3";
        }
        // The modes go on the expander before expand and build, and the tests expect the built
        // playlist to follow them.
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander("p", "p");
        b.shuffleMode = shuffle;
        b.repeatMode = repeat;
        // The three empty arrays give no entry any of the per-entry values that the M3U test
        // passes.
        Playlist p = b.expand(files, new String[0], new String[0], new String[0]).build();
        // Index 0 is set explicitly so that every test starts on the first track.
        p.setCurrentIndex(0);
        return p;
    }

    @Test
    public void sequentialAdvance() {
        Playlist off = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(true, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(true, off.next(Playlist.AdvanceReason.COMPLETED));
        // Two completed advances from 0 reach index 2, the last of three.
        assertEquals(2, off.getCurrentIndex());
        // The end of the list stops a finished track, but the user may go round.
        assertEquals(false, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        // A manual advance from the last index wraps to 0 even with repeat OFF, and previous from
        // 0 wraps back to 2.
        assertEquals(true, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertEquals(true, off.previous());
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK replays index 0 when a track completes, while a manual advance still moves on
        // to 1.
        Playlist one = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        assertEquals(true, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertEquals(true, one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        // ALL_TRACKS wraps from the last index, 2, to 0 when a track completes.
        Playlist all = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertEquals(true, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound() {
        Playlist off = list(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // The set starts with 0 because the helper starts on index 0, so five advances must add
        // the other five indices.
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(0);
        for (int i = 1; i < 6; i++) {
            assertEquals(true, off.next(Playlist.AdvanceReason.COMPLETED));
            seen.add(off.getCurrentIndex());
        }
        assertEquals(6, seen.size());
        // After all six are played with repeat OFF, a completed advance returns false.
        assertEquals(false, off.next(Playlist.AdvanceReason.COMPLETED));

        Playlist all = list(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Twenty advances over six tracks cross more than three rounds, and the index must change
        // on every one, including where one round ends and the next begins.
        for (int i = 0; i < 20; i++) {
            int before = all.getCurrentIndex();
            assertEquals(true, all.next(Playlist.AdvanceReason.COMPLETED));
            assertEquals(false, before == all.getCurrentIndex());
        }
    }

    @Test
    public void shuffleSwitchedOnAfterSequentialPlayStillPlaysTheOthers() {
        Playlist p = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Two completed advances leave index 2, the end of the sequential order.
        p.next(Playlist.AdvanceReason.COMPLETED);
        p.next(Playlist.AdvanceReason.COMPLETED);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The test expects true here: reaching the end in sequential order does not finish the
        // round once shuffle is on.
        assertEquals(true, p.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void expandsAnM3uAndKeepsWhatItCannotFetchOut() throws Exception {
        // Port 0 lets the system choose a free port, and base reads that port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The first entry has an EXTINF title, the blank and "#" lines are expected to be
            // skipped, and the relative entry is resolved against the list's URL.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Morning\nhttp://localhost:8090/1/stream\n\n# note\nrelative/stream\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // There are three inputs: the served M3U, a path the server has no context for
            // (HttpServer answers 404), and a bare name. The one-element third array and the
            // two-element type array leave the later entries without those values.
            Playlist p = new Playlist.PlaylistExpander("p", "p").expand(
                    new String[] {base + "/list.m3u", base + "/missing.pls", "song.mp3"},
                    new String[] {"List", "Missing", "Song"}, new String[] {"d"}, new String[] {"PLAYLIST", "PLAYLIST"}).build();
            // 3 means the M3U's two entries plus the bare name, with the unfetchable list left
            // out.
            assertEquals(3, p.size());
            assertEquals("Morning", p.getItem(0).title);
            // relative/stream becomes base plus /relative/stream. Having no EXTINF, it takes the
            // title "List" given for its playlist and is typed as a live stream.
            assertEquals(base + "/relative/stream", p.getUri(1));
            assertEquals("List", p.getItem(1).title);
            assertEquals(AudioItem.Type.LIVE_STREAM, p.getItem(1).type);
            // The bare "song.mp3" is taken as an asset and typed FILE.
            assertEquals(true, p.getItem(2).isAsset());
            assertEquals(AudioItem.Type.FILE, p.getItem(2).type);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rowsShowTheTracksAndTheStateOfTheCurrentOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist p = list(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        p.getItem(1).title = "Second";
        // Row 1 becomes the current row, in the Paused state.
        p.setCurrentIndex(1);
        p.playbackState = AudioService.PlaybackState.Paused;
        AudioListAdapter adapter = new AudioListAdapter(activity, null, null, p, R.layout.audio_list_row_radio83064);
        FrameLayout parent = new FrameLayout(activity);
        AudioListAdapter.RowHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        AudioListAdapter.RowHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 1);
        assertEquals(2, adapter.getItemCount());
        // A track without a title shows its address.
        assertEquals("http://localhost:8090/files/0.mp3", ((TextView) first.itemView.findViewById(R.id.audio_list_row_title)).getText().toString());
        assertEquals("Second", ((TextView) second.itemView.findViewById(R.id.audio_list_row_title)).getText().toString());
        // The state view is hidden on the row that is not current and visible on the current row.
        assertEquals(View.INVISIBLE, first.itemView.findViewById(R.id.audio_list_row_state).getVisibility());
        assertEquals(View.VISIBLE, second.itemView.findViewById(R.id.audio_list_row_state).getVisibility());
    }
}
