/*
 * Checks AppInfo and AppInfoRecord under Robolectric. AppInfo is built both for a package
 * installed in the shadow package manager and for one that is not. AppInfoRecord is checked for
 * equality and its derived time fields. start binds the app through OpenApiManager, so
 * AppEnvironment.context is set before any package lookup.
 */
package cn.com.welvinor.phonemonitor.library.battery

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import cn.com.welvinor.phonemonitor.library.openapi.OpenApiManager
import com.hmt.analytics.common.CommonUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInfoTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        OpenApiManager(app)
    }

    @Test
    fun appInfoCarriesAnInstalledPackageAndBlanksForAMissingOne() {
        val packageManager = shadowOf(app.packageManager)
        // The app key is read from the host app's own meta-data, under CommonUtil.APP_KEY.
        packageManager.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(CommonUtil.APP_KEY, "key1") }
        packageManager.installPackage(PackageInfo().apply {
            packageName = "com.example.tools"
            versionName = "3.1"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.tools"
                nonLocalizedLabel = "Tools"
                // FLAG_SYSTEM makes getAppType give "1".
                flags = ApplicationInfo.FLAG_SYSTEM
            }
        })

        val info = AppInfo(appid = "com.example.tools", act_type = "1", channel = "market")
        assertEquals(listOf("3.1", "Tools", "1"), listOf(info.appver, info.appname, info.sysapp))
        assertEquals("key1", info.appkey)
        assertEquals(CommonUtil.getDeviceID(app), info.uid)

        val missing = AppInfo(appid = "com.example.gone", act_type = "2", channel = "market")
        // For a missing package, each AppEnvironment getter catches NameNotFoundException and
        // gives a blank.
        assertEquals(listOf("", "", ""), listOf(missing.appver, missing.appname, missing.sysapp))
    }

    @Test
    fun recordsOfOneProcessAreOneAndANewRecordSpansNoTime() {
        val record = AppInfoRecord(app_name = "Tools", app_package_name = "com.example.tools",
            version_name = "3.1", processId = "7", version_code = "31", first_install_time = "0",
            process_name = "com.example.tools:remote", last_update_time = "0", target_sdk_version = "34",
            activities_name = "Main")
        val later = record.copy(time_stamp = "1")
        // The test expects records that differ only in time_stamp to be equal and to collapse to
        // one in a set.
        assertEquals(record, later)
        assertEquals(1, setOf(record, later).size)
        // A fresh record starts and ends at its own time_stamp, so its duration is "0".
        assertEquals(listOf(record.time_stamp, record.time_stamp, "0"),
            listOf(record.start_time, record.end_time, record.duration))
    }
}
