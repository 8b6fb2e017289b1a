package unnamed

/** One scanned device; info is the "name / data / dBm : rssi" line. */
data class InfoDevice(val address: String, val type: String, val rssi: Int, val info: String, val name: String)
