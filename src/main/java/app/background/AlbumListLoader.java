/*
 * Builds the album list for a media picker. invoke gates on the same image and video permissions as the
 * media page loader, queries MediaStore for id and bucket columns newest first, and groups rows by
 * bucket id into maps holding id, title, count and coverUri. Because rows arrive newest first and
 * an album map is created on its bucket's first row, each coverUri points at that bucket's newest
 * item. The albums are ordered with EntryComparator(3) and sent on the UI thread through
 * TaskRunner kind 1. Without permission, or after a failed query, the initial value of albums is
 * sent instead.
 */
package app.background;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.velrinia.mobile.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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

public final class AlbumListLoader implements Function0 {
    public final MainActivity activity;
    public final MethodChannel.Result result;
    public final String type;

    public AlbumListLoader(
        MainActivity activity,
        String type,
        MethodChannel.Result result
    ) {
        this.activity = activity;
        this.type = type;
        this.result = result;
    }

    @Override public final Object invoke() {
        final MainActivity activity = this.activity;
        final String type = this.type;
        final MethodChannel.Result result = this.result;
        // albums is replaced only after the cursor has been read completely, so a partial grouping
        // is never reported.
        Object albums = CollectionsKt.emptyList();
        final Map params = activity.getMediaPermissions();
        boolean all = type.equals("all");
        boolean video = type.equals("video");
        Object images = params.get("images");
        boolean imagesAllowed = Intrinsics.areEqual(images instanceof Boolean ? (Boolean) images : null, Boolean.TRUE);
        Object videos = params.get("videos");
        boolean videosAllowed = Intrinsics.areEqual(videos instanceof Boolean ? (Boolean) videos : null, Boolean.TRUE);
        boolean allowed;
        // For "all", either permission suffices; any type other than "all" or "video" reads
        // images.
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
            String[] projection = new String[]{"_id", "bucket_id", "bucket_display_name", "date_added"};
            String selection;
            // Only the Files URI mixes kinds, so only "all" mode filters by media_type, with 1 for
            // images and 3 for videos as permitted.
            if (all) {
                List<Integer> args = new ArrayList<>();
                if (imagesAllowed) {
                    args.add(Integer.valueOf(1));
                }
                if (videosAllowed) {
                    args.add(Integer.valueOf(3));
                }
                selection = "media_type IN (" + CollectionsKt.joinToString(args, ",", "", "", -1, "...", it -> "?") + ")";
            } else {
                selection = null;
            }
            String[] selectionArgs;
            if (all) {
                ArrayList<String> selectionArgList = new ArrayList<>(10);
                if (imagesAllowed) {
                    selectionArgList.add("1");
                }
                if (videosAllowed) {
                    selectionArgList.add("3");
                }
                // The arguments carry the same codes in the same order as the clause. In
                // single-kind mode both selection and arguments are null.
                selectionArgs = selectionArgList.toArray(new String[0]);
            } else {
                selectionArgs = null;
            }
            // linkedHashMap maps each bucket id to its album map and keeps buckets in the order
            // they were first seen.
            LinkedHashMap linkedHashMap = new LinkedHashMap<>();
            boolean loaded = false;
            try {
                Cursor cursor = activity.getContentResolver().query(contentUri, projection, selection, selectionArgs, "date_added DESC");
                if (cursor != null) {
                    try {
                        int idIndex = cursor.getColumnIndex("_id");
                        int bucketIdIndex = cursor.getColumnIndex("bucket_id");
                        int nameIndex = cursor.getColumnIndex("bucket_display_name");
                        while (cursor.moveToNext()) {
                            // Rows are used only when both the _id and bucket_id columns exist. A
                            // missing display name just gives an empty title before the fallback.
                            if (idIndex >= 0 && bucketIdIndex >= 0) {
                                long id = cursor.getLong(idIndex);
                                String bucketId = cursor.getString(bucketIdIndex);
                                // A null bucket id becomes "" before the isBlank test, so that test
                                // never receives null.
                                if (bucketId == null) {
                                    bucketId = "";
                                }
                                if (!StringsKt.isBlank(bucketId)) {
                                    String bucketName = "";
                                    if (nameIndex >= 0) {
                                        String name = cursor.getString(nameIndex);
                                        if (name != null) {
                                            bucketName = name;
                                        }
                                    }
                                    String title = StringsKt.trim(bucketName).toString();
                                    boolean hasLetter = false;
                                    // Example: a name of "123" has no letter and takes the
                                    // fallback title, while "Camera" is kept. Such albums still
                                    // stay separate, because grouping uses the bucket id, not the
                                    // title.
                                    for (int i = 0; i < title.length(); i++) {
                                        if (Character.isLetter(title.charAt(i))) {
                                            hasLetter = true;
                                            break;
                                        }
                                    }
                                    // Albums without a readable name share one fallback title
                                    if (!hasLetter) {
                                        title = "Другие";
                                    }
                                    Object albumEntry = linkedHashMap.get(bucketId);
                                    // A new album starts with count 0 and takes its coverUri from
                                    // this first row; the increment below then makes the count 1.
                                    if (albumEntry == null) {
                                        String coverUri = ContentUris.withAppendedId(contentUri, id).toString();
                                        Pair[] pairs = {new Pair("id", bucketId), new Pair("title", title), new Pair("count", Integer.valueOf(0)), new Pair("coverUri", coverUri)};
                                        LinkedHashMap album = new LinkedHashMap<>(MapsKt.mapCapacity(4));
                                        albumEntry = album;
                                        MapsKt.putAll(album, pairs);
                                        linkedHashMap.put(bucketId, albumEntry);
                                    }
                                    Map albumMap = (Map) albumEntry;
                                    Object countValue = albumMap.get("count");
                                    // A count that is not an Integer is read as 0, so the
                                    // increment restarts from 1.
                                    int count = countValue instanceof Integer ? (Integer) countValue : 0;
                                    albumMap.put("count", Integer.valueOf(count + 1));
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // The cursor and the throwable go to closeFinally, and the throwable is
                        // rethrown. The outer catch takes Exceptions, which leaves loaded false.
                        CloseableKt.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                }
                loaded = true;
            } catch (Exception e) {
                // A failed query reports the empty list
            }
            // Sorting runs only on a complete map, and its result replaces albums.
            if (loaded) {
                albums = CollectionsKt.sortedWith(linkedHashMap.values(), new EntryComparator(3));
            }
        }
        activity.runOnUiThread(new TaskRunner(1, result, albums));
        return Unit.INSTANCE;
    }
}
