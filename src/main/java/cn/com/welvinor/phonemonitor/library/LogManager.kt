/*
 * Buffers SDK records as small encrypted files, merges them into batches and sends them to the
 * server. Each record file holds one line encrypted with TrackerFileManager.defaultEncryptor
 * followed by a "#" terminator, and readers skip any file whose text does not end with "#".
 * mergeAndUploadLogs re-encrypts operation-log records under a fresh per-batch key, zips the
 * batches and uploads each zip, then records every uploaded zip name through writeSendedZipLog
 * into zipLogs. sendSendedZipLogs later folds those zipLogs records into one merged file and posts
 * each merged file as a JSON array, deleting it only on a 200 response. Record writers go through
 * withFileLock on the directory path, while sendSendedZipLogs holds JVM monitors on the
 * mergedZipLogDir and zipLogDir strings.
 */
package cn.com.welvinor.phonemonitor.library

import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.channels.FileLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object  LogManager {

    /**
     * Per-record files describing uploaded zips, written by writeSendedZipLog and drained by
     * sendSendedZipLogs.
     */
    val zipLogDir = TrackerFileManager.cacheDir+"/zipLogs"
    /**
     * Holds base-info record files; BaseInfoSaver empties it before writing a new one.
     */
    val sdkInfoDir = TrackerFileManager.cacheDir+ "/sdkInfos"
    /**
     * Merged batches of zipLogs records awaiting a send; files stay here across calls until the
     * server answers 200.
     */
    private val mergedZipLogDir = TrackerFileManager.readyToSendDir+"/mergedZipLogs"
    /**
     * Zip archives waiting for upload; each is deleted only after NetUtil.uploadZipFile reports
     * success.
     */
    private val logZipDir: String = TrackerFileManager.readyToSendDir + "/logZipFiles"

    private const val TAG = "LogManager"

    /**
     * How long withFileLock keeps retrying, in milliseconds (30 seconds).
     */
    private const val lockTimeoutMs: Long = 30000


     /**
      * Runs action while holding the lock returned by FileMover.lock for filePath. It retries back
      * to back, with no pause, while the lock comes back null, for up to lockTimeoutMs; if time
      * runs out, action is skipped and only a log line is written. The unlock sits in finally so
      * an exception from action still releases the lock.
      */
     fun withFileLock(filePath: String, action: () -> Unit) {
        var fileLock: FileLock? = null
        val startTime = Date().time
        Logger.logInfo("synchronizedFileLock", "start to get lock:$filePath")
        // 在超时时间内反复尝试获取文件锁
        while (fileLock == null && Date().time - startTime < lockTimeoutMs) {
            fileLock = FileMover.lock(File(filePath))
        }
        if (fileLock != null) {
            Logger.logInfo("synchronizedFileLock", "get lock:$filePath")
            try {
                action()
            } finally {
                FileMover.unlock(fileLock)
            }
        }
        else
        {
            Logger.logInfo("synchronizedFileLock", "not get lock:$filePath")
        }
    }

    /**
     * 异步保存基础信息
     */
     fun saveBaseInfoAsync()
    {
        // Queues BaseInfoSaver on AsyncTask's default executor, so this call returns before the
        // file is written.
        AsyncTask.execute(BaseInfoSaver)

    }

    /**
     * Writes one record of app key, SDK version and channel, encrypted and terminated with "#",
     * into a file named by the current time in milliseconds.
     */
    object BaseInfoSaver : Runnable {
        override fun run() {

            val dir = File(sdkInfoDir)
            if (dir.exists()){
                // Existing records are removed so the new file replaces them.
                dir.listFiles().forEach { file -> file.delete() }
            }
            else
            {
                dir.mkdirs()
            }
            var json = JSONObject()
            json.put("appKey", SdkInfo.appKey)
            json.put("sdkVersion", "2.0.5");
            json.put("appChannel", SdkInfo.channelId)

            var line = TrackerFileManager.defaultEncryptor.encrypt(json.toString())
            // The "#" suffix marks the record as complete; readers ignore files that do not end
            // with it.
            var data = (line + "#").toByteArray(Charsets.UTF_8)
            Logger.logWarn(TAG," \n saveBaseInfo  json:$json")
            // Only the write runs under the lock; the clearing above happens before the lock is
            // taken.
            withFileLock(sdkInfoDir) {
                File(sdkInfoDir, Date().time.toString()).writeBytes(data)
             }
        }
    }

     /**
      * Same as writeSendedZipLog but queued on AsyncTask's default executor, returning at once.
      */
     fun writeSendedZipLogAsync(sendedZipName: String,zipSize:Long)
    {
        AsyncTask.execute{
            writeSendedZipLog(sendedZipName,zipSize)
        }
    }
    /**
     *
     * @param sendedZipName 已发送的zip名，格式为：os_ts_uid_sign_index.zip
     * @param zipSize 已发送的zip大小
     */
    fun writeSendedZipLog(sendedZipName: String,zipSize:Long)
    {
        if (sendedZipName.isEmpty())
            return
        // Example: "AOS_1000_u1_s9_3.zip" becomes "AOS_1000_u1_s9_3", which splits into the five
        // parts os, ts, uid, sign and index; a name with more or fewer underscores, such as a uid
        // containing "_", gives a count other than 5 and nothing is written.
        var orinalName = sendedZipName.substringBefore(".zip")
        var info = orinalName.split("_")
        if(info.count()!=5)
            return;
        // The record file is named by the current millis, not by the ts part of the zip name.
        var ts = Date().time.toString()
        var json = JSONObject()
        json.put("os", info[0])
        json.put("ts", info[1])
        json.put("uid", info[2])
        json.put("sign", info[3])
        json.put("index", info[4])
        // The ts part must be a millisecond count; a non-numeric ts throws NumberFormatException
        // from toLong and no record is written.
        json.put("dateTime",SimpleDateFormat("yyyy-MM-dd",Locale.CHINA).format(Date(info[1].toLong())));
        json.put("zipSize", zipSize)
        var line = TrackerFileManager.defaultEncryptor.encrypt(json.toString())
        var data = (line + "#").toByteArray(Charsets.UTF_8)
        Logger.logWarn(TAG," \n writeSendedZipLog  json:$json")
        TrackerFileManager.ensureDirectory(zipLogDir)
        withFileLock(zipLogDir) {
                File(zipLogDir,ts).writeBytes(data)
        }
    }


    /**
     * 向server端发送记录已发送的zip包名的log
     * 首先从zipLogs目录下读取已经发送成功zip包名的日志
     * 将读取的已发送zip包日志写入mergedZipLogs目录下的新的统一文件中
     * 遍历mergedZipLogs目录下的统一文件，逐个发送到server端
     * 发送成功后，删除已发送的文件
     */
    fun sendSendedZipLogs()
    {
        // Holding the monitor on the mergedZipLogDir string instance makes concurrent calls in
        // this process run one at a time, so two calls do not merge or send the same files
        // together.
        synchronized(mergedZipLogDir)
        {
            // Phase one: a new, empty batch file named by the current millis is created; merging
            // runs only when both the directory and this new file are ready, so a name clash with
            // an existing file skips merging for this call.
            var (mergedZipLogFiles, mergedDirReady) = TrackerFileManager.ensureDirectory(mergedZipLogDir)
            val mergedZipLogFileName: Long = Date().time
            val sendedZipLogsFile = File(mergedZipLogFiles, mergedZipLogFileName.toString())
            Logger.logInfo(TAG, "创建新的已发送zip日志合并文件:${sendedZipLogsFile.name}")
            val mergedFileCreated: Boolean = sendedZipLogsFile.createNewFile()
            if (mergedDirReady&&mergedFileCreated) {
                synchronized(zipLogDir) {

                    var (zipLogFiles, zipLogDirReady) = TrackerFileManager.ensureDirectory(zipLogDir)
                    // When zipLogs has no files nothing is merged, but the empty batch file
                    // created above stays and is picked up by phase two.
                    if (zipLogDirReady&&zipLogFiles.listFiles().isNotEmpty()) {
                        val fileStream = FileOutputStream(sendedZipLogsFile) // 创建一个文件输出流
                        OutputStreamWriter(fileStream).use { writer -> // 创建一个文件写入流
                            try {
                                val mergedRecordFiles = HashSet<File>()
                                // Only files ending with "#" are taken; the "#" is stripped and
                                // the still-encrypted line is copied into the batch, one record
                                // per line, while the decrypt call here only feeds the log.
                                for (cacheSendedZipLogFile in zipLogFiles.listFiles()) {
                                    var line = cacheSendedZipLogFile.readText()
                                    if (line.endsWith("#")) {
                                        mergedRecordFiles.add(cacheSendedZipLogFile)
                                        line = cacheSendedZipLogFile.readText()
                                        line = line.substring(0, cacheSendedZipLogFile.readText().length - 1)
                                        try {
                                            Logger.logInfo(TAG, "读取cacheSendedZipLog内容为:${TrackerFileManager.defaultEncryptor.decrypt(line)}")
                                            writer.write(line)
                                            writer.write("\n")
                                        }
                                        catch (e: Exception)
                                        {
                                            Logger.logError(e)
                                        }
                                    }
                                }
                                // Source records are deleted only after the batch has been flushed
                                // and closed; if closing throws, the catch below skips the
                                // deletions.
                                writer.flush() // 刷新流
                                writer.close() // 关闭流
                                //删除已处理的临时文件
                                if (zipLogFiles.listFiles() != null) {
                                    // Only files collected in mergedRecordFiles are deleted, so a
                                    // record file that appears after the merge loop, or one not
                                    // yet ending with "#", stays for the next call.
                                    for (file in zipLogFiles.listFiles().filter { it in mergedRecordFiles }) {
                                        if (file.delete()) {
                                            Logger.logInfo(TAG, "删除cacheSendedZip日志文件" + zipLogFiles + "/" + file.name+"成功")
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Logger.logError(e)
                            }
                        }
                    }
                }
            }

            // Phase two sends every batch file in the directory, including ones kept from earlier
            // calls whose send did not return 200.
            var (mergedZipLogFilesToSend, mergedDirReadyToSend) = TrackerFileManager.ensureDirectory(mergedZipLogDir)
            if (mergedDirReadyToSend&&mergedZipLogFilesToSend.listFiles()!=null&&mergedZipLogFilesToSend.listFiles().isNotEmpty()) {
                for (mergedZipLogFile in mergedZipLogFilesToSend.listFiles()) {
                    val sendZipLogFileJsonArray = JSONArray()
                    try {
                        // Each non-blank line is decrypted and parsed as JSON; a line that fails
                        // is logged and left out of the array while the remaining lines are still
                        // sent.
                        val lines = mergedZipLogFile.readText().split("\n")
                        for (line in lines) {
                            if (line.isNotBlank())
                            {
                                try {
                                Logger.logInfo(TAG, "读取sendedZip内容为:${TrackerFileManager.defaultEncryptor.decrypt(line)}")
                                sendZipLogFileJsonArray.put(JSONObject(TrackerFileManager.defaultEncryptor.decrypt(line)))
                            } catch (e: Exception) {
                                    Logger.logError(e)
                                    e.printStackTrace()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Logger.logError(e)
                        e.printStackTrace()
                    }
                    Logger.logWarn(TAG,"sendSendedZipLogFiles=${sendZipLogFileJsonArray}")
                    // Example: a batch with three valid lines is posted as a three-element array;
                    // a batch with no lines, such as an empty new file, is posted as an empty
                    // array.
                    val (responseCode, _) = NetUtil.sendZipLog(sendZipLogFileJsonArray)
                    // Only a 200 response deletes the batch; any other code keeps it for a retry
                    // on the next call.
                    if (responseCode==200) {
                        if (mergedZipLogFile.delete()) {
                            Logger.logWarn(TAG,"删除SendedZip日志文件" + mergedZipLogFilesToSend + "/" + mergedZipLogFile.name+"成功"+"\n"+" ")
                        }
                    }
                }
            }
        }
    }

    /**
     * 合并sdk操作日志，打包成zip并上传
     */
    fun mergeAndUploadLogs() {
        // Starts at the current time and is lowered to the oldest record file name merged below.
        var lastMinSendedTime: Long = Date().time
        val operationLogDir = File(TrackerFileManager.sdkOperationLogDir)
        Logger.logWarn("readLogInfo:" + operationLogDir.name + " start!")
        // All the work, including zipping and uploading zips left from earlier calls, happens only
        // when the operation log directory exists and has files.
        if (operationLogDir.exists() && !operationLogDir.listFiles().isEmpty()) {
            var (mergedLogFiles,mergedDirReady) = TrackerFileManager.ensureDirectory(TrackerFileManager.readyToSendLogsDir)
            var mergedLogFileName: Long = Date().time
            val newLogFile = File(mergedLogFiles, mergedLogFileName.toString())
            Logger.logInfo(TAG, "创建新的日志合并文件:${newLogFile.name}")
            val mergedFileCreated: Boolean = newLogFile.createNewFile()
            // A fresh key and IV are made for every batch; the file opens with
            // cipherKeys.mixedCipher, written with no separator, then the encrypted section header
            // and a newline, and every record after it is encrypted with this same cipher.
            val cipherKeys = CipherKeys()
            val cipher = AesCipher.create(cipherKeys.key,cipherKeys.iv)
            Logger.logInfo("写入密钥:${cipherKeys.mixedCipher}")
            // If the new file could not be created, nothing is merged, but the zip and upload
            // steps below still run on whatever is already in readyToSendLogsDir.
            if (mergedDirReady&&mergedFileCreated) {
                val fileStream = FileOutputStream(newLogFile) // 创建一个文件输出流
                OutputStreamWriter(fileStream).use { writer -> // 创建一个文件写入流
                    writer.write(cipherKeys.mixedCipher)
                    writer.write(cipher.encrypt(TrackerFileManager.buildSectionHeader(TrackerFileManager.sdkOperationLogDir)))
                    writer.write("\n")
                    try {
                        val mergedRecordFiles = HashSet<File>()
                        // Each complete record is decrypted with defaultEncryptor and re-encrypted
                        // with the batch cipher, one per line.
                        for (operationLogFile in operationLogDir.listFiles()) {
                            var line = operationLogFile.readText()
                            if (line.endsWith("#")) {
                                mergedRecordFiles.add(operationLogFile)
                                line = operationLogFile.readText()
                                line = line.substring(0, operationLogFile.readText().length - 1)
                                try {
                                    // Record file names must be millisecond counts; a non-numeric
                                    // name throws here inside the inner try, so that record is
                                    // logged and not written.
                                    var submitFileTime = operationLogFile.name.toLong()
                                    lastMinSendedTime = TrackerFileManager.minOf(lastMinSendedTime, submitFileTime)
                                    Logger.logWarn("readSDKOperationInfo:" + TrackerFileManager.defaultEncryptor.decrypt(line))
                                    writer.write(cipher.encrypt(TrackerFileManager.defaultEncryptor.decrypt(line)))
                                    writer.write("\n")

                                } catch (e: Exception) {
                                    Logger.logError(e)
                                }
                            }
                        }
                        writer.flush() // 刷新流
                        writer.close() // 关闭流
                        // The batch takes the smaller of its creation time and its oldest record
                        // time; example: created at 1000 with records named 400 and 700 gives 400.
                        mergedLogFileName = TrackerFileManager.minOf(mergedLogFileName, lastMinSendedTime)
                        //删除已处理的临时文件
                        val files = operationLogDir.listFiles()?.filter { it in mergedRecordFiles }
                        if (files != null) {
                            for (file in files) {
                                if (file.delete()) {
                                    Logger.logInfo(TAG,"删除日志文件" + operationLogDir + "/" + file.name+"成功")
                                }
                            }
                            Logger.logInfo(TAG,"删除临时日志文件!目录为"+operationLogDir)
                        }
                        Logger.logInfo(TAG, "清空缓存写入的数据")
                    } catch (e: Exception) {

                        Logger.logError(e)

                    }
                }
                // The rename runs after use has closed the writer; if it fails, the file keeps its
                // creation-time name.
                val renamedLogFile = File(mergedLogFiles, mergedLogFileName.toString())
                val renamed = newLogFile.renameTo(renamedLogFile)
                if (renamed)
                {
                    Logger.logInfo(TAG,"合并日志文件成功，新的文件名为$mergedLogFileName")
                    Logger.logInfo(TAG,"新的文件内容${renamedLogFile.readText()}")
                }
                else
                {
                    Logger.logInfo(TAG,"合并日志文件失败!")
                }

            }
            // The zip name starts with the oldest timestamp across every batch file in the
            // directory, including batches left from earlier calls; a file name that is not a
            // number makes toLong throw here.
            var logMinSendedTime:Long = Date().time
            for (file in mergedLogFiles.listFiles())
            {
                logMinSendedTime = TrackerFileManager.minOf(logMinSendedTime, file.name.toLong())
            }
            val (logZipFiles, logZipDirReady) = TrackerFileManager.ensureDirectory(logZipDir)
            if (logZipDirReady) {
                // The path has the form oldest-now.zip==AOS_now_uid_suffix.zip, with Date().time
                // read separately for each now, so the two values can differ.
                val newLogZipFilePath =
                    logZipDir + "/" + logMinSendedTime.toString() + "-" + Date().time.toString() + ".zip==AOS_" +
                        Date().time.toString() + "_" + SdkInfo.uid + "_" + ZipArchiver.zipNameSuffix() + ".zip"
                // All batch files are zipped together and deleted only when ZipArchiver.zipFiles
                // returns true; otherwise they stay for the next call.
                if (ZipArchiver.zipFiles(newLogZipFilePath, mergedLogFiles.path)) {
                    Logger.logInfo(TAG, "zip打包成功")
                    // 删除日志文件
                    mergedLogFiles.listFiles().forEach { file ->  file.delete()}
                    TrackerFileManager.writeSdkOperationLog("zip打包成功,打包后的zip为${newLogZipFilePath},大小为${File(newLogZipFilePath).length()}")

                }
            }
            // Every zip in logZipDir is tried, including ones from earlier failed uploads; while
            // SdkInfo.logUploadEnabled is false nothing is uploaded and the zips accumulate.
            for (logZipFile in logZipFiles.listFiles()) {
                if (SdkInfo.logUploadEnabled) {
                    if (NetUtil.uploadZipFile(logZipFile, TrackerFileManager.buildUploadFileName(logZipFile))) {
                        Logger.logInfo(TAG,"上传日志成功，删除${logZipFile.name}")
                        // The upload name is recorded synchronously on this thread before the zip
                        // is deleted; writeSendedZipLog drops it unless the name splits into five
                        // parts on "_".
                        writeSendedZipLog(TrackerFileManager.buildUploadFileName(logZipFile), logZipFile.length())
                        logZipFile.delete()
                    } else {
                        Logger.logInfo(TAG,"上传日志失败")
                    }
                }
            }

        } else {
            Logger.logWarn("readLogInfo:" + operationLogDir.name + " 目录为空或者目录不存在!")
        }
    }



}
