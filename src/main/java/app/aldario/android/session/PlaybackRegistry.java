/*
 * Tracks player handles weakly, so the registry alone does not keep them from being garbage
 * collected. closeAll asks each remaining handle to close.
 */
package app.aldario.android.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Weak player tracker used to stop active streams when the session ends. */
public final class PlaybackRegistry {
    private final Set<Handle> active = Collections.newSetFromMap(new WeakHashMap<>());

    public synchronized void register(Handle handle) { if (handle != null) active.add(handle); }
    public synchronized void unregister(Handle handle) { if (handle != null) active.remove(handle); }

    public void closeAll() {
        ArrayList<Handle> handles;
        // The handles are copied under the lock and closed outside it, so a handle can unregister
        // while it closes.
        synchronized (this) { handles = new ArrayList<>(active); }
        for (Handle handle : handles) handle.closeForSessionEnd();
    }

    public interface Handle { void closeForSessionEnd(); }
}
