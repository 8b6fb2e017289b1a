/*
 * Stand-in for the phone's MediaStore provider (a system program that Robolectric lacks), for its
 * Downloads collection only: each inserted entry is a file of that name in a folder, to be read
 * back with query and openInputStream. For the tests and the start example.
 */
package phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class Downloads : ContentProvider() {
    private val names = mutableListOf<String>()
    private val folder by lazy { File(context!!.cacheDir, "Download").apply { mkdirs() } }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        names.add(values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        return ContentUris.withAppendedId(uri, names.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, names[ContentUris.parseId(uri).toInt() - 1]), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)).apply {
            names.forEachIndexed { i, name -> addRow(arrayOf<Any>(i + 1, name)) }
        }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
