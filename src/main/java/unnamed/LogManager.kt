package unnamed

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * The data log: one text file, name.txt, in app-private storage. Messages are stored as given,
 * one or more lines each, and only the newest maxLine lines are kept.
 */
class LogManager(private val context: Context) {
    private var fileName = "logs"
    private var maxLine = 1000
    private val logFile: File
        get() = File(context.filesDir, "$fileName.txt")

    fun setFileName(name: String) { fileName = name }
    fun getFileName(): String = fileName
    fun setMaxLine(max: Int) { maxLine = max }
    fun getMaxLine(): Int = maxLine

    fun addLog(message: String) {
        logFile.appendText(message + "\n")
        val lines = logFile.readLines()
        if (lines.size > maxLine) logFile.writeText(lines.takeLast(maxLine).joinToString("\n") + "\n")
    }

    fun getLogs(): List<String> =
        if (logFile.exists()) logFile.readLines().filter { it.isNotEmpty() } else emptyList()

    fun deleteLog() {
        logFile.delete()
    }

    // Copied the way LogsManager.exportLogsToDownloads copies the event log.
    fun saveLogFileToDownloads() {
        if (!logFile.exists()) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            downloads.mkdirs()
            logFile.copyTo(File(downloads, logFile.name), overwrite = true)
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, logFile.name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
            context.contentResolver.openOutputStream(uri)?.use { out -> logFile.inputStream().use { it.copyTo(out) } }
        }
    }

    fun shareLogFile() {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", logFile)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, logFile.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
