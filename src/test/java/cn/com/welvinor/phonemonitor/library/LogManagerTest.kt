/*
 * Tests LogManager's saving, merging, uploading and reporting against a MockWebServer, plus
 * FileMover locks and Logger. setUp binds the app through OpenApiManager, wipes the cache and
 * readyToSend folders and points NetUtil at the mock server. Each test therefore starts with no
 * files, scripts replies with enqueue before a call and reads requests back with takeRequest.
 * Records are read back by stripping the trailing "#" and decrypting with the default encryptor.
 */
package cn.com.welvinor.phonemonitor.library

import android.os.AsyncTask
import cn.com.welvinor.phonemonitor.library.openapi.OpenApiManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogManagerTest {

    private val server = MockWebServer()
    /**
     * Lazy because TrackerFileManager's paths need AppEnvironment.context, which is set only when
     * setUp builds the OpenApiManager.
     */
    private val zipDir by lazy { File(TrackerFileManager.readyToSendDir, "logZipFiles") }

    @Before
    fun setUp() {
        OpenApiManager(RuntimeEnvironment.getApplication())
        File(TrackerFileManager.cacheDir).deleteRecursively()
        File(TrackerFileManager.readyToSendDir).deleteRecursively()
        SdkInfo.logUploadEnabled = true
        server.start()
        // The trailing slash is trimmed because NetUtil appends paths that already start with "/".
        NetUtil.serverUrl = server.url("").toString().trimEnd('/')
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun files(dir: String) = File(dir).listFiles().orEmpty().toList()

    private fun records(dir: String) =
        files(dir).map { JSONObject(TrackerFileManager.defaultEncryptor.decrypt(it.readText().removeSuffix("#"))) }

    @Test
    fun saveBaseInfoAsyncReplacesTheOlderRecord() {
        File(LogManager.sdkInfoDir).mkdirs()
        // A stale record that the save must replace; the test expects exactly one file afterwards.
        File(LogManager.sdkInfoDir, "1").writeText("older#")
        SdkInfo.channelId = "store"
        LogManager.saveBaseInfoAsync()
        val done = CountDownLatch(1)
        // On the serial executor this runs after the queued save; the timeout keeps a hung save
        // from blocking the run.
        AsyncTask.execute { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))

        assertTrue(files(LogManager.sdkInfoDir).single().readText().endsWith("#"))
        val record = records(LogManager.sdkInfoDir).single()
        assertEquals(SdkInfo.appKey, record.getString("appKey"))
        assertEquals("2.0.5", record.getString("sdkVersion"))
        assertEquals("store", record.getString("appChannel"))
    }

    @Test
    fun writeSendedZipLogRecordsOnlyAFivePartName() {
        // A name with four underscore parts yields no record; the five-part name below splits into
        // os, ts, uid, sign and index.
        LogManager.writeSendedZipLog("AOS_1700000000000_dev1_abc.zip", 42)
        assertEquals(0, files(LogManager.zipLogDir).size)

        LogManager.writeSendedZipLog("AOS_1700000000000_dev1_abc_3.zip", 42)
        val record = records(LogManager.zipLogDir).single()
        assertEquals(listOf("AOS", "1700000000000", "dev1", "abc", "3"),
            listOf("os", "ts", "uid", "sign", "index").map(record::getString))
        // dateTime is the ts part as a day, formatted as yyyy-MM-dd in the China locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(1700000000000)), record.getString("dateTime"))
        assertEquals(42L, record.getLong("zipSize"))
    }

    @Test
    fun sendSendedZipLogsKeepsTheMergedFileUntilA200() {
        val mergedDir = TrackerFileManager.readyToSendDir + "/mergedZipLogs"
        LogManager.writeSendedZipLog("AOS_1700000000000_dev1_abc_1.zip", 7)
        server.enqueue(MockResponse().setResponseCode(500))
        LogManager.sendSendedZipLogs()
        val sent = JSONArray(server.takeRequest().body.readUtf8())
        assertEquals("1", sent.getJSONObject(0).getString("index"))
        assertEquals(1, files(mergedDir).size)
        // After a 500 reply the record is gone from zipLogDir, but its merged file stays for the
        // next call.
        assertEquals(0, files(LogManager.zipLogDir).size)

        // The second call also sends the empty file it merges anew.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        LogManager.sendSendedZipLogs()
        // The two requests may come in either order, so they are compared as a set: the earlier
        // body sent again, and "[]" for the empty new merge.
        val resent = setOf(server.takeRequest().body.readUtf8(), server.takeRequest().body.readUtf8())
        assertEquals(setOf(sent.toString(), "[]"), resent)
        assertEquals(0, files(mergedDir).size)
    }

    @Test
    fun mergeAndUploadLogsUploadsOneZipAndRecordsIt() {
        // Records written within one millisecond each keep a file of their own.
        val written = (10..29).map { "record $it" }
        written.forEach(TrackerFileManager::writeSdkOperationLog)
        server.enqueue(MockResponse())
        LogManager.mergeAndUploadLogs()

        val request = server.takeRequest()
        val name = request.path!!.removePrefix("/logs/")
        // The upload name is AOS, a timestamp, the device id, the 32-hex-digit sign and the index,
        // joined by underscores.
        assertTrue(name, name.matches(Regex("AOS_\\d+_[^_]+_[0-9a-f]{32}_\\d+\\.zip")))
        val zip = ZipInputStream(request.body.inputStream())
        zip.nextEntry
        val lines = zip.reader().readText().split("\n").filter { it.isNotEmpty() }
        // The first 64 hex digits give 32 bytes, interleaved as CipherKeys.mixedCipher writes
        // them. For "a1b2...", byte 0xa1 is key[0] and 0xb2 is iv[0], so even positions make the
        // key and odd ones the iv.
        val head = lines[0].take(64).chunked(2).map { it.toInt(16).toByte() }
        val cipher = AesCipher.create(head.filterIndexed { i, _ -> i % 2 == 0 }.toByteArray(),
            head.filterIndexed { i, _ -> i % 2 == 1 }.toByteArray())
        assertEquals("[sdkOperationLogs]", cipher.decrypt(lines[0].drop(64)))
        // Sorted because the order of records inside the merged file is not checked.
        assertEquals(written, lines.drop(1).map(cipher::decrypt).sorted())

        val record = records(LogManager.zipLogDir).single()
        assertEquals(name.removeSuffix(".zip").split("_")[4], record.getString("index"))
        assertEquals(request.bodySize, record.getLong("zipSize"))
        // The zip is gone after the 200 reply.
        assertEquals(0, zipDir.list()!!.size)
    }

    @Test
    fun mergeAndUploadLogsKeepsItsZipsUnsent() {
        LogManager.mergeAndUploadLogs()
        // With nothing to merge, no merged-logs folder is made.
        assertTrue(!File(TrackerFileManager.readyToSendLogsDir).exists())

        TrackerFileManager.writeSdkOperationLog("first")
        server.enqueue(MockResponse().setResponseCode(500))
        LogManager.mergeAndUploadLogs()
        // A 500 reply leaves the zip in place.
        assertEquals(1, zipDir.list()!!.size)

        // The zip's own operation log is merged into a second zip, which is not sent.
        SdkInfo.logUploadEnabled = false
        LogManager.mergeAndUploadLogs()
        assertEquals(2, zipDir.list()!!.size)
        assertEquals(1, server.requestCount)
        assertEquals(0, files(LogManager.zipLogDir).size)
    }

    @Test
    fun mergesKeepARecordThatIsStillBeingWritten() {
        File(LogManager.zipLogDir).mkdirs()
        File(LogManager.zipLogDir, "1").writeText("partial")
        server.enqueue(MockResponse())
        LogManager.sendSendedZipLogs()
        // A record without the closing "#" is left for a later merge.
        assertTrue(File(LogManager.zipLogDir, "1").exists())

        TrackerFileManager.writeSdkOperationLog("complete")
        File(TrackerFileManager.sdkOperationLogDir, "1").createNewFile()
        SdkInfo.logUploadEnabled = false
        LogManager.mergeAndUploadLogs()
        // An empty operation-log file is treated as unfinished and stays.
        assertTrue(File(TrackerFileManager.sdkOperationLogDir, "1").exists())
    }

    @Test
    fun withFileLockReleasesTheLockWhenTheActionThrows() {
        val path = TrackerFileManager.cacheDir + "/record"
        File(TrackerFileManager.cacheDir).mkdirs()
        assertThrows(IOException::class.java) { LogManager.withFileLock(path) { throw IOException("disk full") } }
        // FileMover.lock gives null while this process still holds the lock, so a non-null lock
        // shows that withFileLock released it.
        val lock = FileMover.lock(File(path))
        assertNotNull(lock)
        FileMover.unlock(lock!!)
    }

    @Test
    fun loggerLogsNothingWhileDisabled() {
        ShadowLog.clear()
        Logger.isEnabled = false
        Logger.logInfo("first")
        Logger.logWarn("second")
        Logger.logError(Exception("third"))
        Logger.isEnabled = true
        // ShadowLog collects what goes to android.util.Log; the test expects no entries while
        // Logger is disabled.
        assertEquals(0, ShadowLog.getLogs().size)
    }
}
