/*
 * Builds small playlists straight through the playlist builder, with no screen, and checks the
 * rules the podcast screens lean on. One test saves a playlist to a file and reads it back through
 * the loader. The others check that feeds are left out under manual expansion, how the current
 * index moves under each repeat mode, that one item survives a parcel, and how date strings parse
 * and times format. Each test makes its own playlist, so no playlist is shared between tests.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The rules under the playlist jobs: the saved file, track order, dates and times. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each type gets the name track<i> as its address, title and description alike, so a track can
     * be found by its index; the second type, for example, becomes track1.
     */
    private Playlist build(String... types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = "Podcast28569/podcast_playlist_709841_245803_28569";
        builder.itemClassName = "com.mivorio.dev245803.app709841.Podcast28569_Episode";
        // With manual expansion, a feed-typed track is dropped when the list is built, as the
        // second test shows.
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) names[i] = "track" + i;
        return builder.addTracks(names, names, names, types).build();
    }

    @Test
    public void aSavedPlaylistReadsBackWhole() throws Exception {
        Playlist list = build("asset", "live", "file", "remote");
        // Only the live item gets a date, duration and artist, so the read-back checks show that
        // these fields are stored for each item.
        list.getItem(1).date = "Mon, 02 Dec 2024 08:00:00 +0000";
        list.getItem(1).duration = 61;
        list.getItem(1).artist = "Someone";
        list.setCurrentIndex(2);
        // The saver wraps the list in memory; a fresh loader then reads the same file name, so the
        // second playlist can only come from the file.
        new Playlist.PlaylistLoader(list).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist read = loader.toPlaylist(app);
        assertTrue(read.matches(list));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(list.ownerClassName, read.ownerClassName);
        AudioItem live = read.getItem(1);
        assertTrue(live.isLiveStream() && live.isRemote() && !live.isAsset());
        assertEquals("Mon, 02 Dec 2024 08:00:00 +0000", live.date);
        assertEquals(61, live.duration);
        assertEquals("Someone", live.artist);
        assertTrue(read.getItem(2).isLocalFile());
        // The loader's time must fall within a minute of now, so it comes from this save and not
        // from an older file.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.lastModified) < 60000);
    }

    @Test
    public void aBuilderWithManualExpansionLeavesFeedsOut() {
        Playlist list = build("feed", "asset");
        // Of the two tracks only the asset stays, so it moves to index 0 while keeping its name
        // track1.
        assertEquals(1, list.size());
        assertEquals("track1", list.getUri(0));
        // This holds for the bundled resource arrays of Podcast28569, even though this builder
        // chose manual expansion.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast28569_track_types, R.array.Podcast28569_track_files));
    }

    @Test
    public void tracksAdvanceByTheRepeatMode() {
        Playlist list = build("asset", "asset", "asset");
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        // With repeat off, advancing automatically past the last of three tracks gives -1 rather
        // than wrapping.
        assertEquals(-1, list.getCurrentIndex());

        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        // All-tracks repeat wraps from the last index, 2, to 0.
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        // One-track repeat keeps an automatic advance on index 0, but a manual advance still moves
        // to 1.
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        list.setCurrentIndex(0);
        // Repeat is still one-track here, and going back from index 0 wraps to the last index, 2.
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void anItemCrossesAParcelWhole() {
        AudioItem item = build("remote").getItem(0);
        item.date = "2024-12-02";
        item.duration = 5;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of the data, so it is set back to 0
        // before the creator reads.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item) && copy.isRemote() && !copy.isLiveStream());
        assertEquals("2024-12-02", copy.date);
        assertEquals(5, copy.duration);
        // A copied item must not count as the same as the empty item.
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }

    @Test
    public void datesAndTimesReadAndShow() {
        // The three formats below name one instant, so each must give the same milliseconds; text
        // that fits no format gives null.
        assertEquals(1733126400000L, DateParser.parse("Mon, 02 Dec 2024 08:00:00 +0000").getTime());
        assertEquals(1733126400000L, DateParser.parse("2 Dec 2024 08:00:00 GMT").getTime());
        Date iso = DateParser.parse("2024-12-02T08:00:00Z");
        assertEquals(1733126400000L, iso.getTime());
        assertNull(DateParser.parse("last Monday"));

        // 65999 ms is 65 whole seconds once the fraction is dropped, which is one minute and five
        // seconds.
        assertEquals("1:05", TimeFormatter.formatTime(65999));
        // formatDuration takes seconds: 3723 is one hour, two minutes and three seconds, and the
        // hours add a third field.
        assertEquals("1:02:03", TimeFormatter.formatDuration(3723));
        assertEquals(2, TimeFormatter.toProgressUnits(2048));
    }
}
