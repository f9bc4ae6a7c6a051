/*
 * Passing null to the LiveData constructor sets a value, so observers receive null at once instead
 * of waiting; the private constructor leaves create as the only way in.
 */
package io.parking.core.data

import androidx.lifecycle.LiveData

/**
 * A LiveData that holds null, for switchMap branches that have nothing to load.
 */
class AbsentLiveData<T> private constructor() : LiveData<T>(null) {

    companion object {
        fun <T> create(): LiveData<T> = AbsentLiveData()
    }
}
