package cn.com.welvinor.phonemonitor.library

import cn.com.welvinor.phonemonitor.library.battery.AppEnvironment
import com.hmt.analytics.common.CommonUtil

/**
 * Who the SDK reports as: the host app's key, the device, and the channel the open API sets.
 */
object SdkInfo {

    val appKey: String
        get() = CommonUtil.getAppKey(AppEnvironment.context)

    val uid: String
        get() = CommonUtil.getDeviceID(AppEnvironment.context)

    @JvmStatic
    var channelId = ""

    @JvmStatic
    var logUploadEnabled = true
}
