// Stand-in for the uni-app SDK's WeChat payment callback activity: WeChat payment is not rebuilt, so
// this plain Activity only keeps the intent it is handed.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.content.Intent;

public class AbsWXPayCallbackActivity extends Activity {
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }
}
