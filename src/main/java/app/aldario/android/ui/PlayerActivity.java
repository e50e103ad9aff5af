/*
 * Plays one or more stream URIs in a full-screen ExoPlayer with a custom overlay of top and bottom
 * controls built for remote navigation. A caller builds the launch Intent with intent(), and
 * onCreate reads those extras back, builds the views, sets up the HTTP data source and playlist,
 * and starts playback. A player listener and a one-second progress runnable keep the timeline,
 * labels and buttons in step with the player. The activity registers with the application's
 * playback registry so a session end can close it, retries failed playback with growing delays,
 * and saves the position to a resume store on pause and destroy. All timers share one main-thread
 * Handler.
 */
package app.aldario.android.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.domain.CatalogItem;
import app.aldario.android.session.PlaybackRegistry;

import com.google.android.material.button.MaterialButton;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** D-pad-driven fullscreen playback with resume and picture-in-picture. */
public final class PlayerActivity extends BaseActivity implements PlaybackRegistry.Handle {
    private static final String EXTRA_STREAMS = "streams";
    private static final String EXTRA_TITLES = "titles";
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_PARENT_TYPE = "parent_type";
    private static final String EXTRA_PARENT_ID = "parent_id";
    /**
     * The two public keys serve single-stream launches: EXTRA_STREAM is read only when the streams
     * list is missing or empty, and EXTRA_TITLE is the first title shown before any playlist title
     * replaces it.
     */
    public static final String EXTRA_STREAM = "stream";
    public static final String EXTRA_TITLE = "title";
    /**
     * Time from scheduleControlsHide until controlsHider runs.
     */
    private static final long CONTROLS_HIDE_DELAY_MS = 3000L;
    /**
     * Backoff for playback errors, indexed by retryAttempt; its length caps retries at four, so
     * the third consecutive failure waits 8000 ms and a fifth shows the access error instead.
     */
    private static final long[] RETRY_DELAYS_MS = {2000L, 4000L, 8000L, 12000L};

    /**
     * Runs the hider, progress and retry callbacks; removeCallbacksAndMessages(null) in
     * closePlayback and onDestroy drops all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout stage; private PlayerView playerView; private View topControls, trackControls;
    private TextView titleView, status, timelineLabel; private SeekBar timeline;
    private MaterialButton closeButton, audioButton, subtitlesButton, qualityButton, pipButton, fullscreenButton;
    private MaterialButton rewindButton, playPauseButton, forwardButton, previousEpisodeButton, nextEpisodeButton;
    /**
     * retryAttempt counts retries scheduled since playback last started or the item changed.
     */
    private ExoPlayer player; private int retryAttempt;
    /**
     * Tracks the fullscreen toggle; true means landscape is forced.
     */
    private boolean landscape;
    /**
     * Empty defaults mean saveProgress writes nothing when the launch carried no parent.
     */
    private String parentType = "";
    private String parentId = "";
    private boolean episodePlaylist;
    /**
     * HUD visibility is tracked locally; ExoPlayer's own controller is disabled so the custom
     * controls keep D-pad focus.
     */
    private boolean controlsVisible = true;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the hide that was posted earlier.
     */
    private final Runnable controlsHider = this::hideControls;
    /**
     * Refreshes the transport UI once a second and reposts itself while the player exists; once
     * onDestroy clears the player, the chain stops.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateTransportUi();
            if (player != null) {
                handler.postDelayed(this, 1_000L);
            }
        }
    };

    /**
     * Builds the launch Intent: URIs become strings because extras carry string lists, the titles
     * are copied into an ArrayList, and the parent type is stored as its enum name so onCreate can
     * compare it with SERIES.
     */
    public static Intent intent(
            Context context,
            CatalogItem content,
            List<URI> validatedStreams,
            List<String> titles,
            int index,
            long resume) {
        Intent value = new Intent(context, PlayerActivity.class);
        ArrayList<String> streams = new ArrayList<>();
        for (URI stream : validatedStreams) {
            streams.add(stream.toString());
        }
        value.putStringArrayListExtra(EXTRA_STREAMS, streams);
        value.putStringArrayListExtra(EXTRA_TITLES, new ArrayList<>(titles));
        // Negative values are clamped, so an index of -3 becomes 0 and a negative resume becomes 0
        // ms.
        value.putExtra(EXTRA_INDEX, Math.max(0, index));
        value.putExtra(EXTRA_POSITION, Math.max(0L, resume));
        value.putExtra(EXTRA_PARENT_TYPE, content.type().name());
        value.putExtra(EXTRA_PARENT_ID, content.id());
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the activity's lifetime; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ArrayList<String> rawStreams = getIntent().getStringArrayListExtra(EXTRA_STREAMS);
        List<String> rawTitles = getIntent().getStringArrayListExtra(EXTRA_TITLES);
        // A missing or empty list falls back to the single EXTRA_STREAM value, and a blank value
        // is ignored.
        if (rawStreams == null || rawStreams.isEmpty()) {
            String legacyStream = getIntent().getStringExtra(EXTRA_STREAM);
            if (legacyStream != null && !legacyStream.isBlank()) {
                rawStreams = new ArrayList<>(List.of(legacyStream));
            }
        }
        // With nothing to play, the activity finishes before registering, building views or
        // creating a player.
        if (rawStreams == null || rawStreams.isEmpty()) {
            finish();
            return;
        }
        ((YdtApplication) getApplication()).playbackRegistry().register(this);
        // A missing titles list is treated as empty, so every item later falls back to the app
        // name.
        List<String> titles = rawTitles != null ? rawTitles : new ArrayList<>();
        parentType = value(getIntent().getStringExtra(EXTRA_PARENT_TYPE));
        parentId = value(getIntent().getStringExtra(EXTRA_PARENT_ID));
        // Must be set before buildTrackControls runs below, which reads it to decide whether the
        // previous and next episode buttons exist. It is true only for a SERIES parent with
        // two or more streams.
        episodePlaylist = CatalogItem.Type.SERIES.name().equals(parentType) && rawStreams.size() > 1;

        stage = new FrameLayout(this); stage.setBackgroundColor(Color.BLACK);
        // The stage can take focus only in non-touch mode; hideControls moves focus here so that
        // no hidden button keeps it.
        stage.setFocusable(true); stage.setFocusableInTouchMode(false);
        playerView = new PlayerView(this); playerView.setBackgroundColor(Color.BLACK);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS); playerView.setUseController(false);
        playerView.setFocusable(false); playerView.setKeepScreenOn(true); stage.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // The transparent layer is added after playerView and before the controls, so it sits
        // between them: a tap anywhere outside the controls reveals them and focuses the timeline.
        View tapSurface = new View(this); tapSurface.setBackgroundColor(Color.TRANSPARENT);
        tapSurface.setFocusable(false);
        tapSurface.setOnClickListener(view -> showControls(true));
        stage.addView(tapSurface, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Top controls are built first because buildTrackControls links focus to closeButton,
        // pipButton and fullscreenButton. buildTopControls also creates titleView, which later
        // gets the starting item's title.
        topControls = buildTopControls(); trackControls = buildTrackControls();
        stage.addView(topControls, topParams()); stage.addView(trackControls, bottomParams()); setContentView(stage);
        // Initial remote focus starts on the timeline.
        timeline.requestFocus();
        // Decoder fallback lets the player try another decoder when the first one fails to
        // initialize.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
        // Request headers come only from the first stream and apply to every playlist item;
        // connects time out after 12 s and reads after 20 s.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent("Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 SamplePlayer/1.0")
                .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(12_000).setReadTimeoutMs(20_000)
                .setDefaultRequestProperties(requestHeaders(rawStreams.get(0)));
        // DefaultDataSource wraps the HTTP factory, so the player handles other URI schemes as
        // well as HTTP.
        DefaultMediaSourceFactory source = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http));
        player = new ExoPlayer.Builder(this, renderers).setMediaSourceFactory(source)
                .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000).build();
        playerView.setPlayer(player);
        ArrayList<MediaItem> playlist = new ArrayList<>();
        for (int i=0;i<rawStreams.size();i++) {
            // Items beyond the titles list get the app name as their metadata title.
            String title = i < titles.size() ? titles.get(i) : getString(R.string.app_name);
            playlist.add(new MediaItem.Builder().setUri(Uri.parse(rawStreams.get(i)))
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build()).build());
        }
        // The index is capped at the last item, so index 5 with three streams starts at item 2.
        int startIndex = Math.min(getIntent().getIntExtra(EXTRA_INDEX, 0), playlist.size() - 1);
        long startPosition = getIntent().getLongExtra(EXTRA_POSITION, 0L);
        // Without a title for the start item, titleView keeps the EXTRA_TITLE or app-name text set
        // in buildTopControls.
        if (startIndex < titles.size()) titleView.setText(titles.get(startIndex));
        player.setMediaItems(playlist, startIndex, startPosition);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean value) {
                // Controls stay visible while paused, buffering or failed and auto-hide once playback runs.
                if (value) {
                    // A successful start clears the retry count and any retry message in status.
                    retryAttempt = 0;
                    status.setText("");
                    scheduleControlsHide();
                } else {
                    showControls(false);
                }
                // Refreshes the picture-in-picture parameters on each change of play state.
                updatePictureInPictureParams();
                updateTransportUi();
            }
            @Override public void onPlaybackStateChanged(int state) { updateTransportUi(); }
            // Every player error is routed to the retry backoff.
            @Override public void onPlayerError(@NonNull PlaybackException error) { retryPlayback(); }
            // On each item change the header takes the new item's title, and that item gets a
            // fresh set of retries.
            @Override public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                if (mediaItem != null && mediaItem.mediaMetadata.title != null) {
                    titleView.setText(mediaItem.mediaMetadata.title);
                }
                retryAttempt = 0;
                updateTransportUi();
            }
        });
        // Playback starts at once, and the progress loop begins its one-second refreshes.
        player.prepare(); player.play();
        handler.post(progressUpdater);
    }

    /**
     * Builds the top bar: close button, a weighted column with the title and status lines, then
     * the picture-in-picture and fullscreen buttons. It assigns the closeButton, titleView,
     * status, pipButton and fullscreenButton fields that buildTrackControls and the player
     * listener later use, and chains left-right focus across the three buttons.
     */
    private View buildTopControls() {
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this,14),Ui.dp(this,10),Ui.dp(this,14),Ui.dp(this,10)); top.setBackgroundColor(0xA8000000);
        closeButton = Ui.iconButton(this, R.drawable.ic_close, getString(R.string.close));
        closeButton.setOnClickListener(view -> closePlayback());
        top.addView(closeButton, new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,48)));
        LinearLayout texts = Ui.column(this);
        // The title comes from EXTRA_TITLE, falling back to the app name.
        String title = getIntent().getStringExtra(EXTRA_TITLE); titleView = Ui.text(this, title == null ? getString(R.string.app_name) : title, 16, Color.WHITE, true);
        status = Ui.text(this, "", 12, Ui.color(this,R.color.text_secondary), false); texts.addView(titleView); texts.addView(status);
        // Weight 1 makes the text column fill the spare width, pushing the picture-in-picture and
        // fullscreen buttons to the right edge.
        top.addView(texts, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f)); Ui.margins(texts,12,0,8,0);
        pipButton = Ui.iconButton(this,R.drawable.ic_pip,getString(R.string.picture_in_picture)); pipButton.setOnClickListener(view -> enterPip());
        fullscreenButton = Ui.iconButton(this,R.drawable.ic_fullscreen,getString(R.string.full_screen)); fullscreenButton.setOnClickListener(view -> toggleFullscreen());
        top.addView(pipButton,new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,48))); top.addView(fullscreenButton,new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,48))); Ui.margins(fullscreenButton,8,0,0,0);
        Ui.linkHorizontalFocus(closeButton, pipButton); Ui.linkHorizontalFocus(pipButton, fullscreenButton);
        return top;
    }
    /**
     * Builds the bottom panel: a seconds-based timeline with a position label, a transport row,
     * and a row of quality, audio and subtitle buttons. It then wires the D-pad focus graph
     * between all of them and the top bar.
     */
    private View buildTrackControls() {
        LinearLayout panel = Ui.column(this); panel.setPadding(Ui.dp(this,14),Ui.dp(this,11),Ui.dp(this,14),Ui.dp(this,12));
        panel.setBackground(Ui.rounded(this,0xE814161B,22,1,0x66343844));
        // SeekBar units are whole seconds; max stays 1 until a duration is known, and a key
        // increment of 10 moves 10 seconds per D-pad press.
        timeline = new SeekBar(this); timeline.setMax(1); timeline.setKeyProgressIncrement(10_000/1000);
        Ui.remoteFocusable(timeline);
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes seek; updateTransportUi's setProgress arrives with fromUser
                // false, so it cannot feed back into a seek. Progress 90 seeks to 90 000 ms.
                if (fromUser && player != null && player.isCurrentMediaItemSeekable()) {
                    player.seekTo(progress * 1_000L); updateTransportUi();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        panel.addView(timeline, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,34)));
        timelineLabel = Ui.text(this, "00:00  /  00:00", 11, 0xCCFFFFFF, true);
        timelineLabel.setGravity(Gravity.CENTER); panel.addView(timelineLabel);

        LinearLayout transport = new LinearLayout(this); transport.setGravity(Gravity.CENTER);
        // The episode buttons exist only for episode playlists; otherwise their fields stay null
        // and every later use checks for null.
        if (episodePlaylist) {
            previousEpisodeButton = Ui.iconButton(this, R.drawable.ic_skip_previous,
                    getString(R.string.previous_episode));
            previousEpisodeButton.setOnClickListener(view -> changeEpisode(-1));
        }
        rewindButton = Ui.iconButton(this,R.drawable.ic_chevron_left,getString(R.string.rewind_ten));
        playPauseButton = Ui.iconButton(this,R.drawable.ic_pause,getString(R.string.pause_playback));
        forwardButton = Ui.iconButton(this,R.drawable.ic_chevron_right,getString(R.string.forward_ten));
        rewindButton.setOnClickListener(view -> seekBy(-10_000L));
        playPauseButton.setOnClickListener(view -> togglePlayback());
        forwardButton.setOnClickListener(view -> seekBy(10_000L));
        // Row order is previous, rewind, play/pause, forward, next; each button gets equal weight,
        // and neighbours are linked left-right in that order.
        ArrayList<MaterialButton> transportButtons = new ArrayList<>();
        if (previousEpisodeButton != null) transportButtons.add(previousEpisodeButton);
        transportButtons.add(rewindButton); transportButtons.add(playPauseButton);
        transportButtons.add(forwardButton);
        if (episodePlaylist) {
            nextEpisodeButton = Ui.iconButton(this, R.drawable.ic_skip_next,
                    getString(R.string.next_episode));
            nextEpisodeButton.setOnClickListener(view -> changeEpisode(1));
            transportButtons.add(nextEpisodeButton);
        }
        MaterialButton previousTransport = null;
        for (MaterialButton button : transportButtons) {
            transport.addView(button,new LinearLayout.LayoutParams(0,Ui.dp(this,48),1f));
            Ui.margins(button,5,0,5,0);
            if (previousTransport != null) Ui.linkHorizontalFocus(previousTransport,button);
            previousTransport = button;
        }
        panel.addView(transport); Ui.margins(transport,0,6,0,0);

        LinearLayout tracks = new LinearLayout(this); tracks.setGravity(Gravity.CENTER);
        qualityButton = Ui.iconButton(this,R.drawable.ic_quality,getString(R.string.quality)); audioButton = Ui.iconButton(this,R.drawable.ic_audio,getString(R.string.audio)); subtitlesButton = Ui.iconButton(this,R.drawable.ic_subtitles,getString(R.string.subtitles));
        qualityButton.setOnClickListener(view -> showTracks(C.TRACK_TYPE_VIDEO,getString(R.string.quality))); audioButton.setOnClickListener(view -> showTracks(C.TRACK_TYPE_AUDIO,getString(R.string.audio))); subtitlesButton.setOnClickListener(view -> showTracks(C.TRACK_TYPE_TEXT,getString(R.string.subtitles)));
        MaterialButton[] trackButtons = new MaterialButton[]{qualityButton,audioButton,subtitlesButton};
        for (MaterialButton button : trackButtons) { tracks.addView(button,new LinearLayout.LayoutParams(0,Ui.dp(this,46),1f)); Ui.margins(button,4,0,4,0); }
        panel.addView(tracks); Ui.margins(tracks,0,5,0,0);
        Ui.linkHorizontalFocus(qualityButton, audioButton); Ui.linkHorizontalFocus(audioButton, subtitlesButton);
        // Vertical focus: timeline and play/pause link to each other, every transport button goes
        // up to the timeline, and each goes down to the track button below it; the outer episode
        // buttons drop to quality and subtitles.
        Ui.linkVerticalFocus(timeline, playPauseButton);
        rewindButton.setNextFocusUpId(timeline.getId()); forwardButton.setNextFocusUpId(timeline.getId());
        if (previousEpisodeButton != null) previousEpisodeButton.setNextFocusUpId(timeline.getId());
        if (nextEpisodeButton != null) nextEpisodeButton.setNextFocusUpId(timeline.getId());
        Ui.linkVerticalFocus(rewindButton, qualityButton);
        Ui.linkVerticalFocus(playPauseButton, audioButton);
        Ui.linkVerticalFocus(forwardButton, subtitlesButton);
        if (previousEpisodeButton != null) previousEpisodeButton.setNextFocusDownId(qualityButton.getId());
        if (nextEpisodeButton != null) nextEpisodeButton.setNextFocusDownId(subtitlesButton.getId());
        // The top-bar buttons go down to the timeline, and the timeline goes up to the close
        // button.
        closeButton.setNextFocusDownId(timeline.getId()); pipButton.setNextFocusDownId(timeline.getId());
        fullscreenButton.setNextFocusDownId(timeline.getId()); timeline.setNextFocusUpId(closeButton.getId());
        return panel;
    }

    /**
     * Top bar spans the full width with 10 dp margins on the top and sides.
     */
    private FrameLayout.LayoutParams topParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP); params.setMargins(Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10),0); return params;
    }
    private FrameLayout.LayoutParams bottomParams() {
        // Panel width is 520 dp or the screen width less 24 dp, whichever is smaller; on a 400
        // dp-wide screen that gives 376 dp.
        int width = Math.min(Ui.dp(this,520), getResources().getDisplayMetrics().widthPixels - Ui.dp(this,24));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(0,0,0,Ui.dp(this,24)); return params;
    }

    /**
     * isPlaying is read again after toggling because play() may not start at once while buffering;
     * in that case the controls stay shown rather than scheduling a hide.
     */
    private void togglePlayback() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else player.play();
        updateTransportUi();
        if (player.isPlaying()) scheduleControlsHide(); else showControls(false);
    }

    /**
     * The target is clamped at 0 and, when the duration is known, at the duration; at 5 s, a -10
     * 000 ms seek lands on 0. An unknown duration is not positive, so only the lower clamp
     * applies.
     */
    private void seekBy(long deltaMs) {
        if (player == null || !player.isCurrentMediaItemSeekable()) return;
        long duration = player.getDuration();
        long target = Math.max(0L, player.getCurrentPosition() + deltaMs);
        if (duration > 0) target = Math.min(duration, target);
        player.seekTo(target);
        updateTransportUi();
    }

    /**
     * Moves delta items through the playlist, starting the target item at 0 ms; targets outside
     * the playlist are ignored, and the new item gets a fresh set of retries.
     */
    private void changeEpisode(int delta) {
        if (player == null || !episodePlaylist) return;
        int target = player.getCurrentMediaItemIndex() + delta;
        if (target < 0 || target >= player.getMediaItemCount()) return;
        retryAttempt = 0;
        player.seekTo(target, 0L);
        player.play();
        showControls(false);
        updateTransportUi();
    }

    /**
     * Syncs the timeline, label, play/pause icon and episode buttons with the player. The view
     * check covers calls made before the controls exist. Unknown durations clamp to 0, which
     * leaves max 1 and the timeline disabled. Milliseconds become seconds and the position is
     * capped to the duration: 5 400 500 ms gives max 5400, and 61 250 ms gives progress 61.
     */
    private void updateTransportUi() {
        if (player == null || timeline == null || timelineLabel == null || playPauseButton == null) return;
        long durationMs = Math.max(0L, player.getDuration());
        long positionMs = Math.max(0L, player.getCurrentPosition());
        int duration = (int) Math.min(Integer.MAX_VALUE, durationMs / 1_000L);
        int position = (int) Math.min(duration, positionMs / 1_000L);
        timeline.setEnabled(duration > 0 && player.isCurrentMediaItemSeekable());
        timeline.setMax(Math.max(1, duration));
        timeline.setProgress(position);
        timelineLabel.setText(formatTime(positionMs) + "  /  " + formatTime(durationMs));
        boolean playing = player.isPlaying();
        playPauseButton.setIcon(AppCompatResources.getDrawable(this,
                playing ? R.drawable.ic_pause : R.drawable.ic_play));
        playPauseButton.setContentDescription(getString(
                playing ? R.string.pause_playback : R.string.resume_playback));
        // Episode buttons are enabled only when an item exists in that direction.
        if (previousEpisodeButton != null) previousEpisodeButton.setEnabled(player.hasPreviousMediaItem());
        if (nextEpisodeButton != null) nextEpisodeButton.setEnabled(player.hasNextMediaItem());
    }
    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up: 61 000 gives 01:01 and 3 725 000
     * gives 1:02:05; negative values show as 00:00.
     */
    private String formatTime(long value) {
        long seconds = Math.max(0L, value / 1_000L);
        long hours = seconds / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long remainder = seconds % 60L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainder)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, remainder);
    }

    /**
     * Opens the player's track picker for the given track type. The pending hide is cancelled so
     * the controls stay visible while the dialog is open, and dismissing the dialog schedules a
     * new hide.
     */
    private void showTracks(int type, String title) {
        if (player == null) return;
        showControls(false);
        handler.removeCallbacks(controlsHider);
        Dialog dialog = new TrackSelectionDialogBuilder(this, title, player, type).build();
        dialog.setOnDismissListener(ignored -> scheduleControlsHide());
        dialog.show();
    }

    /**
     * Does nothing in picture-in-picture or before the controls exist. The flag is set before the
     * fade-in so that a hide animation still running sees it in its end action and leaves the
     * views visible.
     */
    private void showControls(boolean focusTimeline) {
        if (isInPictureInPictureMode() || topControls == null || trackControls == null) return;
        controlsVisible = true;
        for (View view : new View[]{topControls, trackControls}) {
            view.animate().cancel(); view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(120L).start();
        }
        if (focusTimeline && timeline != null) timeline.requestFocus();
        scheduleControlsHide();
    }

    /**
     * Hides only during playback outside picture-in-picture. Focus moves to the stage first, so no
     * button keeps focus while it fades.
     */
    private void hideControls() {
        if (player == null || !player.isPlaying() || isInPictureInPictureMode()) return;
        controlsVisible = false;
        if (stage != null) stage.requestFocus();
        for (View view : new View[]{topControls, trackControls}) {
            view.animate().cancel();
            // The end action checks the flag because showControls may run mid-fade; INVISIBLE
            // rather than GONE keeps the layout in place.
            view.animate().alpha(0f).setDuration(160L)
                    .withEndAction(() -> { if (!controlsVisible) view.setVisibility(View.INVISIBLE); })
                    .start();
        }
    }

    /**
     * Any pending hide is cancelled first, so at most one is ever queued; a new one is posted only
     * while playing, shown and not in picture-in-picture.
     */
    private void scheduleControlsHide() {
        handler.removeCallbacks(controlsHider);
        if (player != null && player.isPlaying() && controlsVisible && !isInPictureInPictureMode()) {
            handler.postDelayed(controlsHider, CONTROLS_HIDE_DELAY_MS);
        }
    }
    /**
     * Each error posts a reload after the next backoff delay and shows "retrying n of 4" in
     * status; once all four are used, it shows the access error and stops retrying.
     */
    private void retryPlayback() {
        if (retryAttempt >= RETRY_DELAYS_MS.length) { status.setText(getString(R.string.access_error)); return; }
        status.setText(getString(R.string.retrying, retryAttempt + 1, RETRY_DELAYS_MS.length));
        // The post-increment reads the current delay, then advances to the next slot for a later
        // failure.
        long delay = RETRY_DELAYS_MS[retryAttempt++];
        // The retry runs later, so it checks that the player still exists. It then reloads the
        // current item from the position it had reached, keeping the playlist and its index.
        handler.postDelayed(() -> { if (player == null) return; long position = Math.max(0L, player.getCurrentPosition()); MediaItem item = player.getCurrentMediaItem(); if (item == null) return; player.stop(); player.seekTo(player.getCurrentMediaItemIndex(), position); player.prepare(); player.play(); }, delay);
    }
    /**
     * Switches between sensor landscape and the unspecified orientation, so the system decides the
     * orientation again.
     */
    private void toggleFullscreen() { landscape = !landscape; setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); }
    /**
     * Picture-in-picture needs API 26; the window uses a fixed 16:9 ratio, with seamless resizing
     * from API 31.
     */
    private void updatePictureInPictureParams() {
        if (Build.VERSION.SDK_INT < 26) return;
        PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= 31) {
            params.setSeamlessResizeEnabled(true);
        }
        setPictureInPictureParams(params.build());
    }
    /**
     * Picture-in-picture is refused while closing or when no session credentials exist.
     */
    private void enterPip() {
        if (closing || !hasActiveSession() || Build.VERSION.SDK_INT < 26) return;
        updatePictureInPictureParams();
        enterPictureInPictureMode();
    }

    @Override public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app during active playback switches to picture-in-picture.
        if (!closing && hasActiveSession() && Build.VERSION.SDK_INT >= 26
                && player != null && player.isPlaying()) {
            enterPip();
        }
    }

    /**
     * Closes the player if the session ended while the activity was away, and otherwise shows the
     * controls again outside picture-in-picture.
     */
    @Override protected void onResume() {
        super.onResume();
        closeIfSessionEnded();
        if (!isInPictureInPictureMode()) showControls(false);
    }
    /**
     * Progress is saved before super.onPause, while the player still holds the current position.
     */
    @Override protected void onPause() { saveProgress(); super.onPause(); }
    /**
     * Handles only key-down events. The first navigation key while the controls are hidden is
     * consumed just to reveal them. Media play/pause, rewind and fast-forward act at any time,
     * show the controls and are consumed; other keys pass to normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Remote navigation first reveals the HUD from the invisible full-screen tap layer.
            // OK/Enter still falls through to the focused button after the HUD is visible.
            boolean navigationKey = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (navigationKey && !controlsVisible) { showControls(true); return true; }
            // Each navigation key while the controls are shown restarts the hide timer.
            if (navigationKey) scheduleControlsHide();
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePlayback(); showControls(true); return true; }
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) { seekBy(-10_000L); showControls(true); return true; }
            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seekBy(10_000L); showControls(true); return true; }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * A change of picture-in-picture mode without a session closes playback. Otherwise the hide
     * timer is cancelled; in the small window the controls become GONE, and back in full screen
     * they reappear with focus on the timeline.
     */
    @Override public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (!hasActiveSession()) {
            closePlayback();
            return;
        }
        playerView.setUseController(false);
        handler.removeCallbacks(controlsHider);
        if (isInPictureInPictureMode) {
            controlsVisible = false;
            topControls.setVisibility(View.GONE); trackControls.setVisibility(View.GONE);
        } else showControls(true);
    }

    /**
     * Order matters: pending callbacks are dropped so the progress loop and retries cannot touch a
     * released player, progress is saved while the player still exists, and the view is detached
     * before the player is released and cleared.
     */
    @Override protected void onDestroy() {
        ((YdtApplication) getApplication()).playbackRegistry().unregister(this);
        handler.removeCallbacksAndMessages(null); saveProgress();
        if (playerView != null) { playerView.setKeepScreenOn(false); playerView.setPlayer(null); }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (player != null) player.release(); player = null; super.onDestroy();
    }

    /**
     * Set once by closePlayback, so repeated close requests are ignored and picture-in-picture
     * cannot start during shutdown.
     */
    private boolean closing;

    /**
     * Unregisters, cancels all timers, then pauses and stops the player before finishing; the
     * player itself is released later in onDestroy.
     */
    private void closePlayback() {
        if (closing) return;
        closing = true;
        ((YdtApplication) getApplication()).playbackRegistry().unregister(this);
        handler.removeCallbacksAndMessages(null);
        ExoPlayer activePlayer = player;
        if (activePlayer != null) {
            activePlayer.pause();
            activePlayer.stop();
        }
        finish();
    }

    /**
     * The registry may call this from any thread, so the close is posted to the UI thread.
     */
    @Override public void closeForSessionEnd() { runOnUiThread(this::closePlayback); }

    private void closeIfSessionEnded() {
        if (!hasActiveSession()) closePlayback();
    }

    /**
     * A session counts as active only while the application's session holds credentials.
     */
    private boolean hasActiveSession() {
        return ((YdtApplication) getApplication()).session().credentials().isPresent();
    }
    /**
     * Saves position, duration and current item index under the parent type and id, so a later
     * launch can resume the same episode. Nothing is written without parent data or while the
     * duration is unknown.
     */
    private void saveProgress() {
        if (player == null || parentType.isBlank() || parentId.isBlank()) return;
        long duration = player.getDuration();
        if (duration <= 0L) return;
        YdtApplication application = (YdtApplication) getApplication();
        application.resumeStore().save(parentType, parentId, player.getCurrentPosition(),
                duration,
                player.getCurrentMediaItemIndex());
    }
    /**
     * Null becomes an empty string, and other values are trimmed.
     */
    private String value(String raw) { return raw == null ? "" : raw.trim(); }
    private Map<String, String> requestHeaders(String firstStream) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Connection", "keep-alive");
        try {
            Uri stream = Uri.parse(firstStream);
            if (stream.getScheme() != null && stream.getHost() != null) {
                StringBuilder referer = new StringBuilder(stream.getScheme()).append("://").append(stream.getHost());
                if (stream.getPort() > 0) referer.append(':').append(stream.getPort());
                headers.put("Referer", referer.append('/').toString());
            }
        } catch (Exception ignored) {
            // A malformed stream URI just leaves out the Referer header.
        }
        return headers;
    }
}
