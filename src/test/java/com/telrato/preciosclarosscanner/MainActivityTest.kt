package com.telrato.preciosclarosscanner

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.Button
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun noOutsideService() {
        System.setProperty("precios.url", "http://nohost.invalid/prod/")
    }

    @After
    fun noCameraImage() {
        System.clearProperty("camera.image")
    }

    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun camera(activity: MainActivity) = activity.findViewById<View>(R.id.cameraView).visibility

    private fun tapScan(activity: MainActivity) = activity.findViewById<Button>(R.id.scan).performClick()

    @Test
    fun startsAndLocatesThroughTheNetworkFallback() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.supportActionBar!!.isShowing)
        assertNotNull(activity.findViewById<ListView>(R.id.resultsList).adapter)
        assertEquals("", User.text(activity, R.id.toptext) + User.text(activity, R.id.toptext2))
        assertEquals("Escanear", User.text(activity, R.id.scan))
        assertEquals(View.INVISIBLE, camera(activity))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), asked.requestedPermissions)

        grant(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        User.locate(activity, -34.6, -58.4)
        assertEquals(-58.4, User.model(activity).location!!.longitude, 0.0)
    }

    @Test
    fun scanningABarcodeSearchesItsValueAndClosesTheScanner() {
        grant(ACCESS_FINE_LOCATION, CAMERA)
        System.setProperty("camera.image", "stubs/barcode.png")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        User.locate(activity, -34.6, -58.4)
        tapScan(activity)
        assertEquals(View.VISIBLE, camera(activity))
        User.waitFor { User.text(activity, R.id.toptext2) == "Compruebe su conexión a internet" }
        assertEquals(View.INVISIBLE, camera(activity))
        assertFalse(User.model(activity).scanMode)
    }

    @Test
    fun backClosesTheScannerAndRecreationReopensIt() {
        grant(ACCESS_FINE_LOCATION, CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = controller.get()
        User.locate(first, -34.6, -58.4)
        val model = User.model(first)
        tapScan(first)
        assertEquals(View.VISIBLE, camera(first))

        controller.recreate()
        User.waitFor { true }
        val activity = controller.get()
        assertEquals(View.INVISIBLE, camera(first))
        assertSame(model, User.model(activity))
        assertNotNull(model.location)
        assertEquals(View.VISIBLE, camera(activity))

        activity.onBackPressed()
        assertEquals(View.INVISIBLE, camera(activity))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scanAsksForTheCameraAndScansOnceGranted() {
        grant(ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapScan(activity)
        assertEquals(View.INVISIBLE, camera(activity))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(2, asked.requestCode)
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)

        grant(CAMERA)
        activity.onRequestPermissionsResult(2, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertEquals(View.VISIBLE, camera(activity))
    }
}
