package cn.com.welvinor.phonemonitor.library.battery

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The host app's environment, set once by the start (OpenApiManager).
 */
object AppEnvironment {

    @JvmStatic
    lateinit var context: Context

    val packageManager: PackageManager
        get() = context.packageManager

    /**
     * Current Unix time in seconds, read anew at each use.
     */
    val unixTime: String
        get() = (System.currentTimeMillis() / 1000).toString()

    val dateFormatDD = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /**
     * Each getter gives "" for a package that is not installed.
     */
    fun getVersionName(packageManager: PackageManager, packageName: String): String =
        orEmpty { packageManager.getPackageInfo(packageName, 0).versionName }

    fun getAppName(packageManager: PackageManager, packageName: String): String =
        orEmpty { packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString() }

    /**
     * "1" for a system app, "0" otherwise.
     */
    fun getAppType(packageManager: PackageManager, packageName: String): String = orEmpty {
        if (packageManager.getApplicationInfo(packageName, 0).flags and ApplicationInfo.FLAG_SYSTEM != 0) "1" else "0"
    }

    private fun orEmpty(read: () -> String?): String =
        try {
            read() ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
}
