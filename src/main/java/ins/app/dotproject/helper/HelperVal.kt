package ins.app.dotproject.helper

/**
 * State shared by the screens: the scanned serials, the hub's tag list and the navigation flags.
 */
class HelperVal {
    companion object {
        var scanned_master = ""
        var scanned_master_ble_mac = ""
        var scanned_tag = ""
        var last_scanned_master = ""
        var last_scanned_tag = ""
        var cell = ""
        // Which value QrScan's next serial sets: 1 hub, 2 tag, 3 cell.
        var qr_device = 0
        var control_from_tag = false
        var connect_after_check = false
        var scanned_ble_tag: MutableList<TagBLE> = mutableListOf()

        data class TagBLE(var address: String, val sn: String, var label: String, val started: Boolean, val installed: Boolean)

        // RTC frame: command byte 11, then the UTC time in Unix seconds as 4 big-endian bytes.
        fun rtcHex(): String = "11" + "%08X".format(System.currentTimeMillis() / 1000)
    }
}
