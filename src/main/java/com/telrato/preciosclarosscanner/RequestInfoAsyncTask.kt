package com.telrato.preciosclarosscanner

import android.os.AsyncTask
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.URL

class RequestInfoAsyncTask(var listener: RequestListener) : AsyncTask<String, Void, String>() {

    // params: longitude, latitude, product id
    override fun doInBackground(vararg params: String?): String? {
        // Any failure returns null, which onPostExecute shows as a connection error.
        try {
            // params arrive as longitude, latitude, product id, so indexes 2, 1, 0 map to
            // id_producto, lat, lng.
            // The service's base address is the setting precios.url, by default the real one.
            val url = URL(System.getProperty("precios.url", "https://d735s5r2zljbo.cloudfront.net/prod/") +
                    "producto?id_producto=${params[2]}&lat=${params[1]}&lng=${params[0]}")
            return url.readText()
        } catch (e: Exception) {
            return null
        }
    }

    override fun onPostExecute(result: String?) {
        if (result != null) {
            val mapper = ObjectMapper()
            // Unknown JSON fields are ignored so extra server fields don't break parsing.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            mapper.disable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES)
            val resultObj: Result = mapper.readValue(result)
            if (resultObj.status != 200)
                listener.error("${resultObj.status} - ${resultObj.errorDescription}")
            else if (resultObj.producto.msg.isNotEmpty())
                listener.error(resultObj.producto.msg)
            else
                listener.success(resultObj)
        } else {
            listener.error("Compruebe su conexión a internet")
        }
    }

}
