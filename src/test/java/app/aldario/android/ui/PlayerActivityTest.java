/*
 * Plays catalog items in PlayerActivity under Robolectric after Screens.signedInAsAna() returns a
 * signed-in app. The controls are found by their Spanish content descriptions and checked through
 * the time label, media keys, episode stepping, track dialogs, orientation and picture-in-picture.
 * open builds the intent from an item, stream URLs, titles and a start index, and keeps the
 * controller so a test can pause, stop or destroy the activity. play then waits for a 40-second
 * total and running playback. The retry test sets and clears the static StandIns.refuseStreams
 * flag.
 */
package app.aldario.android.ui;

import static app.aldario.android.ui.Screens.described;
import static app.aldario.android.ui.Screens.root;
import static app.aldario.android.ui.Screens.settle;
import static app.aldario.android.ui.Screens.shows;
import static app.aldario.android.ui.Screens.spanish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.domain.CatalogItem;
import app.aldario.android.session.ResumeStore;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String MOVIE = "http://tv.northwind.example/movie/demo/demo123/2001.mp4";
    /**
     * Three episode streams in order, matching the titles Uno, Dos and Tres that open passes.
     */
    private static final List<String> EPISODES = Stream.of("40011", "40012", "40021")
            .map(id -> "http://tv.northwind.example/series/demo/demo123/" + id + ".mp4").toList();
    private YdtApplication app;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;

    @Before
    public void signIn() throws Exception {
        StandIns.start();
        app = Screens.signedInAsAna();
    }

    private void open(CatalogItem item, List<String> streams, int index) {
        // index picks the starting stream. The three titles are passed even with the single movie
        // stream.
        controller = Screens.open(PlayerActivity.class, PlayerActivity.intent(app, item,
                streams.stream().map(URI::create).toList(), List.of("Uno", "Dos", "Tres"), index, 0));
        player = controller.get();
    }

    private void play(CatalogItem item, List<String> streams, int index) {
        open(item, streams, index);
        // Playing means the label shows the 40-second total and the pause control is present.
        settle(() -> shows(root(player), "/  00:40") && playing());
    }

    /**
     * The pause control's description becomes resume while paused, so its presence means playback
     * is running.
     */
    private boolean playing() { return described(root(player), spanish(R.string.pause_playback)) != null; }

    private void press(int description) { Screens.click(described(root(player), spanish(description))); }

    private CatalogItem movie() { return app.catalogStore().snapshot().movies().get(0); }

    private CatalogItem series() { return app.catalogStore().snapshot().series().get(0); }

    /** The position the time label shows, in seconds. */
    private int shownSeconds() {
        String label = Screens.text(root(player), "/  00:40").getText().toString();
        // The label starts with the position as mm:ss before the total. For example, "01:05" gives
        // 1*60+5 = 65 seconds. Only two-digit minutes are read.
        return Integer.parseInt(label.substring(0, 2)) * 60 + Integer.parseInt(label.substring(3, 5));
    }

    @Test
    public void theStreamPlaysPausesResumesAndSeeks() {
        play(movie(), List.of(MOVIE), 0);
        press(R.string.pause_playback);
        assertFalse(playing());
        // Playback ran for an unknown time before the pause, so only a lower bound holds for the
        // first skip; later skips are checked against it in 10-second steps.
        press(R.string.forward_ten);
        int sought = shownSeconds();
        assertTrue(sought >= 10);
        press(R.string.forward_ten);
        assertEquals(sought + 10, shownSeconds());
        press(R.string.rewind_ten);
        assertEquals(sought, shownSeconds());
        SeekBar timeline = Screens.find(root(player), SeekBar.class, view -> true);
        // D-pad right on the timeline moves forward 10 seconds, the same as the forward button.
        timeline.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(sought + 10, shownSeconds());
        press(R.string.resume_playback);
        assertTrue(playing());
    }

    @Test
    public void mediaKeysPauseAndSeek() {
        play(movie(), List.of(MOVIE), 0);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(playing());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        int sought = shownSeconds();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(sought + 10, shownSeconds());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals(sought, shownSeconds());
    }

    @Test
    public void episodesStepForwardAndBack() {
        // Starting at index 1 shows "Dos". After one step forward, "Tres" is last and the next
        // control is disabled. Two steps back reach "Uno".
        play(series(), EPISODES, 1);
        assertTrue(shows(root(player), "Dos"));
        press(R.string.next_episode);
        settle(() -> shows(root(player), "Tres"));
        assertFalse(described(root(player), spanish(R.string.next_episode)).isEnabled());
        press(R.string.previous_episode);
        press(R.string.previous_episode);
        settle(() -> shows(root(player), "Uno"));
    }

    @Test
    public void theTrackDialogsOpen() {
        play(movie(), List.of(MOVIE), 0);
        // Each track button opens a dialog that shows the button's own label. Dismissing it leaves
        // the next getLatestDialog check to the new dialog.
        for (int track : new int[]{R.string.quality, R.string.audio, R.string.subtitles}) {
            press(track);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(shows(dialog.getWindow().getDecorView(), spanish(track)));
            dialog.dismiss();
        }
    }

    @Test
    public void pictureInPictureAndFullScreen() {
        play(movie(), List.of(MOVIE), 0);
        press(R.string.full_screen);
        // Full screen toggles between sensor landscape and an unspecified orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        press(R.string.full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, player.getRequestedOrientation());
        press(R.string.picture_in_picture);
        assertTrue(player.isInPictureInPictureMode());
    }

    /** Opens the second of three episodes while the panel refuses its streams. */
    private void openRefused() {
        // Static flag read across the app; the test clears it again before it ends.
        StandIns.refuseStreams = true;
        open(series(), EPISODES, 1);
    }

    @Test
    public void aRefusedStreamIsRetried() {
        openRefused();
        // The player's own loader retries a refused request a few times, with waits, first.
        Screens.await(() -> shows(root(player), spanish(R.string.retrying, 1, 4)));
        StandIns.refuseStreams = false;
        // Streams are allowed again, and 2.1 seconds of clock pass so the pending retry runs.
        Screens.pass(Duration.ofMillis(2100));
        Screens.await(this::playing);
        assertFalse(shows(root(player), spanish(R.string.retrying, 1, 4)));
        // The retry keeps the other episodes, with this one still second.
        assertTrue(described(root(player), spanish(R.string.previous_episode)).isEnabled()
                && described(root(player), spanish(R.string.next_episode)).isEnabled());

        // Refused for good: after four tries the status gives up, and no retry follows.
        controller.pause().stop().destroy();
        openRefused();
        // The clock advances 200 ms per check until the status shows the access error.
        Screens.await(() -> {
            Screens.pass(Duration.ofMillis(200));
            return shows(root(player), spanish(R.string.access_error));
        });
        StandIns.refuseStreams = false;
        // Streams are allowed again, and 20 seconds then pass in 200 ms steps. The error still
        // showing without playback means no retry followed the give-up.
        long end = SystemClock.uptimeMillis() + 20_000;
        Screens.await(() -> {
            Screens.pass(Duration.ofMillis(200));
            return SystemClock.uptimeMillis() >= end;
        });
        assertTrue(shows(root(player), spanish(R.string.access_error)));
        assertFalse(playing());
    }

    @Test
    public void theSessionEndClosesPlayback() {
        play(movie(), List.of(MOVIE), 0);
        // Closing the session must finish the player.
        app.session().close();
        settle(() -> player.isFinishing());
    }

    @Test
    public void leavingPartWayKeepsThePositionForTheProfile() {
        play(movie(), List.of(MOVIE), 0);
        press(R.string.pause_playback);
        press(R.string.forward_ten);
        press(R.string.forward_ten);
        int shown = shownSeconds();
        // Pausing the activity stores progress. The saved milliseconds over 1000 match the shown
        // seconds, so 25 000 ms reads as 25, and the duration is 40 000 ms.
        controller.pause();
        ResumeStore.Progress saved = app.resumeStore().get(movie()).orElseThrow();
        assertEquals(shown, saved.positionMs() / 1000);
        assertEquals(40_000L, saved.durationMs());

        // Progress belongs to the active profile, so selecting the new profile "Luis" finds none
        // for the same movie.
        app.profileStore().select(app.profileStore().add("Luis", "titan_avatar_robot").id());
        assertTrue(app.resumeStore().get(movie()).isEmpty());
    }
}
