/*
 * Loads remote images into ImageViews through three tiers: a process-wide in-memory LruCache, a
 * disk cache of downloaded files named by the SHA-256 of the URL, and an HTTP download run on a
 * four-thread pool. load shows a placeholder, tags the view with the URL string and serves memory
 * hits at once; on a miss the view joins a per-URL waiting list, so only one worker fetches a URL
 * at a time and then posts the bitmap to each view whose tag still matches. The cache, pool,
 * waiting map and flags are static and shared by all instances, and the first instance registers
 * memory-trim callbacks and schedules one disk prune.
 */
package app.aldario.android.ui;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import app.aldario.android.R;

import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class ImageLoader {
    /**
     * Runs downloads, disk reads and the one-off disk prune.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newFixedThreadPool(4);
    // Views waiting for an image that is currently being loaded, keyed by URL.
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<WeakReference<ImageView>>> WAITING = new ConcurrentHashMap<>();
    /**
     * Set on first construction so the disk prune runs at most once per process.
     */
    private static final AtomicBoolean DISK_PRUNED = new AtomicBoolean();
    /**
     * Guards the component-callback registration so it happens once per process however many
     * loaders are built.
     */
    private static final AtomicBoolean MEMORY_CALLBACK_REGISTERED = new AtomicBoolean();
    private static final LruCache<String, Bitmap> CACHE = buildMemoryCache();
    /**
     * Target for the power-of-two sampling in decodeSampled, not a hard cap on decoded size.
     */
    private static final int MAX_IMAGE_EDGE = 640;
    /**
     * Enforced by copyBounded while streaming, before any decoding.
     */
    private static final int MAX_DOWNLOAD_BYTES = 12 * 1024 * 1024;
    /**
     * Checked only by pruneDiskCache, which runs once per process, so the directory can grow past
     * this while the process lives.
     */
    private static final long MAX_DISK_BYTES = 180L * 1024L * 1024L;
    private final Context context;

    ImageLoader(Context context) {
        // The application context is kept because the callbacks and cache directory outlive any
        // one view or screen.
        this.context = context.getApplicationContext();
        if (MEMORY_CALLBACK_REGISTERED.compareAndSet(false, true)) {
            this.context.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override public void onConfigurationChanged(Configuration config) {}
                @Override public void onLowMemory() { CACHE.evictAll(); }
                @Override public void onTrimMemory(int level) {
                    // Levels at or above RUNNING_LOW clear everything, except UI_HIDDEN, which
                    // keeps half.
                    if (level >= TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_UI_HIDDEN) CACHE.evictAll();
                    else if (level >= TRIM_MEMORY_UI_HIDDEN) CACHE.trimToSize(Math.max(1, CACHE.maxSize() / 2));
                }
            });
        }
        if (DISK_PRUNED.compareAndSet(false, true)) IMAGE_EXECUTOR.execute(this::pruneDiskCache);
    }

    private static LruCache<String, Bitmap> buildMemoryCache() {
        // The cap at Integer.MAX_VALUE keeps the int cast from overflowing; max heap is measured
        // in KB to match sizeOf.
        int maxMemoryKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024L);
        // One sixteenth of the heap, clamped to 4096..24576 KB: a 256 MiB heap gives 16384 KB, a
        // 512 MiB heap gives 32768 and is capped to 24576.
        int cacheSizeKb = Math.max(4096, maxMemoryKb / 16);
        return new LruCache<String, Bitmap>(Math.min(24_576, cacheSizeKb)) {
            // Bitmap sizes are counted in KB, and at least 1, so every entry counts against the
            // limit.
            @Override protected int sizeOf(String key, Bitmap value) { return Math.max(1, value.getAllocationByteCount() / 1024); }
        };
    }

    void load(ImageView imageView, Uri uri) {
        imageView.setImageDrawable(new ColorDrawable(Ui.color(imageView.getContext(), R.color.surface_high)));
        // The tag is what the worker compares before setting a bitmap, so a view rebound to
        // another URL, or to null, ignores a late result.
        imageView.setTag(uri == null ? null : uri.toString());
        if (uri == null) return;
        String key = uri.toString();
        Bitmap cached = CACHE.get(key);
        if (cached != null) { imageView.setImageBitmap(cached); return; }
        CopyOnWriteArrayList<WeakReference<ImageView>> views = new CopyOnWriteArrayList<>();
        views.add(new WeakReference<>(imageView));
        // Only the caller that inserts the list starts a download; later callers for the same URL
        // just register their view. Joining is atomic with the worker's removal of the list, so a
        // view joins a list that is still delivered or inserts a new one.
        if (WAITING.compute(key, (ignored, previous) -> {
            if (previous != null) previous.addAll(views);
            return previous == null ? views : previous;
        }) != views) return;
        IMAGE_EXECUTOR.execute(() -> {
            Bitmap bitmap = loadBitmap(key);
            // The bitmap enters the memory cache before the waiting list is removed, so a load
            // that arrives after removal gets a memory hit instead of starting a second download.
            if (bitmap != null) CACHE.put(key, bitmap);
            List<WeakReference<ImageView>> waiting = WAITING.remove(key);
            // On failure the views keep the placeholder and the key is gone from WAITING, so the
            // next load retries.
            if (bitmap == null || waiting == null) return;
            for (WeakReference<ImageView> reference : waiting) {
                ImageView target = reference.get();
                if (target == null) continue;
                // setImageBitmap must run on the UI thread, and the tag is checked again there
                // because the view may be rebound after posting.
                target.post(() -> { if (key.equals(target.getTag())) target.setImageBitmap(bitmap); });
            }
        });
    }

    /**
     * Returns a decoded bitmap or null and never throws; a disk copy is tried first and a download
     * only if it is missing or undecodable.
     */
    private Bitmap loadBitmap(String urlText) {
        File target = diskFile(urlText);
        if (target.isFile()) {
            try {
                Bitmap cached = decodeSampled(target);
                // Refreshing the modification time makes this file newer in the oldest-first order
                // pruneDiskCache deletes in.
                if (cached != null) { target.setLastModified(System.currentTimeMillis()); return cached; }
            } catch (Exception ignored) { }
            // A file that decodes to null or throws is removed before downloading again.
            target.delete();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlText).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(7000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 AldaRio/1.0");
            connection.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
            try {
                URL sourceUrl = new URL(urlText);
                String port = sourceUrl.getPort() > 0 ? ":" + sourceUrl.getPort() : "";
                connection.setRequestProperty("Referer", sourceUrl.getProtocol() + "://" + sourceUrl.getHost() + port + "/");
            } catch (Exception ignored) { }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return null;
            File parent = target.getParentFile();
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return null;
            // Bytes go to a ".part" file first, so the ".img" name only ever holds data that
            // decoded.
            File partial = new File(parent, target.getName() + ".part");
            try (InputStream input = connection.getInputStream()) {
                copyBounded(input, partial);
                Bitmap result = decodeSampled(partial);
                if (result != null) {
                    // The old file is removed so renameTo can take its name; if renaming still
                    // fails the bitmap is returned but not kept on disk.
                    if (target.exists()) target.delete();
                    if (!partial.renameTo(target)) partial.delete();
                    return result;
                }
                partial.delete();
                return null;
            } catch (Exception failure) {
                // A download over the limit or cut off is not left behind under its ".part" name.
                partial.delete();
                // Rethrown so the outer catch returns null and the finally disconnects.
                throw failure;
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private File diskFile(String key) {
        File directory = new File(context.getCacheDir(), "artwork-v1");
        // Hashing maps any URL to a fixed-length file name with only hex characters.
        return new File(directory, sha256(key) + ".img");
    }

    private String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(bytes.length * 2);
            // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters.
            for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return output.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    // Deletes the least recently used cached images until the cache fits MAX_DISK_BYTES.
    private void pruneDiskCache() {
        File directory = new File(context.getCacheDir(), "artwork-v1");
        // Only ".img" files are counted, so leftover ".part" files are neither measured nor
        // deleted.
        File[] files = directory.listFiles(item -> item.isFile() && item.getName().endsWith(".img"));
        if (files == null || files.length == 0) return;
        ArrayList<File> list = new ArrayList<>(Arrays.asList(files));
        // Oldest modification time first, matching the refresh in loadBitmap.
        list.sort((first, second) -> Long.compare(first.lastModified(), second.lastModified()));
        long total = 0;
        for (File file : list) total += file.length();
        for (File file : list) {
            if (total <= MAX_DISK_BYTES) return;
            long size = file.length();
            // A failed delete leaves the total unchanged, so the loop moves on to the next file.
            if (file.delete()) total -= size;
        }
    }

    private void copyBounded(InputStream input, File target) throws Exception {
        byte[] buffer = new byte[16 * 1024];
        int total = 0, count;
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target), 32 * 1024)) {
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // The int total cannot overflow since reading stops just past 12 MiB.
                if (total > MAX_DOWNLOAD_BYTES) throw new IllegalArgumentException("Image exceeds safe limit");
                output.write(buffer, 0, count);
            }
        }
    }

    private Bitmap decodeSampled(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions; a file that is not a decodable image leaves
        // them at zero or below and yields null.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int size = 1;
        // Sampling doubles while half the longest edge stays at least 640: 3000 px gives size 4
        // and a 750 px decode, while a 600 px image stays at size 1.
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / (size * 2) >= MAX_IMAGE_EDGE) size *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = size;
        // RGB_565 uses half the memory of ARGB_8888 but drops transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
