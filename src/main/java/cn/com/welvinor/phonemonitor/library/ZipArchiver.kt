package cn.com.welvinor.phonemonitor.library

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipArchiver {

    private var index = 0

    /**
     * Zips every file in dirPath into zipPath. False, with no zip left, when it fails.
     */
    fun zipFiles(zipPath: String, dirPath: String): Boolean {
        val zip = File(zipPath)
        return try {
            ZipOutputStream(FileOutputStream(zip)).use { out ->
                for (file in File(dirPath).listFiles().orEmpty()) {
                    out.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            true
        } catch (e: IOException) {
            Logger.logError(e)
            zip.delete()
            false
        }
    }

    /**
     * "<sign>_<index>": the MD5 of the app key and device id in hex, and the count of zips named
     * since the start.
     */
    fun zipNameSuffix(): String {
        val digest = MessageDigest.getInstance("MD5").digest((SdkInfo.appKey + SdkInfo.uid).toByteArray())
        return digest.joinToString("") { "%02x".format(it) } + "_" + ++index
    }
}
