package unnamed

import android.content.Context
import android.content.Intent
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

    // LogsManager names its file the same way (filesDir/name.txt), so its export serves here.
    fun saveLogFileToDownloads() {
        LogsManager(fileName, context).exportLogsToDownloads()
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
