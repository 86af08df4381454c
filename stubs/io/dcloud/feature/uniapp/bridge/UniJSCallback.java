// Stand-in for the uni-app SDK's callback into JS: invoke hands a value back to the caller.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invoke(Object data);
}
