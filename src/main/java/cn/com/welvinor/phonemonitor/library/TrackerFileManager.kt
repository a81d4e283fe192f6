package cn.com.welvinor.phonemonitor.library

import cn.com.welvinor.phonemonitor.library.battery.AppEnvironment
import java.io.File
import java.util.Date

/**
 * The SDK's folders, under the host app's own files, and the files written in them.
 */
object TrackerFileManager {

    private val rootDir = AppEnvironment.context.filesDir.path + "/phonemonitor"

    val cacheDir = "$rootDir/cache"
    val readyToSendDir = "$rootDir/readyToSend"
    val sdkOperationLogDir = "$cacheDir/sdkOperationLogs"
    val readyToSendLogsDir = "$readyToSendDir/mergedLogs"

    val defaultEncryptor = AesCipher.create("PhoneMonitorSdk!".toByteArray(), "PhoneMonitorIv16".toByteArray())

    /**
     * Makes the folder if needed. Returns it with whether it is a folder now.
     */
    fun ensureDirectory(path: String): Pair<File, Boolean> {
        val dir = File(path)
        dir.mkdirs()
        return Pair(dir, dir.isDirectory)
    }

    fun buildSectionHeader(dir: String): String = "[" + File(dir).name + "]"

    fun minOf(a: Long, b: Long): Long = Math.min(a, b)

    /**
     * One encrypted record ending in "#", in a file named by its epoch-millisecond time. A name
     * already taken moves on to the next millisecond.
     */
    fun writeSdkOperationLog(message: String) {
        val (dir, _) = ensureDirectory(sdkOperationLogDir)
        val data = defaultEncryptor.encrypt(message) + "#"
        var time = Date().time
        while (!File(dir, time.toString()).createNewFile()) {
            time++
        }
        File(dir, time.toString()).writeText(data)
    }

    /**
     * Zips are named "<oldest>-<now>.zip==<upload name>"; the server gets the part after "==".
     */
    fun buildUploadFileName(zip: File): String = zip.name.substringAfter("==")
}
