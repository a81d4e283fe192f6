package cn.com.welvinor.phonemonitor.library.battery

import com.hmt.analytics.common.CommonUtil

/**
 * Defaults are evaluated at each construction, in parameter order. start_time copies time_stamp,
 * and end_time copies start_time, so a new record spans zero time with duration "0". Moving a
 * parameter above the one it reads would break its default.
 */
data class AppInfoRecord(
        val appkey: String = CommonUtil.getAppKey(AppEnvironment.context),
        val uid: String = CommonUtil.getDeviceID(AppEnvironment.context),
        val time_stamp: String = AppEnvironment.unixTime,
        val app_name: String,
        val app_package_name: String,
        val version_name: String,
        val processId: String,
        val version_code: String,
        val first_install_time: String,
        val process_name: String,
        val last_update_time: String,
        val target_sdk_version: String,
        val activities_name: String,
        val app_id: String = "0",
        val plug_in_kit_plugins: String = "",
        val application_type: String = "",
        val vendor_name: String = "",
        val description: String = "",
        val ui_background_modes: String = "",
        val install_type: String = "0",
        val original_install_type: String = "0",
        val start_time: String = time_stamp,
        var end_time: String = start_time,
        var duration: String = "0"
) {
    // Records are identified by their process name only
    override fun equals(other: Any?): Boolean {
        // Equality ignores every field except process_name. Two records for the same process are
        // equal even when their times or ids differ, so a set keeps at most one per process.
        return other is AppInfoRecord && other.process_name == this.process_name
    }

    /**
     * Hashing only the read-only process_name keeps the hash stable while end_time and duration
     * are updated in place.
     */
    override fun hashCode(): Int {
        return process_name.hashCode()
    }

    override fun toString(): String {
        return "AppRunTrackerInfo(appkey=" + appkey + ", uid=" + uid + ", time_stamp=" + time_stamp +
                ", app_name=" + app_name + ", app_package_name=" + app_package_name +
                ", version_name=" + version_name + ", processId=" + processId +
                ", version_code=" + version_code + ", first_install_time=" + first_install_time +
                ", process_name=" + process_name + ", last_update_time=" + last_update_time +
                ", target_sdk_version=" + target_sdk_version + ", activities_name=" + activities_name +
                ", app_id=" + app_id + ", plug_in_kit_plugins=" + plug_in_kit_plugins +
                ", application_type=" + application_type + ", vendor_name=" + vendor_name +
                ", description=" + description + ", ui_background_modes=" + ui_background_modes +
                ", install_type=" + install_type + ", original_install_type=" + original_install_type +
                ", start_time=" + start_time + ", end_time=" + end_time + ", duration=" + duration + ")"
    }

}
