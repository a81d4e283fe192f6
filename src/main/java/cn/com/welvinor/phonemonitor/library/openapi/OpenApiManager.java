package cn.com.welvinor.phonemonitor.library.openapi;

import android.content.Context;
import cn.com.welvinor.phonemonitor.library.battery.AppEnvironment;

public class OpenApiManager {

  /**
   * Starts the SDK: the host app's context becomes the SDK's context.
   */
  public OpenApiManager(Context context) {
    AppEnvironment.setContext(context.getApplicationContext());
  }

  /**
   * Each call returns a new instance, so callers never share one setter.
   */
  public LocationInfoSetter getLocationInfoSetter() {
    return new LocationInfoSetter();
  }

  public ConfigSetter getConfigSetter() {
    return new ConfigSetter();
  }
}
