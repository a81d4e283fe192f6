/*
 * Stand-in for the outside analytics SDK's CommonUtil, which no registry serves.
 * Only the three members this library calls, written from their callers.
 */
package com.hmt.analytics.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class CommonUtil {

  /** The meta-data name under which the host app declares its app key in its manifest. */
  public static final String APP_KEY = "APP_KEY";

  public static String getAppKey(Context context) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      String appKey = metaData == null ? null : metaData.getString(APP_KEY);
      return appKey == null ? "" : appKey;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /** The device's ANDROID_ID, or where it has none an id made once and kept in preferences. */
  public static String getDeviceID(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (id != null && !id.isEmpty()) {
      return id;
    }
    SharedPreferences prefs = context.getSharedPreferences("common_util", Context.MODE_PRIVATE);
    id = prefs.getString("device_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("device_id", id).commit();
    }
    return id;
  }

  /** The MD5 of the device id, in hex. */
  public static String getMuid(Context context) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5")
          .digest(getDeviceID(context).getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
