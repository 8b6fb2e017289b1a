/*
 * Shows one reusable modal dialog for an activity, with a title, a message, a progress bar and two
 * buttons taken from a custom layout. show() either rewrites the dialog already on screen or
 * builds and shows a new one. refreshDialog then sets the buttons for one of three modes: yes/no,
 * confirm only, or a progress state with no buttons. The fields keep the live dialog and its views
 * between calls until its dismiss listener clears them.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.helper.R

class EventDialog(private val activity: Activity) {
    private var dialog: AlertDialog? = null // Garde une référence à la boîte de dialogue actuelle
    private var messageTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var progressBarView: View? = null

    fun show(
        title: String,
        message: String,
        isConfirmable: Boolean = false,
        isYesNo: Boolean = false ,
        positiveMSG :String = "OK",
        negativeMSG :String = "Cancel",
        closeOnClick :Boolean = true,
        onConfirm: ((Boolean) -> Unit)? = null
    ) {
        if (activity.isFinishing || activity.isDestroyed) return // Ne montre pas si l'Activity est en cours de fermeture

        // Reusing the visible dialog stops repeated calls, such as a stream of errors, from
        // stacking several modal windows; the newest texts and buttons replace the old ones.
        if (dialog?.isShowing == true) {
            // Si une boîte de dialogue est déjà affichée, mets à jour le message
            titleTextView?.text = title
            messageTextView?.text = message
            refreshDialog(positiveMSG,negativeMSG,isConfirmable, isYesNo,closeOnClick ,onConfirm)
            return
        }

        val dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_layout, null)
        messageTextView = dialogView.findViewById(R.id.dialog_message)
        messageTextView?.text = message
        titleTextView = dialogView.findViewById(R.id.dialog_title)
        titleTextView?.text = title
        progressBarView = dialogView.findViewById(R.id.progress_bar)

        val builder = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .setOnDismissListener {
                // The listener runs after dismiss() returns: a dialog shown since then is kept.
                if (it !== dialog) return@setOnDismissListener
                dialog = null // Nettoie la référence après la fermeture
                messageTextView = null
            }
            .setPositiveButton("placeholder", null)
            .setNegativeButton("placeholder", null)

        // The placeholder labels passed to the builder make AlertDialog create both buttons, so
        // refreshDialog can later relabel, show or hide them.
        dialog = builder.create()
        dialog?.show()
        // getButton returns the buttons only after the dialog is shown, so the button setup has to
        // follow show().
        refreshDialog(positiveMSG,negativeMSG,isConfirmable, isYesNo,closeOnClick ,onConfirm)
    }



    /**
     * isYesNo wins when both flags are true. The listeners are set straight on the button views,
     * which replaces AlertDialog's handler that closes the dialog on every click, so closeOnClick
     * alone decides closing. With isConfirmable = true and closeOnClick = false, each OK tap calls
     * onConfirm(true) and the dialog stays open.
     */
    private fun refreshDialog(
        positiveMSG :String,
        negativeMSG :String,
        isConfirmable: Boolean,
        isYesNo :Boolean,
        closeOnClick :Boolean,
         onConfirm: ((Boolean) -> Unit)?){

        val positiveButton = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)

        if(isYesNo) {
            positiveButton?.text = positiveMSG
            positiveButton?.setOnClickListener {
                onConfirm?.invoke(true) // Oui
               if(closeOnClick){ dismiss() }// Ferme la boîte de dialogue
            }

            negativeButton?.text = negativeMSG
            negativeButton?.setOnClickListener {
                onConfirm?.invoke(false) // Non
                if(closeOnClick){ dismiss() }// Ferme la boîte de dialogue
            }

            positiveButton?.visibility = View.VISIBLE
            negativeButton?.visibility = View.VISIBLE
            progressBarView?.visibility = View.GONE
        }

       else if (isConfirmable) {
            positiveButton?.text = positiveMSG
            positiveButton?.setOnClickListener {
                onConfirm?.invoke(true) // Oui
                if(closeOnClick){ dismiss() }// Ferme la boîte de dialogue
            }
            positiveButton?.visibility = View.VISIBLE
            negativeButton?.visibility = View.GONE

            progressBarView?.visibility = View.GONE
        } else { // Boutton non visibles !

            // With no buttons and a dialog that cannot be cancelled, this mode acts as a blocking
            // wait indicator that only dismiss() closes.
            positiveButton?.visibility = View.GONE
            negativeButton?.visibility = View.GONE

            progressBarView?.visibility = View.VISIBLE

        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
