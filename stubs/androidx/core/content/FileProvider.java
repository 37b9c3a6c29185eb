// Stand-in for androidx.core's FileProvider: hands out content:// uris for files under the roots
// that the provider's android.support.FILE_PROVIDER_PATHS meta-data names, and serves those files
// to the apps the uris are granted to (the package installer, for the self-update).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
  private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

  private Map<String, File> roots;

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * Unlike androidx, this stub does not check in attachInfo that the provider is unexported and
   * grants uri permissions; androidx throws a SecurityException when either fails.
   */
  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    super.attachInfo(context, info);
    roots = rootsOf(context, info.authority);
  }

  /** content://authority/rootName/relative/path for a file under one of the configured roots. */
  public static Uri getUriForFile(Context context, String authority, File file) {
    String path = canonicalPath(file);
    for (Map.Entry<String, File> root : rootsOf(context, authority).entrySet()) {
      String rootPath = canonicalPath(root.getValue());
      if (path.startsWith(rootPath + File.separator)) {
        String relative = path.substring(rootPath.length() + 1);
        return new Uri.Builder()
            .scheme("content")
            .authority(authority)
            .encodedPath(Uri.encode(root.getKey()) + '/' + Uri.encode(relative, "/"))
            .build();
      }
    }
    throw new IllegalArgumentException(path + " lies under none of the paths xml's roots");
  }

  /**
   * Columns other than DISPLAY_NAME and SIZE stay in this stub's cursor with null values, whereas
   * androidx drops them from the cursor it returns.
   */
  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file = fileOf(uri);
    if (projection == null) {
      projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    }
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
        row[i] = file.getName();
      } else if (OpenableColumns.SIZE.equals(projection[i])) {
        row[i] = file.length();
      }
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    String name = fileOf(uri).getName();
    int dot = name.lastIndexOf('.');
    String type =
        dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("This provider only serves files");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("This provider only serves files");
  }

  /**
   * This stub refuses deletion, while androidx's FileProvider deletes the file and returns 1, or 0
   * when the file cannot be deleted.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("This provider only serves files");
  }

  private File fileOf(Uri uri) {
    String encodedPath = uri.getEncodedPath();
    int split = encodedPath.indexOf('/', 1);
    File root = split < 0 ? null : roots.get(Uri.decode(encodedPath.substring(1, split)));
    if (root == null) {
      throw new IllegalArgumentException("No root is named in " + uri);
    }
    File file = new File(root, Uri.decode(encodedPath.substring(split + 1)));
    if (!canonicalPath(file).startsWith(canonicalPath(root) + File.separator)) {
      throw new SecurityException(uri + " points outside its root");
    }
    return file;
  }

  // The roots that the provider's paths xml names, by name, e.g. updates -> <external files>/Download.
  private static Map<String, File> rootsOf(Context context, String authority) {
    PackageManager packageManager = context.getPackageManager();
    ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) {
      throw new IllegalArgumentException("No provider is declared for " + authority);
    }
    Map<String, File> roots = new LinkedHashMap<>();
    try (XmlResourceParser parser = info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS)) {
      if (parser == null) {
        throw new IllegalArgumentException("The provider for " + authority + " names no paths xml");
      }
      for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
        if (type != XmlPullParser.START_TAG) {
          continue;
        }
        File base;
        switch (parser.getName()) {
          case "cache-path":
            base = context.getCacheDir();
            break;
          case "external-files-path":
            base = context.getExternalFilesDir(null);
            break;
          // Only cache-path and external-files-path become roots in this stub; androidx also maps
          // files-path, external-path, external-cache-path and external-media-path, which are
          // skipped here.
          default:
            continue;
        }
        String path = parser.getAttributeValue(null, "path");
        if (base != null) {
          roots.put(parser.getAttributeValue(null, "name"), path == null ? base : new File(base, path));
        }
      }
    } catch (IOException | XmlPullParserException e) {
      throw new IllegalArgumentException("Cannot read the paths xml of " + authority, e);
    }
    return roots;
  }

  private static String canonicalPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot resolve " + file, e);
    }
  }
}
