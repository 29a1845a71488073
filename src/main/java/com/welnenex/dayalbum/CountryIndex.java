/*
 * Tags calendar days with the foreign countries or domestic regions where their media were taken,
 * one month at a time on a single worker thread. prepare picks each month's items whose shot flag
 * is false and queues the months whose signature differs from the last resolved one, nearest to
 * the initial month first. next hands the oldest queued month to the worker. The worker reads GPS
 * data from EXIF or video metadata, maps it through two geometry files and caches the result per
 * item. It then posts back to the main thread, which replaces that month's days and chains to the
 * next month.
 */
package com.welnenex.dayalbum;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CountryIndex {
    interface Listener { void changed(); }
    final Context context;
    Listener listener;
    private JSONObject cache;
    private CountryGeometry geometry, domesticGeometry;
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Map<LocalDate, SortedSet<String>> days = new HashMap<>();
    final LinkedHashMap<YearMonth, List<MainActivity.Photo>> pending = new LinkedHashMap<>();
    final Map<YearMonth, String> resolved = new HashMap<>();
    boolean loading = false, unavailable = false, closed = false;
    /**
     * checked and total are progress for the active month. revision grows each time a month's
     * entries in days are replaced or removed.
     */
    int checked = 0, total = 0, revision = 0;
    /**
     * These track the month currently on the worker, so prepare does not queue the same work again
     * while it runs.
     */
    private boolean running = false; private YearMonth activeMonth; private String activeSignature;

    CountryIndex(Context context) { this.context = context.getApplicationContext(); }
    /**
     * Returns true once either the older or the current cache key has been written.
     */
    boolean hasCachedResults() { return context.getSharedPreferences("country-cache-v1", Context.MODE_PRIVATE).contains("photos") || context.getSharedPreferences("country-cache-v1", Context.MODE_PRIVATE).contains("photos-domestic-v1"); }

    String name(LocalDate day) {
        SortedSet<String> names = days.get(day); if (names == null) return "";
        List<String> labels = new ArrayList<>();
        // Entries prefixed "KR:" are region names shown without the prefix. Others are country
        // codes shown by their Korean display name. Labels keep the set's sorted order and are
        // joined with a middle dot.
        for (String value : names) labels.add(value.startsWith("KR:") ? value.substring(3) : new Locale("", value).getDisplayCountry(Locale.KOREAN));
        return String.join("·", labels);
    }

    int tint(LocalDate day) {
        SortedSet<String> names = days.get(day);
        if (names == null || names.isEmpty()) return 0;
        int[] tints = {0xfff5ebd8, 0xffe6eef9, 0xffeee6f4, 0xffe0f0e9};
        // The colour comes from the hash of the alphabetically first entry, so the same leading
        // place always gets the same tint. floorMod keeps the index non-negative for negative hash
        // codes.
        return tints[Math.floorMod(names.first().hashCode(), tints.length)];
    }

    static String signature(List<MainActivity.Photo> photos) {
        StringBuilder value = new StringBuilder();
        // The signature changes if any item's id, modified time, size or day changes, or if the
        // list order changes.
        for (MainActivity.Photo photo : photos) value.append(photo.id).append(':').append(photo.modified).append(':').append(photo.size).append(':').append(photo.day).append(';');
        return value.toString();
    }

    void prepare(List<MainActivity.Photo> photos, int year, int initialMonth) {
        // Entries for days that no longer have any item are dropped, and the queue is rebuilt from
        // scratch.
        if (closed) return; Set<LocalDate> keep = new HashSet<>(); for (MainActivity.Photo photo : photos) keep.add(photo.day); days.keySet().retainAll(keep); pending.clear();
        List<Integer> order = new ArrayList<>(); order.add(initialMonth);
        // The order is the initial month first, then alternating earlier and later months. For
        // example, initial month 3 gives 3, 2, 4, 1, 5, 6, and so on up to 12.
        for (int distance = 1; distance < 12; distance++) { if (initialMonth - distance >= 1) order.add(initialMonth - distance); if (initialMonth + distance <= 12) order.add(initialMonth + distance); }
        for (int number : order) {
            YearMonth month = YearMonth.of(year, number); List<MainActivity.Photo> candidates = new ArrayList<>();
            for (MainActivity.Photo photo : photos) if (!photo.shot && YearMonth.from(photo.day).equals(month)) candidates.add(photo);
            String value = signature(candidates);
            // A month with no candidates has its days cleared, with revision bumped only if
            // something was removed, and is marked resolved. Otherwise the month is queued only if
            // its signature is new and is not the one already running.
            if (candidates.isEmpty()) { if (days.keySet().removeIf(day -> YearMonth.from(day).equals(month))) revision++; resolved.put(month, value); }
            else if (!value.equals(resolved.get(month)) && (!month.equals(activeMonth) || !value.equals(activeSignature))) pending.put(month, candidates);
        }
        next();
    }

    void next() {
        // running keeps the work to one month at a time. The next month starts from the
        // main-thread post at the end of the current one.
        if (closed || running) return;
        if (pending.isEmpty()) { loading = false; notifyChanged(); return; }
        YearMonth month = pending.keySet().iterator().next(); List<MainActivity.Photo> photos = pending.remove(month); String value = signature(photos); activeMonth = month; activeSignature = value; running = true; loading = true; checked = 0; total = photos.size(); notifyChanged();
        worker.execute(() -> { Map<LocalDate, SortedSet<String>> found = new HashMap<>(); boolean failed = false; try {
            // The cache is loaded lazily on the worker from the current key, falling back to the
            // older key. If parsing fails it starts empty.
            if (cache == null) { try { String cached = context.getSharedPreferences("country-cache-v1", Context.MODE_PRIVATE).getString("photos-domestic-v1", null); cache = new JSONObject(cached == null ? context.getSharedPreferences("country-cache-v1", Context.MODE_PRIVATE).getString("photos", "{}") : cached); } catch (Exception ignored) { cache = new JSONObject(); } }
            // Older caches stored plain "KR" for domestic photos; drop them so they get resolved to regions.
            if (!context.getSharedPreferences("country-cache-v1", Context.MODE_PRIVATE).contains("photos-domestic-v1")) { List<String> stale = new ArrayList<>(); for (Iterator<String> keys = cache.keys(); keys.hasNext();) { String key = keys.next(); if (cache.optString(key).equals("KR")) stale.add(key); } for (String key : stale) cache.remove(key); }
            // The cache key leaves out the day, and a cached empty string is never looked up
            // again. Video locations are parsed as signed latitude followed by signed longitude.
            // For example, "+12.5-45.25/" gives 12.5 and -45.25. If the thread is interrupted, the
            // loop returns without posting any results.
            int done = 0; for (MainActivity.Photo photo : photos) { if (Thread.currentThread().isInterrupted()) return; String key = photo.id + ":" + photo.modified + ":" + photo.size; String code = cache.has(key) ? cache.optString(key, "") : null; if (code == null) { try { String country = ""; if (photo.video) { MediaMetadataRetriever retriever = new MediaMetadataRetriever(); try { retriever.setDataSource(context, MediaStore.setRequireOriginal(photo.uri)); String position = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION); if (position != null) { Matcher matcher = Pattern.compile("([+-][0-9]+(?:\\.[0-9]+)?)([+-][0-9]+(?:\\.[0-9]+)?)/?").matcher(position); if (matcher.matches()) country = country(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2))); } } finally { retriever.close(); } } else try (InputStream stream = context.getContentResolver().openInputStream(MediaStore.setRequireOriginal(photo.uri))) { if (stream == null) throw new IOException("Photo unavailable"); ExifInterface exif = new ExifInterface(stream); float[] point = new float[2]; if (exif.getLatLong(point)) country = country(point[0], point[1]); }
            // A SecurityException ends the whole month through the outer catch. Any other error on
            // one item marks the month failed but moves on, and that item is left uncached.
            cache.put(key, code = country==null?"":country); } catch (SecurityException error) { throw error; } catch (Exception error) { failed = true; continue; } }
            // Plain "KR" codes are cached but never added to days. Progress is posted every 24
            // items. When the month finishes, its days are replaced even if something failed, but
            // a failed month is not marked resolved, so a later prepare queues it again, and
            // unavailable stays set.
            if (!code.isEmpty() && !code.equals("KR")) found.computeIfAbsent(photo.day, ignored -> new TreeSet<>()).add(code); done++; int progress = done; if (progress % 24 == 0) main.post(() -> { if (!closed) { checked = progress; notifyChanged(); } }); } context.getSharedPreferences("country-cache-v1", Context.MODE_PRIVATE).edit().putString("photos-domestic-v1", cache.toString()).apply();
        } catch (Exception ignored) { failed = true; } final boolean finished = failed; main.post(() -> { if (closed) return; days.keySet().removeIf(day -> YearMonth.from(day).equals(month)); days.putAll(found); revision++; if (!finished) resolved.put(month, value); unavailable |= finished; checked = total; running = false; activeMonth = null; activeSignature = null; notifyChanged(); next(); }); });
    }

    void notifyChanged() { Listener listener = this.listener; if (listener != null) listener.changed(); }
    /**
     * After close, posted results and calls to prepare or next do nothing, and shutdownNow
     * interrupts the worker.
     */
    void close() { closed = true; listener = null; pending.clear(); worker.shutdownNow(); }
    String label(LocalDate day) { return name(day); }

    /**
     * The domestic regions file is checked first, and a hit returns "KR:" plus the region code.
     * Otherwise the world file answers. Each file is loaded on first use.
     */
    String country(double latitude, double longitude) throws IOException {
        if (domesticGeometry == null) domesticGeometry = new CountryGeometry(context.getAssets().open("korea-regions.bin"));
        String domestic = domesticGeometry.country(latitude, longitude); if (domestic != null) return "KR:" + domestic;
        if (geometry == null) geometry = new CountryGeometry(context.getAssets().open("countries.bin")); return geometry.country(latitude, longitude);
    }
}
