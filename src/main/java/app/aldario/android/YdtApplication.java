/*
 * Holds one instance of each client, store, player registry and executor for the whole process,
 * and screens reach them through the getters. Parts that need no Context are built while the
 * object is constructed. The session and the preference-backed stores are built in onCreate, so
 * their getters return null until it has run. The favorites and resume stores receive
 * session::activeProfile rather than a value, so each call sees the profile active at that moment,
 * while the profile store holds the session itself.
 */
package app.aldario.android;

import android.app.Application;

import app.aldario.android.net.CatalogClient;
import app.aldario.android.net.PanelClient;
import app.aldario.android.net.PlaybackUrlResolver;
import app.aldario.android.net.SeriesClient;
import app.aldario.android.net.SourceClient;
import app.aldario.android.session.AppSession;
import app.aldario.android.session.CatalogStore;
import app.aldario.android.session.FavoritesStore;
import app.aldario.android.session.ParentalStore;
import app.aldario.android.session.PlaybackRegistry;
import app.aldario.android.session.ProfileStore;
import app.aldario.android.session.ResumeStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Creates the app's parts once and hands them to every screen. */
public final class YdtApplication extends Application {
    /**
     * Shared with the session, whose close callback calls closeAll on this same registry.
     */
    private final PlaybackRegistry playbackRegistry = new PlaybackRegistry();
    private final CatalogStore catalogStore = new CatalogStore();
    private final PanelClient panelClient = new PanelClient();
    private final CatalogClient catalogClient = new CatalogClient();
    private final SourceClient sourceClient = new SourceClient();
    private final SeriesClient seriesClient = new SeriesClient();
    private final PlaybackUrlResolver playbackUrlResolver = new PlaybackUrlResolver();
    /**
     * Up to three network tasks run at once; further submissions wait in the pool's queue.
     */
    private final ExecutorService networkExecutor = Executors.newFixedThreadPool(3);
    /**
     * One thread, so catalog tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService catalogExecutor = Executors.newSingleThreadExecutor();
    private AppSession session;
    private ProfileStore profileStore;
    private FavoritesStore favoritesStore;
    private ResumeStore resumeStore;
    private ParentalStore parentalStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Closing the session stops playback before the credentials are wiped.
        session = new AppSession(this, playbackRegistry::closeAll);
        // Must be built after the session, which it reads and changes when a profile is selected
        // or deleted.
        profileStore = new ProfileStore(this, session);
        favoritesStore = new FavoritesStore(this, session::activeProfile);
        resumeStore = new ResumeStore(this, session::activeProfile);
        parentalStore = new ParentalStore(this);
    }

    public AppSession session() { return session; }
    public ProfileStore profileStore() { return profileStore; }
    public CatalogStore catalogStore() { return catalogStore; }
    public FavoritesStore favoritesStore() { return favoritesStore; }
    public ResumeStore resumeStore() { return resumeStore; }
    public ParentalStore parentalStore() { return parentalStore; }
    public PlaybackRegistry playbackRegistry() { return playbackRegistry; }
    public PanelClient panelClient() { return panelClient; }
    public CatalogClient catalogClient() { return catalogClient; }
    public SourceClient sourceClient() { return sourceClient; }
    public SeriesClient seriesClient() { return seriesClient; }
    public PlaybackUrlResolver playbackUrlResolver() { return playbackUrlResolver; }
    public ExecutorService networkExecutor() { return networkExecutor; }
    public ExecutorService catalogExecutor() { return catalogExecutor; }

    /** Closes every registered player. */
    public void stopPlayback() { playbackRegistry.closeAll(); }
}
