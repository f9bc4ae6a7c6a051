/*
 * Two LiveData helpers: distinct wraps a source in a MediatorLiveData that reposts only changed
 * values, and reObserve removes an observer before observing again so it is not added twice.
 */
package io.parking.core.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

val <T> LiveData<T>.distinct: LiveData<T> get() {
    val distinctLiveData = MediatorLiveData<T>()
    distinctLiveData.addSource(this, object : Observer<T> {
        private var initialized = false
        private var lastObj: T? = null
        override fun onChanged(value: T) {
            if (!initialized) {
                initialized = true
                this.lastObj = value
                distinctLiveData.postValue(this.lastObj)
            } else if (value == null && this.lastObj != null || value != this.lastObj) {
                this.lastObj = value
                distinctLiveData.postValue(this.lastObj)
            }
        }
    })

    return distinctLiveData
}

fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<T>) {
    this.removeObserver(observer)
    this.observe(owner, observer)
}
