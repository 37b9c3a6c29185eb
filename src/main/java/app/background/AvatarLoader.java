/*
 * Loads circular notification avatars from a few allowed HTTPS hosts. It checks a 16-entry memory
 * cache first, then files in cacheDir/notification_avatars that are named from the URL's SHA-256
 * and expire after seven days. On a miss, loadAvatar queues the callback in pendingCallbacks under
 * lock, and only the first request per URL submits a TaskRunner kind 6. deliver later removes that
 * entry and runs every waiter on the main thread with the bitmap or null. Other helpers choose a
 * display name and draw a gradient placeholder.
 */
package app.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class AvatarLoader {
    /**
     * Side in pixels of every avatar and placeholder; decodeSampled keeps sampling until both
     * sides are at most twice this, 384.
     */
    private static final int TARGET_SIZE = 192;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, compared with a disk file's lastModified age.
     */
    private static final long CACHE_TTL_MS = 7 * 24 * 60 * 60 * 1000L;

    /**
     * With both threads busy and 32 tasks queued, AbortPolicy makes execute throw
     * RejectedExecutionException, which loadAvatar turns into a null delivery.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), new ThreadPoolExecutor.AbortPolicy());

    static {
        // idle core threads may exit as well
        executor.allowCoreThreadTimeOut(true);
    }

    public static final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    public static final BitmapLruCache avatarCache = new BitmapLruCache(16);

    public static final Object lock = new Object();
    /**
     * Guarded by lock. A key here means a fetch for that URL is in flight, and its list holds
     * every callback waiting on it.
     */
    public static final LinkedHashMap<String, List<Function1>> pendingCallbacks = new LinkedHashMap<>();

    // titles that are never used as a display name
    public static final Set skippedTitles = SetsKt.setOf(new String[]{"входящий звонок", "входящий звонок blog", "входящий звонок в blog", "новое сообщение", "уведомление", "blog"});

    /**
     * Never downloads. It returns null for a rejected URL or for a missing, expired or undecodable
     * file, and it puts a decoded circular bitmap in memory so later hits skip the disk.
     */
    public static Bitmap loadCachedAvatar(Context context, String avatarUrl) {
        Intrinsics.checkNotNullParameter(context, "context");
        String url = validateAvatarUrl(avatarUrl);
        if (url == null) return null;

        Bitmap memory = avatarCache.get(url);
        if (memory != null) return memory;

        File file = new File(new File(context.getCacheDir(), "notification_avatars"), sha256Hex(url) + ".png");
        // An expired file is deleted; for example, one modified eight days ago is past the limit
        // and yields null.
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > CACHE_TTL_MS) {
            if (file.isFile()) file.delete();
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) return null;
        
        Bitmap circular = makeCircular(bitmap);
        avatarCache.put(url, circular);
        return circular;
    }

    /**
     * Centre-crops to a square of the shorter side, scales it to TARGET_SIZE and draws it with
     * SRC_IN over a filled circle, so only pixels inside the circle remain. For example, 300×200
     * is cropped at x offset (300−200)/2 = 50. A source with a zero side is returned unchanged.
     */
    public static Bitmap makeCircular(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        if (size <= 0) return source;

        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, TARGET_SIZE, TARGET_SIZE, true);
        Bitmap result = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE, Bitmap.Config.ARGB_8888);
        
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        
        float radius = TARGET_SIZE / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        paint.setXfermode(null);
        
        return result;
    }

    /**
     * The callback runs at once on the calling thread for a rejected URL or a cache hit, and the
     * cache check may read disk on that thread. Otherwise it runs later on the main thread through
     * deliver.
     */
    public static void loadAvatar(Context context, String avatarUrl, Function1 callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        String validUrl = validateAvatarUrl(avatarUrl);
        if (validUrl == null) {
            callback.invoke(null);
            return;
        }

        Bitmap cached = loadCachedAvatar(context, validUrl);
        if (cached != null) {
            callback.invoke(cached);
            return;
        }

        // only the first request for a URL starts a download, later ones wait for it
        boolean shouldFetch;
        // Deciding under lock means two racing callers for the same URL can never both submit a
        // task.
        synchronized (lock) {
            List<Function1> list = pendingCallbacks.get(validUrl);
            if (list != null) {
                list.add(callback);
                shouldFetch = false;
            } else {
                pendingCallbacks.put(validUrl, CollectionsKt.mutableListOf(new Function1[]{callback}));
                shouldFetch = true;
            }
        }

        if (!shouldFetch) return;

        Context appContext = context.getApplicationContext();
        try {
            executor.execute(new TaskRunner(6, validUrl, appContext));
        } catch (RejectedExecutionException e) {
            deliver(validUrl, null);
        }
    }

    /**
     * Removes the waiters under lock and calls them afterwards on the main thread, all with the
     * same bitmap, which may be null. A request that arrives after the removal starts a new fetch.
     */
    public static void deliver(String validUrl, Bitmap bitmap) {
        List<Function1> callbacks;
        synchronized (lock) {
            List<Function1> list = pendingCallbacks.remove(validUrl);
            callbacks = list == null ? CollectionsKt.emptyList() : CollectionsKt.toList(list);
        }
        mainHandler.post(() -> {
            for (Function1 cb : callbacks) {
                cb.invoke(bitmap);
            }
        });
    }

    /**
     * A bounds-only pass rejects images with a non-positive side, a side over 8192, or more than
     * 25,000,000 pixels. The sample size then doubles until both sides fit within 384: 2000×1500
     * goes 1, 2, 4, 8 and decodes near 250×187.
     */
    public static Bitmap decodeSampled(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0 || width > 8192 || height > 8192 || (long) width * height > 25_000_000L) {
            return null;
        }

        int sampleSize = 1;
        while (width / sampleSize > TARGET_SIZE * 2 || height / sampleSize > TARGET_SIZE * 2) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Returns the text of StringsKt.trim(avatarUrl) only when the scheme is https, the host equals or sits
     * under one of the listed domains (compared in lower case), the port is absent or 443, and
     * there is no user info. Anything else, including a parse exception, gives null.
     */
    public static String validateAvatarUrl(String avatarUrl) {
        try {
            URL url = new URL(StringsKt.trim(avatarUrl).toString());
            String host = url.getHost().toLowerCase(Locale.ROOT);
            String urlStr = StringsKt.trim(avatarUrl).toString();

            boolean validHost = StringsKt.equals(url.getProtocol(), "https", false) && 
                               (host.equals("primary.example") || host.equals("www.primary.example") || host.endsWith(".primary.example") ||
                                host.equals("secondary.example") || host.endsWith(".secondary.example") ||
                                host.equals("s3.twcstorage.ru") || host.endsWith(".s3.twcstorage.ru"));
                                
            if (validHost && (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null) {
                return urlStr;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The same URL always gives the same digest, so the disk file name is stable; failures are
     * rethrown unchecked.
     */
    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes(Charsets.UTF_8));
            return ArraysKt.joinToString(bytes, "", "", "", -1, "...", b -> String.format("%02x", b));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Tries the first name, then the username, then the conversation name. Each is
     * whitespace-collapsed and cleaned through StringsKt.removePrefix with "@" and StringsKt.trim, and the first non-empty
     * one is cut by StringsKt.take to 120. Only the username is checked, lower-cased, against
     * skippedTitles. If all three are empty, a fixed default name is returned.
     */
    public static String pickDisplayName(String firstName, String username, String conversationName) {
        String res1 = StringsKt.trim(StringsKt.removePrefix(collapseSpaces(firstName), "@")).toString();
        if (res1.length() > 0) return StringsKt.take(res1, 120);

        String res2 = StringsKt.trim(StringsKt.removePrefix(collapseSpaces(username), "@")).toString();
        if (res2.length() > 0 && !skippedTitles.contains(res2.toLowerCase(Locale.ROOT))) {
            return StringsKt.take(res2, 120);
        }

        String res3 = StringsKt.trim(StringsKt.removePrefix(collapseSpaces(conversationName), "@")).toString();
        if (res3.length() > 0) return StringsKt.take(res3, 120);

        return "Пользователь";
    }

    public static Bitmap createPlaceholder(String name) {
        Bitmap result = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        
        // name must be non-null. The hues come from hash bits 0–8 and 9–17, each mod 360; hash
        // 1000 gives 128 and 1, so a given name always gets the same gradient.
        int hash = name.hashCode();
        float hue1 = (hash & 0x1FF) % 360;
        float hue2 = ((hash >>> 9) & 0x1FF) % 360;
        
        float[] hsv1 = new float[]{hue1, 0.70f, 0.92f};
        int color1 = Color.HSVToColor(hsv1);
        int color2 = Color.HSVToColor(new float[]{hue2, 0.72f, 0.78f});
        
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new android.graphics.LinearGradient(0, 0, TARGET_SIZE, TARGET_SIZE, color1, color2, android.graphics.Shader.TileMode.CLAMP));
        
        float radius = TARGET_SIZE / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        
        String text = collapseSpaces(name);
        // Takes the first code point so a surrogate pair stays whole; a name that collapses to
        // empty shows ?.
        String initial = text.isEmpty() ? "?" : new String(Character.toChars(text.codePointAt(0))).toUpperCase(Locale.ROOT);
        
        android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        textPaint.setTextSize(90.24F);
        textPaint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
        
        // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically.
        float textY = (TARGET_SIZE / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f);
        canvas.drawText(initial, TARGET_SIZE / 2f, textY, textPaint);
        
        return result;
    }

    /**
     * Splits on whitespace runs, drops empty pieces and rejoins the rest with single spaces; null
     * counts as empty. For example, "Anna   Maria" becomes "Anna Maria".
     */
    public static String collapseSpaces(String input) {
        String trimmed = StringsKt.trim(input == null ? "" : input).toString();
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\\s+");
        
        Iterable<String> split;
        java.util.regex.Matcher matcher = pattern.matcher(trimmed);
        if (!matcher.find()) {
            split = CollectionsKt.listOf(trimmed.toString());
        } else {
            ArrayList<String> list = new ArrayList<>(10);
            int index = 0;
            do {
                list.add(trimmed.subSequence(index, matcher.start()).toString());
                index = matcher.end();
            } while (matcher.find());
            list.add(trimmed.subSequence(index, trimmed.length()).toString());
            split = list;
        }

        ArrayList<String> filtered = new ArrayList<>();
        for (String part : split) {
            if (part.length() > 0) filtered.add(part);
        }
        return CollectionsKt.joinToString(filtered, " ", "", "", -1, "...", null);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable propagates as it is; the return type only
        // lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
