/*
 * Measures and empties the app's internal cache directory and, when there is one, its external
 * cache directory. Both functions work from the same list built by dirs.
 */
package com.dallator.hsuser.utils

import android.content.Context
import com.dallator.hsuser.interfaces.Cback
import java.io.File

/**
 * Size and cleaning of the app's cache directories.
 */
object CacheManager {

    fun getCacheSize(context: Context): String {
        val bytes = dirs(context).sumOf { size(it) }
        return when {
            bytes < 1024 -> "${bytes}B"
            // For example, 1536 bytes gives "1.50KB" and 3145728 bytes gives "3.00MB".
            bytes < 1024 * 1024 -> String.format("%.2fKB", bytes / 1024.0)
            else -> String.format("%.2fMB", bytes / 1024.0 / 1024.0)
        }
    }

    fun cleanCache(context: Context, cback: Cback<String>) {
        val dirs = dirs(context)
        Thread {
            // Only the contents are deleted, and the directories themselves stay. cback is called
            // on this worker thread after every deletion has run.
            dirs.forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
            cback.onSuccess("")
        }.start()
    }

    private fun dirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    private fun size(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { size(it) } ?: 0 else file.length()
}
