/*
 * Scans a barcode with the camera, finds the device location, and runs RequestInfoAsyncTask to
 * fetch the nearby branches that carry the product, which it then shows in a list. Location comes
 * first from the fused provider's last known fix. When that gives nothing, it falls back to
 * network-provider updates from LocationManager, and both paths write into the view model.
 * MainViewModel holds scan mode, location and the LiveData for the two header texts and the branch
 * list, and onCreate observes that LiveData, so results survive activity recreation.
 * RequestInfoAsyncTask gets this activity as its RequestListener, and success and error write the
 * outcome into that LiveData.
 */
package com.telrato.preciosclarosscanner

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

class MainActivity : AppCompatActivity(), RequestListener {

    /**
     * Built on the first scan that has camera permission and reused by later scans; only onDestroy
     * releases it.
     */
    private var cameraSource : CameraSource? = null
    private lateinit var model : MainViewModel
    private lateinit var branchesAdapter: BranchesAdapter
    /**
     * One instance is kept so that onDestroy unregisters the same listener that legacyLocation
     * registered.
     */
    private val legacyLocationListener = LegacyLocationListener()

    /**
     * Reads only the first detected barcode and posts the UI work to the camera view, so search
     * and closeScan run on the main thread.
     */
    inner class BarcodeProcessor : Detector.Processor<Barcode> {

        override fun release() {
        }

        override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
            try {
                // When a frame has no barcode, this line fails and the empty catch ignores it, so
                // scanning goes on until a code is read.
                val code = detections?.detectedItems?.valueAt( 0 )?.displayValue!!
                findViewById<SurfaceView>(R.id.cameraView).post {
                    search(code)
                    closeScan()
                }
            } catch (exception : Exception) {}
        }

    }

    /**
     * A successful lastLocation task can still yield null, so the null check runs either way and
     * falls back to legacyLocation.
     */
    inner class LastLocationListener : OnCompleteListener<Location> {
        override fun onComplete(t: Task<Location>) {
            if(t.isSuccessful) {
                model.location = t.result
            }
            if (model.location == null) {
                legacyLocation()
            }
        }
    }

    /**
     * Every network fix overwrites model.location, and the listener stays registered until
     * onDestroy.
     */
    inner class LegacyLocationListener : LocationListener {
        override fun onLocationChanged(location: Location?) {
             model.location = location
        }

        override fun onProviderDisabled(provider: String?) { }
        override fun onProviderEnabled(provider: String?) { }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }
    }

    inner class BranchesAdapter( items: List<Branch>)
        : ArrayAdapter<Branch>(this@MainActivity, R.layout.branch_item, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled convertView is reused, and a new row is inflated only when none is given.
            var v = convertView ?: (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.branch_item,null)
            var item = getItem(position)
            v.findViewById<TextView>(R.id.name).text = item.banderaDescripcion
            v.findViewById<TextView>(R.id.address).text = item.direccion
            v.findViewById<TextView>(R.id.city).text = item.localidad
            // distanciaNumero is shown as it is, with " km" added after it.
            v.findViewById<TextView>(R.id.distance).text = "${item.distanciaNumero} km"
            v.findViewById<TextView>(R.id.price).text = "$" + item.preciosProducto.precioLista
            // When both promos have a price, promo2 overwrites promo1 in the same discount field;
            // a recycled row's discount is cleared first.
            v.findViewById<TextView>(R.id.discount).text = ""
            // An empty precio string marks a promo with no price.
            if (item.preciosProducto.promo1.precio != "") {
                v.findViewById<TextView>(R.id.discount).text = "$" + item.preciosProducto.promo1.precio
            }
            if (item.preciosProducto.promo2.precio != "") {
                v.findViewById<TextView>(R.id.discount).text = "Promo $" + item.preciosProducto.promo2.precio
            }
            return v
        }

    }
    /**
     * The ViewModel outlives recreation, so a location is fetched only when none is stored yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProviders.of(this).get(MainViewModel::class.java)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        branchesAdapter = BranchesAdapter( listOf<Branch>().toMutableList() )
        findViewById<ListView>(R.id.resultsList).adapter = branchesAdapter
        if(model.location == null) {
            updateLocation()
        }
        // The click is deferred until the view is posted, so a scanMode kept by onStop reopens the
        // scanner after recreation.
        findViewById<View>(R.id.cameraView).post {
            if(model.scanMode)
                findViewById<Button>(R.id.scan).performClick()
        }
        model.text1.observe(this, Observer<String>{ text ->
            findViewById<TextView>(R.id.toptext).text = text
        })
        model.text2.observe(this, Observer<String>{ text ->
            findViewById<TextView>(R.id.toptext2).text = text
        })
        // Each emitted list replaces the adapter's whole contents.
        model.items.observe(this, Observer<List<Branch>>{ branches ->
            branchesAdapter.clear()
            branchesAdapter.addAll( branches )
        })
    }

    override fun onStop() {
        super.onStop()
        if(model.scanMode) {
            closeScan()
            // keep scan mode so the scanner is reopened when the activity is recreated
            model.scanMode = true
        }
    }


    /**
     * The location is refreshed as well, so a search uses a recent fix. Without camera permission,
     * this only asks for it with request code 2, and the grant handler calls scan again.
     */
    fun scan( view : View) {
        updateLocation()
        model.scanMode = true
        val barcodeDetector = BarcodeDetector.Builder( applicationContext)
            .setBarcodeFormats( Barcode.ALL_FORMATS)
            .build()
        barcodeDetector.setProcessor( BarcodeProcessor() )
        // If the detector is not operational, nothing opens, yet scanMode stays true.
        if(barcodeDetector.isOperational) {
            if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions( this, arrayOf(Manifest.permission.CAMERA), 2)
            } else {
                if ( cameraSource == null ) {
                    val metrics = DisplayMetrics()
                    windowManager.defaultDisplay.getMetrics( metrics)
                    // The preview size is requested at the screen's pixel size.
                    cameraSource = CameraSource.Builder( applicationContext, barcodeDetector )
                        .setAutoFocusEnabled( true )
                        .setRequestedPreviewSize( metrics.widthPixels, metrics.heightPixels)
                        .build()
                }
                // bringToFront puts the preview above the result views.
                findViewById<SurfaceView>(R.id.cameraView).visibility = View.VISIBLE
                findViewById<SurfaceView>(R.id.cameraView).bringToFront()
                cameraSource?.start( findViewById<SurfaceView>(R.id.cameraView).holder )

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(legacyLocationListener)
        cameraSource?.release()
    }

    /**
     * stop keeps the CameraSource for the next scan, unlike release in onDestroy.
     */
    fun closeScan() {
        model.scanMode = false
        findViewById<SurfaceView>(R.id.cameraView).visibility = View.INVISIBLE
        cameraSource?.stop()
    }


    /**
     * Request code 1 is used for location; onRequestPermissionsResult dispatches by permission
     * name, not by code.
     */
    fun updateLocation() {
        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions( this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1 )
        } else {
            LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnCompleteListener(LastLocationListener())
        }
    }



    /**
     * The old results are cleared and the loading text is shown before the request starts.
     */
    fun search(code : String) {
        model.items.value = listOf()
        model.text1.value = ""
        model.text2.value = "Cargando ..."
        if (model.location != null) {
            // The arguments go as strings in the order longitude, latitude, barcode.
            RequestInfoAsyncTask(this).execute(model.location?.longitude.toString(), model.location?.latitude.toString(), code)
        } else {
            // This calls the RequestListener override below, not Kotlin's throwing error(),
            // because a member function takes precedence.
            error("Su ubicación no pudo ser determinada, active los servicios de ubicación" )
        }
    }

    override fun success(result: Result) {
        model.items.value = result.sucursales
        // For example, id "123" and marca "ACME" show as "123 - ACME".
        model.text1.value = result.producto.id + " - " + result.producto.marca
        model.text2.value = result.producto.nombre
    }

    override fun error(error: String) {
        model.text1.value = ""
        model.text2.value = error
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each granted permission re-runs the action that asked for it; a denied one is not asked again.
        for (permission in permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }) {
            if(permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                updateLocation()
            }
            if(permission == Manifest.permission.CAMERA) {
                scan( findViewById(R.id.scan) )
            }
        }
    }

    /**
     * Back closes an open scanner first and only leaves the activity when no preview is visible.
     */
    override fun onBackPressed() {
        if(findViewById<SurfaceView>(R.id.cameraView).visibility == View.VISIBLE) {
            closeScan()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs when the fused provider returns no fix; a minTime and minDistance of zero ask for every
     * network update.
     */
    fun legacyLocation() {
        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions( this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        } else {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0,
                0f,
                legacyLocationListener
            )
        }
    }


}
