package cn.com.welvinor.phonemonitor.library.openapi;

import android.content.Context;

public class OpenApiManager {

  public OpenApiManager(Context context) {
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
