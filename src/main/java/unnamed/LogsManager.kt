/*
 * Keeps an app event log as a text file in internal storage, appending one timestamped line per
 * addLog call and shrinking the file once it passes 500 KB. exportLogsToDownloads copies the file
 * into the public Downloads folder under a timestamped name, by a direct file copy before Android
 * Q and through MediaStore from Q on. clearLogs deletes the file, and the next addLog recreates
 * it.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class LogsManager(appName: String, private val context: Context) {
    private val logFileName =appName
    /**
     * The file lives in filesDir, the app's private storage, as appName.txt; logFileName keeps
     * appName for the export name.
     */
    private val logFile: File = File(context.filesDir, "$appName.txt")
    private val maxLogSize: Int = 500 * 1024 // Limite en octets (500 Ko)

    // Fonction pour ajouter un message au fichier de logs
    fun addLog(tag: String, message: String) {
        try {
            // Vérifier la taille et réduire si nécessaire
            if (logFile.exists() && logFile.length() > maxLogSize) {
                // The size check runs before writing, so the file can exceed maxLogSize (512000
                // bytes) by the latest line until a later call trims it.
                trimLogFile()
            }

            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val logMessage = "$timestamp [$tag]: $message\n"
            // Opening in append mode creates the file on first use, and use closes the writer,
            // which flushes the line.
            FileOutputStream(logFile, true).bufferedWriter().use { it.write(logMessage) }
        } catch (e: Exception) {
            Log.e("LogsManager", "Failed to write to log file", e)
        }
    }

    // Fonction pour réduire la taille du fichier si nécessaire
    private fun trimLogFile() {
        // Keeps the newest 80% of lines, rounded down, so 1000 lines become the last 800. A
        // one-line file is left as it is, so a single oversized line is never cut and the file can
        // stay above the limit.
        try {
            val lines = logFile.readLines()
            if (lines.size > 1) {
                val newFileContent = lines.takeLast((lines.size * 0.8).toInt()).joinToString("\n") + "\n"
                logFile.writeText(newFileContent) // Réécrire avec les dernières 80% du contenu
            }
        } catch (e: Exception) {
            Log.e("LogsManager", "Failed to trim log file", e)
        }
    }

    // Fonction pour exporter les logs vers le dossier "Download"
    fun exportLogsToDownloads(): Boolean {
        if (!logFile.exists()) {
            Log.w("LogsManager", "Log file does not exist, nothing to export.")
            return false
        }

        // The export name carries the current local time down to the second. Below Q, a second
        // export within the same second overwrites the earlier copy.
        val now = Instant.now().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
        val exportFileName = "${logFileName}_$now.txt"

        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDirectory.exists()) {
                    downloadsDirectory.mkdirs()
                }

                val destinationFile = File(downloadsDirectory, exportFileName)
                logFile.copyTo(destinationFile, overwrite = true)
            } else {
                val resolver = context.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, exportFileName)
                    put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }

                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                if (uri == null) {
                    Log.e("LogsManager", "MediaStore URI is null.")
                    return false
                }

                // A null output stream falls through to the elvis branch, which returns false from
                // the function.
                resolver.openOutputStream(uri)?.use { outputStream ->
                    FileInputStream(logFile).use { it.copyTo(outputStream) }
                } ?: run {
                    Log.e("LogsManager", "Failed to get output stream.")
                    return false
                }
            }

            Log.i("LogsManager", "Logs successfully exported to Download folder.")
            true
        } catch (e: Exception) {
            Log.e("LogsManager", "Failed to export log file", e)
            false
        }
    }


    // Fonction pour nettoyer les logs
    fun clearLogs() {
        if (logFile.exists()) {
            logFile.delete()
        }
    }
}
