/*
 * Lets uni-app JavaScript check and request camera, storage and location permissions.
 * requestPermissions first maps a name to Android permission strings and a tip text, then shows
 * the tip dialog. It asks the system only the first time that name is requested, as recorded
 * through PermissionSPUtils. onRequestPermissionsResult then closes the dialog and reports whether
 * every permission was granted. The check methods only read the current grant state. For all-files
 * access on Android 11 and later, checkOrRequestStoragePermission sends the user to system
 * settings, and onActivityResume reports the outcome when the app returns.
 */
package com.ixmevik.plugin.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app 权限管理
 */
public class PermissionModule extends UniModule {

  /**
   * Request code for runtime permission requests. onRequestPermissionsResult ignores results with
   * any other code.
   */
  private static final int CODE_PERMISSIONS = 1001;

  /**
   * Tip dialog from the latest showTipDialog call. It is dismissed and cleared when the permission
   * result arrives.
   */
  private Dialog permissionDialog;

  /**
   * Callback waiting for an asynchronous answer, either from onRequestPermissionsResult or from
   * onActivityResume after the all-files settings screen. Each new request replaces it.
   */
  private UniJSCallback callback;

  /**
   * Set when the user confirms the all-files dialog and cleared on the next resume, so only one
   * resume reports the result.
   */
  private boolean isRequestManagerStorage;

  /**
   * HTML tip shown by showTipDialog. getPermissionsByName fills it, so that call must come first.
   */
  private String permissionTip = "";

  /**
   * Returns null for any name other than "camera", "file" or "location", and in that case leaves
   * permissionTip unchanged.
   */
  private String[] getPermissionsByName(String permissionName) {
    String[] permissions = null;

    if("camera".equals(permissionName)) {
      permissions = new String[]{Manifest.permission.CAMERA};
      permissionTip = "<b>相机权限</b><br><br>我们会在您使用扫码、拍照等对应服务时使用您的相机功能。<font color='#ecae57'>去开启权限</font>";
    }else if("file".equals(permissionName)) {
      // On Android 13 (TIRAMISU) and later, storage is requested as the media image and media
      // video permissions. Earlier versions use the write and read external storage pair.
      permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new String[]{
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_IMAGES} : new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                      };

      permissionTip = "<b>存储权限</b><br><br>我们会在您使用文件(文档、照片及视频)上传、保存等对应服务时收集您的文件信息。<font color='#ecae57'>去开启权限</font>";
    }else if("location".equals(permissionName)) {
      permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
      permissionTip = "<b>定位权限</b><br><br>我们会在您获取当前地址信息时使用您的定位功能。<font color='#ecae57'>去开启权限</font>";
    }

    return permissions;
  }

  private void showTipDialog() {
			View inflate = ((Activity)mUniSDKInstance.getContext()).getLayoutInflater().inflate(R.layout.layout_toast, null);
			permissionDialog = new Dialog(mUniSDKInstance.getContext());
      permissionDialog.setContentView(inflate);
      permissionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

      TextView tv = inflate.findViewById(R.id.text);
			// Html.fromHtml renders the tip's bold title, line breaks and colored link text.
			tv.setText(Html.fromHtml(permissionTip));
      // Tapping the tip text closes the dialog and opens this app's settings page, where the user
      // can grant the permission by hand.
      tv.setOnClickListener(view -> {
          permissionDialog.dismiss();

          startPermissionSettings();
      });
			// The close icon only dismisses the dialog. The pending system request and its
			// callback are unaffected.
			inflate.findViewById(R.id.close_iv).setOnClickListener(view -> {
          permissionDialog.dismiss();
      });
      permissionDialog.show();
  }

  @UniJSMethod(uiThread = true)
  public void requestPermissions(String permissionName, UniJSCallback callback) {
      this.callback = callback;

      String[] permissions = getPermissionsByName(permissionName);

      // The tip dialog is shown before the request decision is made, so it appears even when the
      // request is skipped and false is returned; it needs an Activity to show on.
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
          showTipDialog();
      }

      // The system request is made only the first time a name is requested, because the flag
      // stored under that name is set before asking. Later calls, and unknown names, take the
      // false branch even if the permission has since been granted.
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity
          && PermissionSPUtils.getBoolean(mUniSDKInstance.getContext(), permissionName) == false
          && permissions != null) {

          PermissionSPUtils.setBoolean(mUniSDKInstance.getContext(), permissionName, true);

          ActivityCompat.requestPermissions(
            (Activity) mUniSDKInstance.getContext(),
            permissions,
            CODE_PERMISSIONS
          );
      }else {
          callback.invoke(false);
      }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);

      if(requestCode == CODE_PERMISSIONS) {
          if(permissionDialog != null) {
              permissionDialog.dismiss();
              permissionDialog = null;
          }

          // True only if every requested permission was granted. An empty grantResults array, as
          // on an interrupted request, yields false.
          boolean allGranted = grantResults.length > 0;

          for(int result:grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
               allGranted = false;
               break;
            }
          }

          // Reports the combined result to the callback stored by requestPermissions.
          if(this.callback != null) {
            this.callback.invoke(allGranted);
          }
      }
  }

  @UniJSMethod(uiThread = true)
  public void checkCamera(UniJSCallback callback) {
      // Without an Activity context this reports true, as checkSaveAndRead and checkLocation also
      // do.
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity
        && ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

        callback.invoke(false);
      }else {
        callback.invoke(true);
      }
  }

  @UniJSMethod(uiThread = true)
  public void checkSaveAndRead(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
          // On Android 13 and later only READ_MEDIA_IMAGES is checked, and on earlier versions
          // only WRITE_EXTERNAL_STORAGE. The "file" request asks for a pair in each case.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              if(ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                callback.invoke(false);
              }else {
                callback.invoke(true);
              }
          }else {
              if(ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                callback.invoke(false);
              }else {
                callback.invoke(true);
              }
          }
      }else {
          callback.invoke(true);
      }

  }

  @UniJSMethod(uiThread = true)
  public void checkLocation(UniJSCallback callback) {
      if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity
        && ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        callback.invoke(false);
      }else {
        callback.invoke(true);
      }
  }

  @Override
  public void onActivityResume() {
    super.onActivityResume();

    if(this.isRequestManagerStorage) {
      this.isRequestManagerStorage = false;

      if(this.callback != null) {
        // The all-files check exists only from Android 11 (R), and the flag is set only on that
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.callback.invoke(Environment.isExternalStorageManager());
        }
      }
    }
  }

  @UniJSMethod(uiThread = true)
  public void checkOrRequestStoragePermission(UniJSCallback callback) {
    // Without an Activity context the callback is never invoked.
    if(mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          if (!Environment.isExternalStorageManager()) { //没有全部文件的管理权限
              // Cancel dismisses this explanation dialog without invoking the callback, so the JS
              // side gets no answer.
              View inflate = ((Activity)mUniSDKInstance.getContext()).getLayoutInflater().inflate(R.layout.dialog_message, null);
              Dialog dialog = new Dialog(mUniSDKInstance.getContext());
              dialog.setContentView(inflate);
              dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

              TextView tv = inflate.findViewById(R.id.title_tv);
              TextView message = inflate.findViewById(R.id.message_tv);
              tv.setText("权限设置");
              message.setText(R.string.manager_file_message);

              inflate.findViewById(R.id.cancel_tv).setOnClickListener(view -> {
                  dialog.dismiss();
              });
              inflate.findViewById(R.id.confirm_tv).setOnClickListener(view -> {
                  dialog.dismiss();

                  // The callback and flag are stored only on confirm, just before leaving for
                  // settings, so onActivityResume reports only after a confirmed trip.
                  this.callback = callback;
                  this.isRequestManagerStorage = true;

                  // Opens this app's all-files access page. The result is read on resume from
                  // Environment.isExternalStorageManager, not from an activity result.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                  intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                  mUniSDKInstance.getContext().startActivity(intent);//启动管理该权限的activity
              });

              dialog.show();
          } else {
              callback.invoke(true);
          }
      }else { //当系统版本低于Android 11时，使用之前的方式处理权限
          if(ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              // Below Android 11 this falls back to the runtime request for "file", which is
              // subject to the once-per-name rule in requestPermissions.
              requestPermissions("file", callback);
          } else {
              callback.invoke(true);
          }
      }
    }
  }

  /**
   * Opens this app's details page in system settings. No handler in this class matches request
   * code 1.
   */
  private void startPermissionSettings() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", mUniSDKInstance.getContext().getPackageName(), null);
    intent.setData(uri);
    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1);
  }
}
