/*
 * Drives MainActivity under Robolectric through the User helpers against a prices server that runs
 * as a separate Java process for the whole class. The app and the camera stub get the server URL
 * and the camera image from the process-wide system properties precios.url and camera.image, so a
 * test that changes one puts it back. Searches need a location fix first, which User.locate gives.
 */
package com.telrato.preciosclarosscanner

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    companion object {
        const val CODE = "7790895000997"
        private lateinit var service: Process
        private lateinit var url: String

        /** The prices service's replacement, run as the README runs it. */
        @BeforeClass @JvmStatic
        fun startPricesService() {
            // Takes a free port from the OS, then closes the socket at once so the child process
            // can bind that number.
            val port = ServerSocket(0).use { it.localPort }
            // Uses the java binary of the JVM running the tests, which runs the .java source
            // directly; the relative paths assume the project root as working directory.
            val java = System.getProperty("java.home") + "/bin/java"
            service = ProcessBuilder(java, "stubs/prices/PricesServer.java", "$port").inheritIO().start()
            url = "http://127.0.0.1:$port/prod/"
            System.setProperty("precios.url", url)
            // The server binds in its own process, so a connection is tried every 100 ms for up to
            // 30 s; a failed check fails the whole class.
            val end = System.currentTimeMillis() + 30000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "the prices service did not start" }
                Thread.sleep(100)
            }
        }

        @AfterClass @JvmStatic
        fun stopPricesService() = service.destroy()
    }

    @After
    fun noCameraImage() {
        // Without this, a later test's camera stub would still find the image and scan by itself.
        System.clearProperty("camera.image")
    }

    private fun camera(activity: MainActivity) = activity.findViewById<View>(R.id.cameraView).visibility

    private fun tapScan(activity: MainActivity) = activity.findViewById<Button>(R.id.scan).performClick()

    /** Checks that [permission] was asked for with [code], then grants it as the user does. */
    private fun grantAsked(activity: MainActivity, code: Int, permission: String) {
        // Robolectric records the request but shows no dialog, so the grant is made on the
        // application first and the result is then delivered by hand, so the activity sees the
        // permission while it handles the result.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(code, asked.requestCode)
        assertArrayEquals(arrayOf(permission), asked.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        activity.onRequestPermissionsResult(code, arrayOf(permission), intArrayOf(PERMISSION_GRANTED))
    }

    /** Searches [code] and waits for the answer. */
    private fun search(activity: MainActivity, code: String): String {
        activity.search(code)
        // The loading text must appear before the answer; the wait then ends on any other text,
        // errors included. An error leaves the title empty, so it reads " / message".
        assertEquals("Cargando ...", User.text(activity, R.id.toptext2))
        User.waitFor { User.text(activity, R.id.toptext2) != "Cargando ..." }
        return User.text(activity, R.id.toptext) + " / " + User.text(activity, R.id.toptext2)
    }

    @Test
    fun startsAndLocatesThroughTheNetworkFallback() {
        val controller = User.start()
        val activity = controller.get()
        assertFalse(activity.supportActionBar!!.isShowing)
        assertNotNull(activity.findViewById<ListView>(R.id.resultsList).adapter)
        assertEquals("", User.text(activity, R.id.toptext) + User.text(activity, R.id.toptext2))
        assertEquals("Escanear", User.text(activity, R.id.scan))
        assertEquals(View.INVISIBLE, camera(activity))
        // Nothing was pre-granted, so startup itself must ask for location with code 1.
        grantAsked(activity, 1, ACCESS_FINE_LOCATION)
        User.locate(activity, -34.6, -58.4)
        assertEquals(-58.4, User.model(activity).location!!.longitude, 0.0)
        controller.destroy()
        // Destroying the activity must leave no location listener registered.
        assertEquals(0, shadowOf(activity.getSystemService(LocationManager::class.java)).locationUpdateListeners.size)
    }

    @Test
    fun scanningABarcodeSearchesItsValueAndClosesTheScanner() {
        System.setProperty("camera.image", "stubs/barcode.png")
        // The camera stub reads the PNG on a background thread, and the value it decodes is
        // searched.
        val activity = User.start(ACCESS_FINE_LOCATION, CAMERA).get()
        User.locate(activity, -34.6, -58.4)
        User.scan(activity)
        assertEquals(View.INVISIBLE, camera(activity))
        assertEquals("$CODE - Cola del Sur", User.text(activity, R.id.toptext))
        assertEquals(3, User.rows(activity).size)
    }

    @Test
    fun searchShowsTheProductAndItsShopsNearestFirst() {
        val activity = User.start(ACCESS_FINE_LOCATION).get()
        User.locate(activity, -34.6037, -58.3816)
        // Rows keep the server's order, sorted by distance from this fix; the km are the server's
        // rounded distances.
        assertEquals("$CODE - Cola del Sur / Gaseosa cola 2,25 l", search(activity, CODE))
        assertEquals(listOf(
            "Super Norte | Av. Santa Fe 1860 | CABA | 1 km | \$1850.00 | ",
            "Mercado Barrial | Av. Rivadavia 5000 | CABA | 5 km | \$1790.00 | \$1432.00",
            "Hiper Oeste | Av. Gaona 3500 | Ciudadela | 15 km | \$1720.00 | Promo \$860.00"
        ), User.rows(activity))
    }

    @Test
    fun lookupErrorsAreShownAsTheCodeReportsThem() {
        val activity = User.start(ACCESS_FINE_LOCATION).get()
        // No fix has arrived yet, so the location message shows at once.
        activity.search(CODE)
        assertEquals("Su ubicación no pudo ser determinada, active los servicios de ubicación",
            User.text(activity, R.id.toptext2))
        User.locate(activity, -34.6, -58.4)
        // The server rejects a non-digit id with status 400 inside an HTTP 200 answer; the app
        // shows status and description.
        assertEquals(" / 400 - id_producto debe ser un código numérico", search(activity, "77-90"))
        assertEquals(" / Producto no encontrado", search(activity, "7790000000000"))
        // The server's only context is /prod/producto, so /prod/none/ matches nothing; finally
        // restores the shared property for later tests.
        System.setProperty("precios.url", url + "none/") // answered with HTTP 404
        try {
            assertEquals(" / Compruebe su conexión a internet", search(activity, CODE))
        } finally {
            System.setProperty("precios.url", url)
        }
    }

    @Test
    fun backClosesTheScannerAndRecreationReopensIt() {
        val controller = User.start(ACCESS_FINE_LOCATION, CAMERA)
        val first = controller.get()
        User.locate(first, -34.6, -58.4)
        val model = User.model(first)
        // No camera.image is set, so the stub sees no frame and the scanner stays open.
        tapScan(first)
        assertEquals(View.VISIBLE, camera(first))

        // The first activity's camera view is hidden, and the same ViewModel reaches the new
        // activity, which reopens the scanner.
        controller.recreate()
        val activity = controller.get()
        assertEquals(View.INVISIBLE, camera(first))
        assertSame(model, User.model(activity))
        assertNotNull(model.location)
        assertEquals(View.VISIBLE, camera(activity))

        // The first back only closes the scanner; the second finishes the activity.
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, camera(activity))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scanAsksForTheCameraAndScansOnceGranted() {
        val activity = User.start(ACCESS_FINE_LOCATION).get()
        tapScan(activity)
        assertEquals(View.INVISIBLE, camera(activity))
        val asked = shadowOf(activity).lastRequestedPermission
        // A denial must not start a new request, so the last recorded request stays the same
        // object.
        activity.onRequestPermissionsResult(2, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        grantAsked(activity, 2, CAMERA)
        assertEquals(View.VISIBLE, camera(activity))
    }
}
