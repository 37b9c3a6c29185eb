/*
 * Lists the device's images, videos or both for one page of a gallery, filtered by album and
 * ordered by a chosen sort. invoke checks the media permissions from the activity and builds a
 * MediaStore query from type, bucketId and sort. It then walks the cursor, skipping offset rows
 * and collecting at most maxCount rows, and turns each row into a ten-key map. Whatever the
 * outcome, the reply goes to the UI thread through SuccessNotifier with either the collected list
 * or the initial value of arr, so a denied permission or a failed query still produces exactly one
 * reply.
 */
package app.background;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.velrinia.mobile.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;

public final class MediaListLoader implements Function0 {
    public final MainActivity activity;
    public final int limit;
    public final int offset;
    public final MethodChannel.Result result;
    public final String sort;
    public final String type;
    public final String bucketId;

    public MediaListLoader(
        MainActivity activity,
        String type,
        int limit,
        int offset,
        String bucketId,
        String sort,
        MethodChannel.Result result
    ) {
        this.activity = activity;
        this.type = type;
        this.limit = limit;
        this.offset = offset;
        this.bucketId = bucketId;
        this.sort = sort;
        this.result = result;
    }

    @Override public final Object invoke() {
        final MainActivity activity = this.activity;
        final String type = this.type;
        final int limit = this.limit;
        int offset = this.offset;
        final String bucket = this.bucketId;
        final String sort = this.sort;
        final MethodChannel.Result result = this.result;
        // arr keeps this initial value unless the query finishes, and it is what gets reported
        // when permission is missing or the query throws.
        Object arr = CollectionsKt.emptyList();
        Map params = activity.getMediaPermissions();
        boolean all = type.equals("all");
        boolean video = type.equals("video");
        Object images = params.get("images");
        // A permission counts only when the map holds a Boolean under that key; an absent or
        // non-Boolean value is passed on as null.
        boolean imagesAllowed = Intrinsics.areEqual(images instanceof Boolean ? (Boolean) images : null, Boolean.TRUE);
        Object videos = params.get("videos");
        boolean videosAllowed = Intrinsics.areEqual(videos instanceof Boolean ? (Boolean) videos : null, Boolean.TRUE);
        boolean allowed;
        // For "all", either permission is enough, because the query then asks only for the kinds
        // that are allowed. Any type other than "all" or "video" is treated as images.
        if (all) {
            allowed = imagesAllowed || videosAllowed;
        } else if (video) {
            Object value = params.get("videos");
            allowed = Intrinsics.areEqual(value instanceof Boolean ? (Boolean) value : null, Boolean.TRUE);
        } else {
            Object value = params.get("images");
            allowed = Intrinsics.areEqual(value instanceof Boolean ? (Boolean) value : null, Boolean.TRUE);
        }
        if (allowed) {
            Uri contentUri;
            if (all) {
                contentUri = MediaStore.Files.getContentUri("external");
            } else if (video) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            String[] projection = new String[]{"_id", "_display_name", "mime_type", "date_added", "_size", "bucket_id", "bucket_display_name", "_data", "media_type"};
            List<Object> item = new ArrayList<>();
            // maxCount, computed by coerceIn from limit and the values 1 and 120, is the most items
            // this call returns.
            int maxCount = RangesKt.coerceIn(limit, 1, 120);
            if (offset < 0) {
                offset = 0;
            }
            String str;
            // Unknown sort values fall back to newest first. For example, "size" orders by _size
            // descending and "name" sorts case-insensitively ascending.
            switch (sort) {
                case "size":
                    str = "_size DESC";
                    break;
                case "name":
                    str = "_display_name COLLATE NOCASE ASC";
                    break;
                case "oldest":
                    str = "date_added ASC";
                    break;
                default:
                    str = "date_added DESC";
                    break;
            }
            String typeSelection;
            if (all) {
                List<Integer> args = new ArrayList<>();
                if (imagesAllowed) {
                    args.add(Integer.valueOf(1));
                }
                if (videosAllowed) {
                    args.add(Integer.valueOf(3));
                }
                // The type clause is added only in "all" mode, listing code 1 for images and 3 for
                // videos according to the permissions; the single-kind URIs already hold one kind.
                typeSelection = "media_type IN (" + CollectionsKt.joinToString(args, ",", "", "", -1, "...", it -> "?") + ")";
            } else {
                typeSelection = "";
            }
            String bucketSelection;
            // The bucket clause appears only when bucket passes the isBlank test, and in that case
            // bucket is also appended to the arguments.
            if (!StringsKt.isBlank(bucket)) {
                bucketSelection = "bucket_id = ?";
            } else {
                bucketSelection = null;
            }
            // The type and bucket clauses are joined with AND after dropping the blank ones.
            // A blank selection becomes null, so with neither filter the whole collection
            // is queried.
            Iterable parts = CollectionsKt.listOf(new String[]{typeSelection, bucketSelection == null ? "" : bucketSelection});
            List<Object> damper = new ArrayList<>();
            for (Object part : parts) {
                if (!StringsKt.isBlank((String) part)) {
                    damper.add(part);
                }
            }
            String selection = CollectionsKt.joinToString(damper, " AND ", "", "", -1, "...", null);
            if (StringsKt.isBlank(selection)) {
                selection = null;
            }
            // Arguments are gathered in clause order: type codes first, images before videos, then
            // the bucket id last, which matches the single ? of the bucket clause that follows the
            // type clause.
            ArrayList<String> c_2Var = new ArrayList<>(10);
            if (all) {
                if (imagesAllowed) {
                    c_2Var.add("1");
                }
                if (videosAllowed) {
                    c_2Var.add("3");
                }
            }
            if (!StringsKt.isBlank(bucket)) {
                c_2Var.add(bucket);
            }
            // An empty argument list is passed to the resolver as null rather than as an empty
            // array.
            if (c_2Var.isEmpty()) {
                c_2Var = null;
            }
            String[] selectionArgs = c_2Var != null ? (String[]) c_2Var.toArray(new String[0]) : null;
            try {
                Cursor cursor = activity.getContentResolver().query(contentUri, projection, selection, selectionArgs, str);
                if (cursor != null) {
                    try {
                        // Column indexes are looked up once. A missing column gives a negative
                        // index, and the matching field falls back to "" or 0 below.
                        int index7 = cursor.getColumnIndex("_id");
                        int index = cursor.getColumnIndex("_display_name");
                        int index2 = cursor.getColumnIndex("mime_type");
                        int index3 = cursor.getColumnIndex("date_added");
                        int index4 = cursor.getColumnIndex("_size");
                        int index5 = cursor.getColumnIndex("bucket_id");
                        int index6 = cursor.getColumnIndex("bucket_display_name");
                        int index8 = cursor.getColumnIndex("_data");
                        int index9 = cursor.getColumnIndex("media_type");
                        int count = 0;
                        // moveToNext runs before the size test, so once maxCount items exist the
                        // loop advances one extra row and stops. Example: offset 20 and maxCount
                        // 10 drop the first 20 rows and return the next 10.
                        while (cursor.moveToNext() && item.size() < maxCount) {
                            // Without an _id column no row is skipped or used, so the whole cursor
                            // is walked and the list stays empty.
                            if (index7 >= 0) {
                                // Rows before the requested offset are skipped
                                if (count < offset) {
                                    count++;
                                    continue;
                                }
                                String uri2 = ContentUris.withAppendedId(contentUri, cursor.getLong(index7)).toString();
                                String name;
                                if (index < 0 || (name = cursor.getString(index)) == null) {
                                    name = "";
                                }
                                String mime;
                                if (index2 < 0 || (mime = cursor.getString(index2)) == null) {
                                    mime = "";
                                }
                                long size = 0L;
                                long dateAdded = index3 >= 0 ? cursor.getLong(index3) : 0L;
                                if (index4 >= 0) {
                                    size = cursor.getLong(index4);
                                }
                                String albumId;
                                if (index5 < 0 || (albumId = cursor.getString(index5)) == null) {
                                    albumId = "";
                                }
                                String albumName;
                                if (index6 < 0 || (albumName = cursor.getString(index6)) == null) {
                                    albumName = "";
                                }
                                String path;
                                if (index8 < 0 || (path = cursor.getString(index8)) == null) {
                                    path = "";
                                }
                                boolean isVideo;
                                // In "all" mode each row decides its kind from media_type 3 or
                                // from a check of its mime against "video/". Otherwise every row
                                // takes the requested kind.
                                if (all) {
                                    isVideo = (index9 >= 0 && cursor.getInt(index9) == 3) || StringsKt.startsWith(mime, "video/", false);
                                } else {
                                    isVideo = video;
                                }
                                Uri uri = Uri.parse(uri2);
                                // The thumbnail path comes from the activity for every returned
                                // row, using the parsed uri, the kind and the _data path.
                                String cacheThumbnail = activity.getThumbnailPath(uri, isVideo, path);
                                String str4 = "image";
                                if (isVideo) {
                                    str4 = "video";
                                }
                                Pair pair = new Pair("kind", str4);
                                Pair[] arr6 = new Pair[10];
                                arr6[0] = pair;
                                Pair pair2 = new Pair("uri", uri2);
                                arr6[1] = pair2;
                                Pair pair3 = new Pair("path", path);
                                arr6[2] = pair3;
                                Pair pair4 = new Pair("thumbnailPath", cacheThumbnail);
                                arr6[3] = pair4;
                                Pair pair5 = new Pair("name", name);
                                arr6[4] = pair5;
                                Pair pair6 = new Pair("mime", mime);
                                arr6[5] = pair6;
                                Pair pair7 = new Pair("dateAdded", Long.valueOf(dateAdded));
                                arr6[6] = pair7;
                                Pair pair8 = new Pair("size", Long.valueOf(size));
                                arr6[7] = pair8;
                                Pair pair9 = new Pair("albumId", albumId);
                                arr6[8] = pair9;
                                Pair pair10 = new Pair("albumName", albumName);
                                arr6[9] = pair10;
                                item.add(MapsKt.mapOf(arr6));
                            }
                        }
                    } catch (Throwable th) {
                        // On any Throwable while reading, the cursor and the throwable go to
                        // closeFinally before the throwable is rethrown; the cursor is closed directly
                        // only on the normal path.
                        CloseableKt.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                }
                // arr switches to the collected list only after reading ends without an exception.
                // A null cursor also lands here and yields an empty list.
                arr = item;
            } catch (Exception e) {
                // A failed query reports the empty list
            }
        }
        // The reply is posted to the UI thread in every case, and invoke returns Unit.INSTANCE regardless of
        // outcome.
        activity.runOnUiThread(new SuccessNotifier(result, arr, 2));
        return Unit.INSTANCE;
    }
}
