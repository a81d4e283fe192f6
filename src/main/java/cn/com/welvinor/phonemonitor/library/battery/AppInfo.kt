package cn.com.welvinor.phonemonitor.library.battery

import com.hmt.analytics.common.CommonUtil
import java.util.Date

/**
 * appver, appname and sysapp default from appid, so appid must stay ahead of them in the list.
 * act_time and dd are taken at the moment the object is built.
 */
class AppInfo(
        val appkey: String = CommonUtil.getAppKey(AppEnvironment.context),
        val uid: String = CommonUtil.getDeviceID(AppEnvironment.context),
        val appid: String,
        val appver: String = AppEnvironment.getVersionName(AppEnvironment.packageManager, appid),
        val appname: String = AppEnvironment.getAppName(AppEnvironment.packageManager, appid),
        val act_type: String,
        val act_time: String = AppEnvironment.unixTime,
        val channel: String,
        val sysapp: String = AppEnvironment.getAppType(AppEnvironment.packageManager, appid),
        val dd: String = AppEnvironment.dateFormatDD.format(Date()),
        val uid2: String = CommonUtil.getMuid(AppEnvironment.context)
) {
    /**
     * Folds the same eleven fields that equals compares, each step multiplying by 31, so equal
     * objects always hash alike.
     */
    override fun hashCode(): Int {
        var result = appkey.hashCode()
        result = 31 * result + uid.hashCode()
        result = 31 * result + appid.hashCode()
        result = 31 * result + appver.hashCode()
        result = 31 * result + appname.hashCode()
        result = 31 * result + act_type.hashCode()
        result = 31 * result + act_time.hashCode()
        result = 31 * result + channel.hashCode()
        result = 31 * result + sysapp.hashCode()
        result = 31 * result + dd.hashCode()
        result = 31 * result + uid2.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identical references return true at once. Anything that is not an AppInfo, null
        // included, is unequal.
        if (this !== other) {
            if (other is AppInfo) {
                return (appkey == other.appkey
                        && uid == other.uid
                        && appid == other.appid
                        && appver == other.appver
                        && appname == other.appname
                        && act_type == other.act_type
                        && act_time == other.act_time
                        && channel == other.channel
                        && sysapp == other.sysapp
                        && dd == other.dd
                        && uid2 == other.uid2)
            }
            return false
        }
        return true
    }

    override fun toString(): String {
        return "AppStatusInfo(appkey=" + appkey + ", uid=" + uid + ", appid=" + appid + ", appver=" + appver +
                ", appname=" + appname + ", act_type=" + act_type + ", act_time=" + act_time +
                ", channel=" + channel + ", sysapp=" + sysapp + ", dd=" + dd + ", uid2=" + uid2 + ")"
    }
}
