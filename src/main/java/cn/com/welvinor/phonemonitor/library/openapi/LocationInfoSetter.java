/*
 * Offers setters for GPS longitude, latitude, MCC and MNC; each body is empty and stores nothing.
 */
package cn.com.welvinor.phonemonitor.library.openapi;

public class LocationInfoSetter {

  public void setGpsLng(double lng) {
  }

  public void setGpsLat(double lat) {
  }

  public void setMcc(String mcc) {
  }

  public void setMnc(String mnc) {
  }
}
