package cn.com.welvinor.phonemonitor.library

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

object FileMover {

    /**
     * Locks a file kept beside the given path. Gives null while another holder, this process
     * included, has it.
     */
    fun lock(file: File): FileLock? {
        val channel = RandomAccessFile(File(file.path + ".lock"), "rw").channel
        val lock = try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
        if (lock == null) {
            channel.close()
        }
        return lock
    }

    fun unlock(lock: FileLock) {
        lock.channel().use { lock.release() }
    }
}
