package cn.com.welvinor.phonemonitor.library.openapi;

import cn.com.welvinor.phonemonitor.library.SdkInfo;

public final class ConfigSetter {

  public final void setChannelId(String channelId) {
    SdkInfo.setChannelId(channelId);
  }

  /**
   * Returns the channel that setChannelId stored, which the base info carries as appChannel.
   */
  public final String getChannelId() {
    return SdkInfo.getChannelId();
  }
}
