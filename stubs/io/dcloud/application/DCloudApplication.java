// Stand-in for the uni-app SDK's application base class, which no registry serves: a plain Application.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
