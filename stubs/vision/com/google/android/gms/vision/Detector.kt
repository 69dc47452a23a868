// Stand-in for Google Play services' vision Detector: the served play-services-vision is built
// for AndroidX and needs Play services on the device, so it can't run here. It holds the members
// that MainActivity calls, and the hand-off by which CameraSource gives it a frame.
package com.google.android.gms.vision

import android.util.SparseArray

abstract class Detector<T> {

    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>?)
    }

    class Detections<T>(val detectedItems: SparseArray<T>)

    private var processor: Processor<T>? = null

    fun setProcessor(processor: Processor<T>) {
        this.processor = processor
    }

    /** Detects in one frame of ARGB pixels, row by row, and hands what it found to the processor. */
    fun receiveFrame(width: Int, height: Int, pixels: IntArray) {
        processor?.receiveDetections(Detections(detect(width, height, pixels)))
    }

    protected abstract fun detect(width: Int, height: Int, pixels: IntArray): SparseArray<T>
}
