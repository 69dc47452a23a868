// Stand-in for the vision CameraSource: the camera is a device. The frame it sees is the image
// file that the system property camera.image names; with no such file it sees nothing. Like the
// camera's frames, that frame reaches the detector on a background thread.
package com.google.android.gms.vision

import android.content.Context
import android.view.SurfaceHolder
import java.io.File
import javax.imageio.ImageIO

class CameraSource private constructor(private val detector: Detector<*>) {

    @Volatile private var running = false

    fun start(holder: SurfaceHolder): CameraSource {
        running = true
        Thread {
            val file = System.getProperty("camera.image")?.let { File(it) }
            val image = if (file != null && file.isFile) ImageIO.read(file) else null
            if (image != null && running) {
                val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
                detector.receiveFrame(image.width, image.height, pixels)
            }
        }.start()
        return this
    }

    fun stop() {
        running = false
    }

    fun release() = stop()

    class Builder(context: Context, private val detector: Detector<*>) {
        fun setAutoFocusEnabled(enabled: Boolean) = this
        fun setRequestedPreviewSize(width: Int, height: Int) = this
        fun build() = CameraSource(detector)
    }
}
