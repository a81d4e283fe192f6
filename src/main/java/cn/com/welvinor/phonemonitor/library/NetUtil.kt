package cn.com.welvinor.phonemonitor.library

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Talks to the log server. A failed connection comes back as code -1 or false, never as a throw.
 */
object NetUtil {

    /**
     * The log server's address, such as "http://host:port", set by the host app.
     */
    @JvmStatic
    var serverUrl = ""

    fun sendZipLog(jsonArray: JSONArray): Pair<Int, String> =
        post("/zipLogs", "application/json", jsonArray.toString().toByteArray(Charsets.UTF_8))

    fun uploadZipFile(file: File, name: String): Boolean =
        post("/logs/" + URLEncoder.encode(name, "UTF-8"), "application/zip", file.readBytes()).first == 200

    private fun post(path: String, contentType: String, body: ByteArray): Pair<Int, String> =
        try {
            val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            Pair(code, text)
        } catch (e: IOException) {
            Logger.logError(e)
            Pair(-1, e.message ?: "")
        }
}
