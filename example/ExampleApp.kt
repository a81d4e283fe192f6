/*
 * Runs the library end to end under Robolectric and prints each stage. It points NetUtil at the
 * log server and sets the channel through the open API. It then saves base info, writes three
 * operation logs, merges and uploads them, and reports the sent-zip records. After each stage,
 * show lists a folder, so the output shows which files each call leaves behind.
 */
package cn.com.welvinor.phonemonitor.example

import android.os.AsyncTask
import cn.com.welvinor.phonemonitor.library.LogManager
import cn.com.welvinor.phonemonitor.library.NetUtil
import cn.com.welvinor.phonemonitor.library.TrackerFileManager
import cn.com.welvinor.phonemonitor.library.battery.AppInfo
import cn.com.welvinor.phonemonitor.library.battery.AppInfoRecord
import cn.com.welvinor.phonemonitor.library.openapi.OpenApiManager
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example: a host app's part, with Robolectric as the phone. It reports to the log server whose
 * address the command line gives as -DlogServer=http://127.0.0.1:PORT (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // With no -DlogServer the address is empty, so each NetUtil URL is a bare path. The
        // MalformedURLException that gives is an IOException, so every post comes back as code -1
        // rather than a throw.
        NetUtil.serverUrl = System.getProperty("logServer", "")
        val openApi = OpenApiManager(app)
        openApi.configSetter.channelId = "example"
        println("1. channel: " + openApi.configSetter.channelId)

        LogManager.saveBaseInfoAsync()
        val saved = CountDownLatch(1)
        // AsyncTask.execute queues on the default serial executor, so this countDown runs only
        // after tasks queued before it, and the await then follows the save.
        AsyncTask.execute { saved.countDown() }
        saved.await()
        show("2. base info", LogManager.sdkInfoDir)

        for (step in 1..3) {
            // Records written in the same millisecond still get separate files, since
            // writeSdkOperationLog moves on to the next free millisecond name.
            TrackerFileManager.writeSdkOperationLog("example operation $step")
        }
        show("3. operation logs", TrackerFileManager.sdkOperationLogDir)

        LogManager.mergeAndUploadLogs()
        show("4. zips left after the upload", TrackerFileManager.readyToSendDir + "/logZipFiles")
        show("   sent zips recorded", LogManager.zipLogDir)

        LogManager.sendSendedZipLogs()
        show("5. sent-zip records left after reporting", LogManager.zipLogDir)
        show("   merged reports left unsent", TrackerFileManager.readyToSendDir + "/mergedZipLogs")

        println("6. " + AppInfo(appid = app.packageName, act_type = "1", channel = openApi.configSetter.channelId))
        println("7. " + AppInfoRecord(app_name = "Example", app_package_name = app.packageName, version_name = "1.0",
            processId = android.os.Process.myPid().toString(), version_code = "1", first_install_time = "0",
            process_name = app.packageName, last_update_time = "0", target_sdk_version = "35", activities_name = ""))
    }

    /** Prints each file in dir with its record, decrypted. */
    private fun show(step: String, dir: String) {
        val files = File(dir).listFiles().orEmpty()
        println("$step: ${files.size} file(s) in ${File(dir).name}")
        for (file in files) {
            val text = file.readText()
            // Only files ending in "#" hold an encrypted record; any other file prints with a
            // blank record.
            val record = if (text.endsWith("#")) TrackerFileManager.defaultEncryptor.decrypt(text.removeSuffix("#")) else ""
            println("   ${file.name} $record")
        }
    }
}
