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
            List<Object> items = new ArrayList<>();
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
            List<Object> clauses = new ArrayList<>();
            for (Object part : parts) {
                if (!StringsKt.isBlank((String) part)) {
                    clauses.add(part);
                }
            }
            String selection = CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null);
            if (StringsKt.isBlank(selection)) {
                selection = null;
            }
            // Arguments are gathered in clause order: type codes first, images before videos, then
            // the bucket id last, which matches the single ? of the bucket clause that follows the
            // type clause.
            ArrayList<String> selectionArgList = new ArrayList<>(10);
            if (all) {
                if (imagesAllowed) {
                    selectionArgList.add("1");
                }
                if (videosAllowed) {
                    selectionArgList.add("3");
                }
            }
            if (!StringsKt.isBlank(bucket)) {
                selectionArgList.add(bucket);
            }
            // An empty argument list is passed to the resolver as null rather than as an empty
            // array.
            if (selectionArgList.isEmpty()) {
                selectionArgList = null;
            }
            String[] selectionArgs = selectionArgList != null ? selectionArgList.toArray(new String[0]) : null;
            try {
                Cursor cursor = activity.getContentResolver().query(contentUri, projection, selection, selectionArgs, str);
                if (cursor != null) {
                    try {
                        // Column indexes are looked up once. A missing column gives a negative
                        // index, and the matching field falls back to "" or 0 below.
                        int idIndex = cursor.getColumnIndex("_id");
                        int nameIndex = cursor.getColumnIndex("_display_name");
                        int mimeIndex = cursor.getColumnIndex("mime_type");
                        int dateIndex = cursor.getColumnIndex("date_added");
                        int sizeIndex = cursor.getColumnIndex("_size");
                        int bucketIdIndex = cursor.getColumnIndex("bucket_id");
                        int bucketNameIndex = cursor.getColumnIndex("bucket_display_name");
                        int dataIndex = cursor.getColumnIndex("_data");
                        int mediaTypeIndex = cursor.getColumnIndex("media_type");
                        int count = 0;
                        // moveToNext runs before the size test, so once maxCount items exist the
                        // loop advances one extra row and stops. Example: offset 20 and maxCount
                        // 10 drop the first 20 rows and return the next 10.
                        while (cursor.moveToNext() && items.size() < maxCount) {
                            // Without an _id column no row is skipped or used, so the whole cursor
                            // is walked and the list stays empty.
                            if (idIndex >= 0) {
                                // Rows before the requested offset are skipped
                                if (count < offset) {
                                    count++;
                                    continue;
                                }
                                String uriString = ContentUris.withAppendedId(contentUri, cursor.getLong(idIndex)).toString();
                                String name;
                                if (nameIndex < 0 || (name = cursor.getString(nameIndex)) == null) {
                                    name = "";
                                }
                                String mime;
                                if (mimeIndex < 0 || (mime = cursor.getString(mimeIndex)) == null) {
                                    mime = "";
                                }
                                long size = 0L;
                                long dateAdded = dateIndex >= 0 ? cursor.getLong(dateIndex) : 0L;
                                if (sizeIndex >= 0) {
                                    size = cursor.getLong(sizeIndex);
                                }
                                String albumId;
                                if (bucketIdIndex < 0 || (albumId = cursor.getString(bucketIdIndex)) == null) {
                                    albumId = "";
                                }
                                String albumName;
                                if (bucketNameIndex < 0 || (albumName = cursor.getString(bucketNameIndex)) == null) {
                                    albumName = "";
                                }
                                String path;
                                if (dataIndex < 0 || (path = cursor.getString(dataIndex)) == null) {
                                    path = "";
                                }
                                boolean isVideo;
                                // In "all" mode each row decides its kind from media_type 3 or
                                // from a check of its mime against "video/". Otherwise every row
                                // takes the requested kind.
                                if (all) {
                                    isVideo = (mediaTypeIndex >= 0 && cursor.getInt(mediaTypeIndex) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) || StringsKt.startsWith(mime, "video/", false);
                                } else {
                                    isVideo = video;
                                }
                                Uri uri = Uri.parse(uriString);
                                // The thumbnail path comes from the activity for every returned
                                // row, using the parsed uri, the kind and the _data path.
                                String cacheThumbnail = activity.getThumbnailPath(uri, isVideo, path);
                                String kind = "image";
                                if (isVideo) {
                                    kind = "video";
                                }
                                Pair[] pairs = new Pair[10];
                                pairs[0] = new Pair("kind", kind);
                                pairs[1] = new Pair("uri", uriString);
                                pairs[2] = new Pair("path", path);
                                pairs[3] = new Pair("thumbnailPath", cacheThumbnail);
                                pairs[4] = new Pair("name", name);
                                pairs[5] = new Pair("mime", mime);
                                pairs[6] = new Pair("dateAdded", Long.valueOf(dateAdded));
                                pairs[7] = new Pair("size", Long.valueOf(size));
                                pairs[8] = new Pair("albumId", albumId);
                                pairs[9] = new Pair("albumName", albumName);
                                items.add(MapsKt.mapOf(pairs));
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
                arr = items;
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
