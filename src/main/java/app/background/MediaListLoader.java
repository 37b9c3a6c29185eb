/*
 * Lists the device's images, videos or both for one page of a gallery, filtered by album and
 * ordered by a chosen sort. b checks the media permissions from the activity and builds a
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

import n3.k4_2;
import n3.y4_2;

public final class MediaListLoader implements O5.a_2 {
    public final MainActivity activity;
    public final int limit;
    public final int offset;
    public final m5.o_2 result;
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
        m5.o_2 result
    ) {
        this.activity = activity;
        this.type = type;
        this.limit = limit;
        this.offset = offset;
        this.bucketId = bucketId;
        this.sort = sort;
        this.result = result;
    }

    @Override public final Object b() {
        final MainActivity activity = this.activity;
        final String type = this.type;
        final int limit = this.limit;
        int offset = this.offset;
        final String bucket = this.bucketId;
        final String sort = this.sort;
        final m5.o_2 result = this.result;
        // arr keeps this initial value unless the query finishes, and it is what gets reported
        // when permission is missing or the query throws.
        Object arr = D5.s_2.q;
        Map params = activity.getMediaPermissions();
        boolean all = type.equals("all");
        boolean video = type.equals("video");
        Object images = params.get("images");
        // A permission counts only when the map holds a Boolean under that key; an absent or
        // non-Boolean value is passed on as null.
        boolean imagesAllowed = P5.g.a(images instanceof Boolean ? (Boolean) images : null, Boolean.TRUE);
        Object videos = params.get("videos");
        boolean videosAllowed = P5.g.a(videos instanceof Boolean ? (Boolean) videos : null, Boolean.TRUE);
        boolean allowed;
        // For "all", either permission is enough, because the query then asks only for the kinds
        // that are allowed. Any type other than "all" or "video" is treated as images.
        if (all) {
            allowed = imagesAllowed || videosAllowed;
        } else if (video) {
            Object value = params.get("videos");
            allowed = P5.g.a(value instanceof Boolean ? (Boolean) value : null, Boolean.TRUE);
        } else {
            Object value = params.get("images");
            allowed = P5.g.a(value instanceof Boolean ? (Boolean) value : null, Boolean.TRUE);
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
            // maxCount, computed by y4_2.c from limit and the values 1 and 120, is the most items
            // this call returns.
            int maxCount = y4_2.c(limit, 1, 120);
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
                typeSelection = "media_type IN (" + D5.j_2.q(args, ",", null, null, new U.f_2(10), 30) + ")";
            } else {
                typeSelection = "";
            }
            String bucketSelection;
            // The bucket clause appears only when bucket passes the V5.g.q test, and in that case
            // bucket is also appended to the arguments.
            if (!V5.g.q(bucket)) {
                bucketSelection = "bucket_id = ?";
            } else {
                bucketSelection = null;
            }
            // The type and bucket clauses are joined with AND after dropping those V5.g.q rejects.
            // A selection V5.g.q rejects becomes null, so with neither filter the whole collection
            // is queried.
            Iterable parts = D5.k_2.c(new String[]{typeSelection, bucketSelection == null ? "" : bucketSelection});
            List<Object> damper = new ArrayList<>();
            for (Object part : parts) {
                if (!V5.g.q((String) part)) {
                    damper.add(part);
                }
            }
            String selection = D5.j_2.q(damper, " AND ", null, null, null, 62);
            if (V5.g.q(selection)) {
                selection = null;
            }
            // Arguments are gathered in clause order: type codes first, images before videos, then
            // the bucket id last, which matches the single ? of the bucket clause that follows the
            // type clause.
            E5.c_2 c_2Var = new E5.c_2(10);
            if (all) {
                if (imagesAllowed) {
                    c_2Var.add("1");
                }
                if (videosAllowed) {
                    c_2Var.add("3");
                }
            }
            if (!V5.g.q(bucket)) {
                c_2Var.add(bucket);
            }
            c_2Var.h();
            c_2Var.s = true;
            if (c_2Var.r <= 0) {
                c_2Var = E5.c_2.t;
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
                                    isVideo = (index9 >= 0 && cursor.getInt(index9) == 3) || V5.o_2.j(mime, "video/", false);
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
                                C5.d pair = new C5.d("kind", str4);
                                C5.d[] arr6 = new C5.d[10];
                                arr6[0] = pair;
                                C5.d pair2 = new C5.d("uri", uri2);
                                arr6[1] = pair2;
                                C5.d pair3 = new C5.d("path", path);
                                arr6[2] = pair3;
                                C5.d pair4 = new C5.d("thumbnailPath", cacheThumbnail);
                                arr6[3] = pair4;
                                C5.d pair5 = new C5.d("name", name);
                                arr6[4] = pair5;
                                C5.d pair6 = new C5.d("mime", mime);
                                arr6[5] = pair6;
                                C5.d pair7 = new C5.d("dateAdded", Long.valueOf(dateAdded));
                                arr6[6] = pair7;
                                C5.d pair8 = new C5.d("size", Long.valueOf(size));
                                arr6[7] = pair8;
                                C5.d pair9 = new C5.d("albumId", albumId);
                                arr6[8] = pair9;
                                C5.d pair10 = new C5.d("albumName", albumName);
                                arr6[9] = pair10;
                                item.add(D5.v_2.f(arr6));
                            }
                        }
                    } catch (Throwable th) {
                        // On any Throwable while reading, the cursor and the throwable go to
                        // k4_2.a before the throwable is rethrown; the cursor is closed directly
                        // only on the normal path.
                        k4_2.a(cursor, th);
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
        // The reply is posted to the UI thread in every case, and b returns C5.j_2.a regardless of
        // outcome.
        activity.runOnUiThread(new SuccessNotifier(result, arr, 2));
        return C5.j_2.a;
    }
}
