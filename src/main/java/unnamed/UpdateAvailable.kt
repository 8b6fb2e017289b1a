/*
 * A dialog fragment offering an app update, built entirely in code, with a title above two
 * equal-width buttons. The update button calls onUpdateConfirmed and the ignore button calls
 * onUpdateIgnored on the listener given at construction; either button then dismisses the
 * fragment.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.example.helper.R

// The listener defaults to null so that the framework can recreate the dialog (rotation, process
// restore) with a no-argument constructor; a recreated dialog's buttons then only close it.
class UpdateAvailable(private val listener: UpdateDialogListener? = null) : DialogFragment() {

    /**
     * getApkFromWeb implements this interface: confirming starts the APK download, while ignoring
     * only sets a flag.
     */
    interface UpdateDialogListener {
        fun onUpdateConfirmed()
        fun onUpdateIgnored()
    }

    /**
     * Builds the views first: the button row sits inside the vertical main layout, which becomes
     * the AlertDialog's custom view.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Création des boutons
        val updateButton = Button(requireContext()).apply {
            text = "Mettre à jour"
            textSize = 15f
            background = ContextCompat.getDrawable(this.context, R.drawable.important_button_background)
            setPadding(8, 8, 8, 8)
            setOnClickListener {
                listener?.onUpdateConfirmed()
                dismiss()
            }
        }

        val ignoreButton = Button(requireContext()).apply {
            text = "Ignorer"
            textSize = 15f
            background = ContextCompat.getDrawable(this.context, R.drawable.important_button_background)
            setPadding(8, 8, 8, 8)
            setOnClickListener {
                listener?.onUpdateIgnored()
                dismiss()
            }
        }

        // Paramètres de layout pour les boutons
        val updateButtonParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ).apply { marginEnd = 15 }

        // Width 0 with weight 1 on both buttons splits the row into equal halves, and the two
        // 15-pixel margins leave a 30-pixel gap between them.
        val ignoreButtonParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ).apply { marginStart = 15 }

        // Conteneur des boutons
        val linearLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            addView(updateButton, updateButtonParams)
            addView(ignoreButton, ignoreButtonParams)
            // Padding and margins here are raw pixels, so their size on screen changes with screen
            // density.
            setPadding(10, 75, 10, 25)
        }

        // Titre
        val textView = TextView(requireContext()).apply {
            text = "Une mise à jour est disponible"
            textSize = 20f
            gravity = android.view.Gravity.CENTER
            setPadding(16, 0, 16, 0)
        }

        // Conteneur principal
        val mainLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            addView(textView)
            addView(linearLayout)
            setPadding(10, 25, 10, 25)
        }

        // Création de l'AlertDialog
        val dialog = AlertDialog.Builder(requireContext())
            .setView(mainLayout)
            .setCancelable(false)
            .create()

        dialog.apply {
            setCanceledOnTouchOutside(false) // Empêche la fermeture en cliquant en dehors
            // The window exists once the AlertDialog is created, and the drawable replaces its
            // default background.
            window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            show()
        }

        return dialog
    }
}
