package app.aldario.android.ui;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * A device's AudioTrack plays its sound in time, while Robolectric's counts all it is given as
 * played at once, so a player here would race to the end. This one counts as played only what
 * the clock has let play, so the player keeps time with the main looper's clock, which the tests
 * move. Registered for every test in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class TimedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedFrames;
    private long playingSince = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playingSince < 0) playingSince = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected void native_pause() { stopClock(); }

    @Implementation
    protected void native_stop() { stopClock(); }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
        if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long running = playingSince < 0 ? 0 : (SystemClock.elapsedRealtime() - playingSince) * track.getSampleRate() / 1000;
        return (int) Math.min(super.getPlaybackHeadPosition(), playedFrames + running);
    }

    private void stopClock() {
        if (playingSince >= 0) playedFrames += (SystemClock.elapsedRealtime() - playingSince) * track.getSampleRate() / 1000;
        playingSince = -1;
    }
}
