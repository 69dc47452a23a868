/*
 * Holds the scan screen's state across activity recreation: scan mode, last location, and the
 * LiveData for the two header lines and the branch list that MainActivity observes.
 */
package com.telrato.preciosclarosscanner

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.location.Location

class MainViewModel : ViewModel() {
    var scanMode = false
    var location : Location? = null
    val text1 : MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val text2 : MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    var items : MutableLiveData<List<Branch>> = MutableLiveData()
}
