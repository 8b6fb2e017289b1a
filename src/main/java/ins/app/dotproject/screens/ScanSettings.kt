/*
 * Edits three scan preferences, a scan sequence number, a multi-scan timeout and a toast toggle,
 * kept under "scanSeq", "multiTimeout" and "toastValue" in the private "savedInstance" shared
 * preferences. onCreate fills the views from storage through loadValue before attaching any
 * listener. After that, the text watchers and the toggle listener raise changeFind on each edit.
 * The Save button and the back gesture are the only two exits: back asks through a dialog only
 * when changeFind is set, and both saving paths write the same three keys and then finish.
 */
package ins.app.dotproject.screens

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ToggleButton
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import ins.app.dotproject.R
import unnamed.Helper

class ScanSettings : AppCompatActivity() {
    /**
     * Dirty flag: any text edit or toggle change sets it, and it is cleared just before saving;
     * the back callback reads it to decide whether to prompt before leaving.
     */
    private var changeFind : Boolean = false
    /**
     * The defaults describe the unsaved-changes prompt; the back callback reads the Boolean passed
     * to onConfirm as true for save-and-exit and false for exit-without-saving.
     */
    private fun showEventDialog(title: String = "Warning",message: String = "Are you sure you want to exit without saving the changes ?",isConfirmable : Boolean = false,
                                isYesNo : Boolean = true,positiveMSG: String = "Save and exit",negativeMSG: String = "Exit without saving",closeOnClick : Boolean = true,
                                onConfirm :  ((Boolean) -> Unit)? = null){
        Helper.logEvent("ScanSettings.kt","showEventDialog")
        Helper.showEventDialog(title,message,isConfirmable,isYesNo,positiveMSG,negativeMSG,closeOnClick,onConfirm)
    }
    private fun loadValue(){
        Helper.logEvent("ScanSettings.kt","loadValue")
        val scanSeq: EditText = findViewById(R.id.scanSeq)
        val timeout: EditText = findViewById(R.id.multiTimeout)
        val toastVal : ToggleButton = findViewById(R.id.needToast)
        // Missing keys fall back to 1, 120 and false, so a first run shows a sequence of 1, a
        // timeout of 120 and the toggle off.
        val settings = getSharedPreferences("savedInstance",Context.MODE_PRIVATE)
        val scanSeqVal : Int = settings.getInt("scanSeq",1)
        val timeOutVal : Int = settings.getInt("multiTimeout",120)
        val toastValue : Boolean = settings.getBoolean("toastValue",false)
        scanSeq.setText(scanSeqVal.toString())
        timeout.setText(timeOutVal.toString())
        toastVal.isChecked = toastValue
        // The tint mirrors the checked state, orange when on and gray when off; the toggle
        // listener in onCreate applies the same rule to later changes.
        if(toastValue){
            toastVal.backgroundTintList = getColorStateList(com.example.helper.R.color.olyntech_orange)
        }else{
            toastVal.backgroundTintList = getColorStateList(com.example.helper.R.color.olyntech_gray)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog manager is set up with this activity before any exit prompt can be shown.
        Helper.initDialogManager(this)
        // Registered on this activity's lifecycle, so it replaces the default back behaviour;
        // every branch has to call finish itself.
        onBackPressedDispatcher.addCallback(this) {
            if (changeFind){
                Helper.logEvent("ScanSettings.kt","ScanSettings exit ask")
                showEventDialog(onConfirm = { isSaving ->
                    if (isSaving) {
                        Helper.logEvent("ScanSettings.kt","save and exit")
                        val scanSeq: EditText = findViewById(R.id.scanSeq)
                        val timeout: EditText = findViewById(R.id.multiTimeout)
                        val toastVal : ToggleButton = findViewById(R.id.needToast)
                        changeFind = false
                        // Empty or non-numeric input falls back to a default: a blank sequence
                        // saves 10, and "abc" in the timeout field saves 120.
                        val seqVal = scanSeq.text.toString().toIntOrNull() ?: 10
                        val timeOutVal = timeout.text.toString().toIntOrNull() ?: 120
                        val boolValue = toastVal.isChecked
                        val settings = getSharedPreferences("savedInstance", MODE_PRIVATE)
                        // The core-ktx edit block applies the three puts together once the block
                        // ends.
                        settings.edit {
                            putInt("scanSeq", seqVal)
                            putInt("multiTimeout", timeOutVal)
                            putBoolean("toastValue",boolValue)
                        }
                        finish()
                    } else {
                        Helper.logEvent("ScanSettings.kt","exit without save")
                        finish()
                    }
                })
            }else{
                finish()
            }
        }
        setContentView(R.layout.scan_settings)
        val layout = findViewById<View>(R.id.rootview)
        Helper.setInsets(this,layout,this.window, com.example.helper.R.color.olyntech_background, com.example.helper.R.color.olyntech_background)
        // Runs before the listeners below are attached, so filling the fields with stored values
        // does not mark the screen as changed.
        loadValue()
        val scanSeq: EditText = findViewById(R.id.scanSeq)
        scanSeq.addTextChangedListener(changeWatcher("scanSeq"))
        val timeout: EditText = findViewById(R.id.multiTimeout)
        timeout.addTextChangedListener(changeWatcher("multiTimeout"))
        val toastVal : ToggleButton = findViewById(R.id.needToast)
        toastVal.setOnCheckedChangeListener { _, isChecked ->
            Helper.logEvent("ScanSettings.kt","needToast changed")
            changeFind = true
            if(isChecked){
                toastVal.backgroundTintList = getColorStateList(com.example.helper.R.color.olyntech_orange)
            }else{
                toastVal.backgroundTintList = getColorStateList(com.example.helper.R.color.olyntech_gray)
            }
        }
        val saveButton: Button = findViewById(R.id.save)
        saveButton.setOnClickListener {
            Helper.logEvent("ScanSettings.kt","save button clicked")
            changeFind = false
            // Uses the same parsing and defaults as the save branch of the back callback, so both
            // exits store identical values for the same input.
            val seqVal = scanSeq.text.toString().toIntOrNull() ?: 10
            val timeOutVal = timeout.text.toString().toIntOrNull() ?: 120
            val boolValue = toastVal.isChecked
            val settings = getSharedPreferences("savedInstance", MODE_PRIVATE)
            settings.edit {
                putInt("scanSeq", seqVal)
                putInt("multiTimeout", timeOutVal)
                putBoolean("toastValue",boolValue)
            }
            finish()
        }
    }
    /** Sets changeFind when the user edits a field, logging which one. */
    private fun changeWatcher(field: String) = object : TextWatcher {
        // Only onTextChanged acts; any change, even retyping the same value, marks the screen as
        // dirty.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            Helper.logEvent("ScanSettings.kt","$field changed")
            changeFind=true
        }
        override fun afterTextChanged(s: Editable?) {}
    }
    override fun onResume() {
        super.onResume()
        // Only logs the return to the foreground; the fields are not reloaded here.
        Helper.logEvent("ScanSettings.kt","ScanSettings Resumed")
    }
}
