/*
 * Checks that a channel set through one OpenApiManager is seen by another and is written into the
 * saved base-info record.
 */
package cn.com.welvinor.phonemonitor.library.openapi

import cn.com.welvinor.phonemonitor.library.LogManager
import cn.com.welvinor.phonemonitor.library.TrackerFileManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OpenApiManagerTest {

    @Test
    fun channelSetThroughTheOpenApiLandsInTheBaseInfo() {
        val app = RuntimeEnvironment.getApplication()
        OpenApiManager(app).configSetter.channelId = "market"
        // A new instance reads back the same value, so the channel outlives the instance that set
        // it.
        assertEquals("market", OpenApiManager(app).configSetter.channelId)

        // Called directly, BaseInfoSaver.run saves on this thread, so the record can be read with
        // no wait.
        LogManager.BaseInfoSaver.run()
        val record = File(LogManager.sdkInfoDir).listFiles()!!.single().readText().removeSuffix("#")
        assertEquals("market", JSONObject(TrackerFileManager.defaultEncryptor.decrypt(record)).getString("appChannel"))
    }
}
