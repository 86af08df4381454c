/*
 * Turns the Uri of a picked file into a filesystem path, or "" when no path can be found.
 * getPathByUri returns file: paths directly, resolves document Uris of the external-storage,
 * downloads and media providers from their document id, and sends every other content Uri to
 * getDataColumn. getDataColumn reads the provider's _data column and turns a missing row, a null
 * value or a rejected column into "".
 */
package com.ixmevik.plugin.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 选择文件的 Uri 转为文件路径；不对应文件时返回 ""（JS 以空字符串表示没有文件）
 */
public class FileUtils {

  public static String getPathByUri(Context context, Uri uri) {
    if (uri == null) {
      return "";
    }
    if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }
    if (!"content".equalsIgnoreCase(uri.getScheme())) {
      return "";
    }
    if (DocumentsContract.isDocumentUri(context, uri)) {
      // 文档 id 形如 "primary:Download/a.pdf"、"raw:/storage/…"、"image:42"
      String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
      switch (uri.getAuthority()) {
        case "com.android.externalstorage.documents":
          // Only the primary volume maps to a path, e.g. "primary:Download/a.pdf" becomes
          // <external storage>/Download/a.pdf; other volumes give "" without any query.
          return "primary".equalsIgnoreCase(split[0])
              ? Environment.getExternalStorageDirectory() + "/" + split[1] : "";
        case "com.android.providers.downloads.documents":
          if ("raw".equalsIgnoreCase(split[0])) {
            return split[1];
          }
          // A plain id such as "42" has no colon, so split holds one element and the last element
          // is the id itself.
          Uri downloadUri = ContentUris.withAppendedId(
              Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[split.length - 1]));
          return getDataColumn(context, downloadUri, null, null);
        case "com.android.providers.media.documents":
          // Any type other than image or video is looked up in the audio table.
          Uri mediaUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
              : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
              : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          return getDataColumn(context, mediaUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
        default:
          break;
      }
    }
    return getDataColumn(context, uri, null, null);
  }

  /**
   * 查询 provider 的 _data 列；没有该列或没有记录时返回 ""
   */
  private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
    String[] projection = {MediaStore.MediaColumns.DATA};
    try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (index >= 0 && !cursor.isNull(index)) {
          return cursor.getString(index);
        }
      }
    } catch (IllegalArgumentException e) {
      // provider 不认识 _data 列
    }
    return "";
  }
}
