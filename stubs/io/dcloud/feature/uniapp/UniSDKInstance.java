// Stand-in for the uni-app runtime's instance handed to each module: it holds the hosting context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
  private final Context context;

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
