// Stand-in for the uni-app SDK's module base class: the runtime sets mUniSDKInstance and forwards
// the hosting Activity's callbacks to the module.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
  public UniSDKInstance mUniSDKInstance;

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  public void onActivityResume() {
  }
}
