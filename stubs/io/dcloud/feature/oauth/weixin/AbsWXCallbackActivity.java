// Stand-in for the uni-app SDK's WeChat sign-in callback activity: WeChat sign-in is not rebuilt, so
// this plain Activity only keeps the intent it is handed.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.content.Intent;

public class AbsWXCallbackActivity extends Activity {
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }
}
