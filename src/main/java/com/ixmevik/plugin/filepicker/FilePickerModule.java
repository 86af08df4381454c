/*
 * Lets uni-app JavaScript open the system picker for one kind of file and get back a path string.
 * Each pick method checks that the instance context is an Activity, keeps the JS callback in one
 * field, and starts a GET_CONTENT intent under CODE_PICK_FILE. Without an Activity it answers ""
 * at once. The chosen Uri comes back through onActivityResult, which turns it into a path with
 * FileUtils and hands it to the stored callback. The Word, Excel and PowerPoint builders also list
 * their accepted types in EXTRA_MIME_TYPES.
 */
package com.ixmevik.plugin.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixmevik.plugin.utils.FileUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app 文件选择
 */
public class FilePickerModule extends UniModule {

  /**
   * Every pick method uses this one request code, so onActivityResult cannot tell which kind of
   * pick produced a result. The code only separates these results from the host Activity's other
   * requests.
   */
  private static final int CODE_PICK_FILE = 2001;

  /**
   * Holds the callback of the most recent pick. Starting another pick before the first returns
   * replaces it, so only the newer caller hears back.
   */
  private UniJSCallback callback;

  public Intent getPickIntentByType(String type) {
    Intent intent = new Intent();

    intent.setAction(Intent.ACTION_GET_CONTENT);
    // CATEGORY_OPENABLE limits results to items that can be opened as a content stream.
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(type);

    return intent;
  }

  public Intent getPickWordIntent() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/msword|application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    // Lists both Word types so the picker can offer .doc as well as .docx files.
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
        "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"});
    return intent;
  }

  public Intent getPickExcelIntent() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/vnd.ms-excel|application/x-excel|application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    // Offers both legacy Excel types along with the .xlsx type.
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
        "application/vnd.ms-excel","application/x-excel","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
    return intent;
  }

  public Intent getPickPPTIntent() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/vnd.ms-powerpoint|application/vnd.openxmlformats-officedocument.presentationml.presentation");
    // Offers the legacy PowerPoint type and the .pptx type.
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
        "application/vnd.ms-powerpoint","application/vnd.openxmlformats-officedocument.presentationml.presentation"});
    return intent;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // resultCode is not checked. A result is passed on only when data is non-null, so when the
    // picker returns no intent the callback is never called.
    if(requestCode == CODE_PICK_FILE && data != null) {
        Uri uri = data.getData();
        // FileUtils turns the content Uri into a path string, which goes to JS unchanged.
        String path = FileUtils.getPathByUri(mUniSDKInstance.getContext(), uri);

        callback.invoke(path);
    }
  }

  @UniJSMethod(uiThread = true)
  public void pickPhoto(UniJSCallback callback) {
      // The picker must be started from an Activity for its result to reach onActivityResult.
      // Other contexts get "" immediately, and every pick method below follows this same shape.
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickIntentByType("image/*"), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  @UniJSMethod(uiThread = true)
  public void pickVideo(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickIntentByType("video/*"), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  @UniJSMethod(uiThread = true)
  public void pickAudio(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickIntentByType("audio/*"), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  @UniJSMethod(uiThread = true)
  public void pickFile(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickIntentByType("*/*"), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  /**
   * This overload takes the MIME pattern from JS, for example "application/zip", and passes it
   * straight to getPickIntentByType.
   */
  @UniJSMethod(uiThread = true)
  public void pickFile(String mimeType, UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickIntentByType(mimeType), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  @UniJSMethod(uiThread = true)
  public void pickPdf(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickIntentByType("application/pdf"), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  @UniJSMethod(uiThread = true)
  public void pickAutocad(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickIntentByType("application/x-autocad"), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  /**
   * Uses the two-type Word intent instead of a single pattern. pickExcel and pickPPT work the same
   * way with their own builders.
   */
  @UniJSMethod(uiThread = true)
  public void pickWord(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickWordIntent(), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  @UniJSMethod(uiThread = true)
  public void pickExcel(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickExcelIntent(), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }

  @UniJSMethod(uiThread = true)
  public void pickPPT(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
        this.callback = callback;

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(getPickPPTIntent(), CODE_PICK_FILE);
      }else {
        callback.invoke("");
      }
  }
}
