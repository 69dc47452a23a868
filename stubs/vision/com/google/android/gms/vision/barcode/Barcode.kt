// Stand-in for the vision Barcode (see Detector.kt): the decoded value and the format constant
// that MainActivity uses.
package com.google.android.gms.vision.barcode

class Barcode(val displayValue: String) {
    companion object {
        const val ALL_FORMATS = 0
    }
}
