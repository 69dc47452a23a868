package com.telrato.preciosclarosscanner

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Does under Robolectric what a user does with MainActivity; the tests and Start share it. */
object User {

    /** Grants [granted] as the user would have, then starts MainActivity. */
    fun start(vararg granted: String): ActivityController<MainActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun model(activity: MainActivity) = ViewModelProviders.of(activity).get(MainViewModel::class.java)

    fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Runs the main looper until [done] holds, as background work ends, for at most 20 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Cancels the Play services dialog; the network provider then gives the fix at lat, lng. */
    fun locate(activity: MainActivity, lat: Double, lng: Double) {
        waitFor { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().cancel()
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fix = Location(LocationManager.NETWORK_PROVIDER)
        fix.latitude = lat
        fix.longitude = lng
        fix.time = System.currentTimeMillis()
        waitFor {
            shadowOf(manager).simulateLocation(fix)
            model(activity).location != null
        }
    }

    /** Taps Scan and waits until the barcode that the camera sees has been searched and answered. */
    fun scan(activity: MainActivity) {
        activity.findViewById<Button>(R.id.scan).performClick()
        waitFor { !model(activity).scanMode && text(activity, R.id.toptext2) != "Cargando ..." }
    }

    /** The results list's rows as the screen shows them, each row's texts joined by " | ". Each
     * is drawn into the last row's view, as a scrolled list recycles its rows. */
    fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.resultsList)
        return (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, list.adapter.getView(list.adapter.count - 1, null, list), list) as ViewGroup
            (0 until row.childCount).joinToString(" | ") { (row.getChildAt(it) as TextView).text }
        }
    }
}
