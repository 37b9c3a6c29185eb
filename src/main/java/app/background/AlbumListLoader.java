/*
 * Builds the album list for a media picker. b gates on the same image and video permissions as the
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import n3.k4_2;

public final class AlbumListLoader implements O5.a_2 {
    public final MainActivity activity;
    public final m5.o_2 result;
    public final String type;

    public AlbumListLoader(
        MainActivity activity,
        String type,
        m5.o_2 result
    ) {
        this.activity = activity;
        this.type = type;
        this.result = result;
    }

    @Override public final Object b() {
        final MainActivity activity = this.activity;
        final String type = this.type;
        final m5.o_2 result = this.result;
        // albums is replaced only after the cursor has been read completely, so a partial grouping
        // is never reported.
        Object albums = D5.s_2.q;
        final Map params = activity.getMediaPermissions();
        boolean all = type.equals("all");
        boolean video = type.equals("video");
        Object images = params.get("images");
        boolean imagesAllowed = P5.g.a(images instanceof Boolean ? (Boolean) images : null, Boolean.TRUE);
        Object videos = params.get("videos");
        boolean videosAllowed = P5.g.a(videos instanceof Boolean ? (Boolean) videos : null, Boolean.TRUE);
        boolean allowed;
        // For "all", either permission suffices; any type other than "all" or "video" reads
        // images.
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
                selection = "media_type IN (" + D5.j_2.q(args, ",", null, null, new U.f_2(10), 30) + ")";
            } else {
                selection = null;
            }
            String[] selectionArgs;
            if (all) {
                E5.c_2 c_2Var = new E5.c_2(10);
                if (imagesAllowed) {
                    c_2Var.add("1");
                }
                if (videosAllowed) {
                    c_2Var.add("3");
                }
                c_2Var.h();
                c_2Var.s = true;
                // The arguments carry the same codes in the same order as the clause. In
                // single-kind mode both selection and arguments are null.
                selectionArgs = (String[]) (c_2Var.r <= 0 ? E5.c_2.t : c_2Var).toArray(new String[0]);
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
                        int index2 = cursor.getColumnIndex("_id");
                        int index3 = cursor.getColumnIndex("bucket_id");
                        int nameIndex = cursor.getColumnIndex("bucket_display_name");
                        while (cursor.moveToNext()) {
                            // Rows are used only when both the _id and bucket_id columns exist. A
                            // missing display name just gives an empty title before the fallback.
                            if (index2 >= 0 && index3 >= 0) {
                                long id = cursor.getLong(index2);
                                String bucketId = cursor.getString(index3);
                                // A null bucket id becomes "" before the V5.g.q test, so that test
                                // never receives null.
                                if (bucketId == null) {
                                    bucketId = "";
                                }
                                if (!V5.g.q(bucketId)) {
                                    String bucketName = "";
                                    if (nameIndex >= 0) {
                                        String name = cursor.getString(nameIndex);
                                        if (name != null) {
                                            bucketName = name;
                                        }
                                    }
                                    String title = V5.g.x(bucketName).toString();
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
                                    Object intermediate4 = linkedHashMap.get(bucketId);
                                    // A new album starts with count 0 and takes its coverUri from
                                    // this first row; the increment below then makes the count 1.
                                    if (intermediate4 == null) {
                                        C5.d pair = new C5.d("id", bucketId);
                                        C5.d pair2 = new C5.d("title", title);
                                        C5.d pair3 = new C5.d("count", Integer.valueOf(0));
                                        String coverUri = ContentUris.withAppendedId(contentUri, id).toString();
                                        C5.d[] pairs = {pair, pair2, pair3, new C5.d("coverUri", coverUri)};
                                        LinkedHashMap album = new LinkedHashMap<>(D5.v_2.d(4));
                                        intermediate4 = album;
                                        D5.v_2.g(album, pairs);
                                        linkedHashMap.put(bucketId, intermediate4);
                                    }
                                    Map albumMap = (Map) intermediate4;
                                    Object obj10 = albumMap.get("count");
                                    // A count that is not an Integer is read as 0, so the
                                    // increment restarts from 1.
                                    int count = obj10 instanceof Integer ? (Integer) obj10 : 0;
                                    albumMap.put("count", Integer.valueOf(count + 1));
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // The cursor and the throwable go to k4_2.a, and the throwable is
                        // rethrown. The outer catch takes Exceptions, which leaves loaded false.
                        k4_2.a(cursor, th);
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
                Collection collection = linkedHashMap.values();
                albums = D5.j_2.v(collection, new EntryComparator(3));
            }
        }
        activity.runOnUiThread(new TaskRunner(1, result, albums));
        return C5.j_2.a;
    }
}
