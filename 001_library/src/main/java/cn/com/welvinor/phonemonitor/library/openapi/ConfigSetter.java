package cn.com.welvinor.phonemonitor.library.openapi;

public final class ConfigSetter {

  public final void setChannelId(String channelId) {
  }

  /**
   * Always returns an empty string; setChannelId stores nothing to read back.
   */
  public final String getChannelId() {
    return "";
  }
}
