/*
 * Stores playback progress for each item as four preference entries that share a key. The key is
 * built from a fixed prefix, the current profile id, the stream type and the stream id. save
 * clears progress that is too near either end of the stream, and get returns a Progress only when
 * a positive position is stored.
 */
package app.aldario.android.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.aldario.android.domain.CatalogItem;

import java.util.Optional;

import java.util.function.Supplier;

/** Device-local resume metadata; playback URLs and source credentials are never stored. */
public final class ResumeStore {
    private static final String PREFS = "ydt_playback_progress";
    private final SharedPreferences preferences;
    private final Supplier<String> profileId;

    public ResumeStore(Context context, Supplier<String> profileId) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.profileId = profileId;
    }

    public Optional<Progress> get(CatalogItem item) {
        return item == null ? Optional.empty() : get(item.type().name(), item.id());
    }

    public boolean hasAny() {
        String prefix = "the-titan-oficial:" + profileId.get() + ":";
        // getAll scans every stored key, so any of the four suffixes under the current profile
        // counts as progress.
        return preferences.getAll().keySet().stream().anyMatch(key -> key.startsWith(prefix));
    }

    public Optional<Progress> get(String streamType, String streamId) {
        String prefix = key(streamType, streamId);
        long position = preferences.getLong(prefix + ":position", 0L);
        long duration = preferences.getLong(prefix + ":duration", 0L);
        int childIndex = preferences.getInt(prefix + ":child", 0);
        long updatedAt = preferences.getLong(prefix + ":updated", 0L);
        // A missing or zero position means there is no resume point, even if other entries remain.
        return position > 0 ? Optional.of(new Progress(position, duration, childIndex, updatedAt)) : Optional.empty();
    }

    public void save(String streamType, String streamId, long positionMs, long durationMs, int childIndex) {
        String prefix = key(streamType, streamId);
        // For example, a duration of 600000 gives a cutoff of 570000, so a position of 580000
        // clears the entry. Positions under ten seconds are also cleared, and a duration of zero
        // skips the end check.
        if (positionMs < 10_000L || (durationMs > 0L && positionMs >= durationMs * 95L / 100L)) {
            clear(streamType, streamId);
            return;
        }
        preferences.edit()
            .putLong(prefix + ":position", positionMs)
            .putLong(prefix + ":duration", durationMs)
            .putInt(prefix + ":child", Math.max(0, childIndex))
            .putLong(prefix + ":updated", System.currentTimeMillis())
            .apply();
    }

    public void clear(String streamType, String streamId) {
        String prefix = key(streamType, streamId);
        preferences.edit()
            .remove(prefix + ":position")
            .remove(prefix + ":duration")
            .remove(prefix + ":child")
            .remove(prefix + ":updated")
            .apply();
    }

    private String key(String streamType, String streamId) {
        // A null type or id becomes an empty segment, so all such items share a key.
        return "the-titan-oficial:" + profileId.get() + ":" + (streamType == null ? "" : streamType)
            + ":" + (streamId == null ? "" : streamId);
    }

    public record Progress(long positionMs, long durationMs, int childIndex, long updatedAt) {}
}
