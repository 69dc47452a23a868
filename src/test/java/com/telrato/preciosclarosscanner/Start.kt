/*
 * Starts MainActivity with location and camera granted, places it at the lat and lng system
 * properties, scans, then prints both header texts and each result row.
 */
package com.telrato.preciosclarosscanner

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: scans with MainActivity under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val activity = User.start(ACCESS_FINE_LOCATION, CAMERA).get()
        User.locate(activity, System.getProperty("lat").toDouble(), System.getProperty("lng").toDouble())
        User.scan(activity)
        println(User.text(activity, R.id.toptext))
        println(User.text(activity, R.id.toptext2))
        User.rows(activity).forEach { println(it) }
    }
}
