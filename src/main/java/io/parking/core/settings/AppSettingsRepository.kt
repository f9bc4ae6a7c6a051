/*
 * Bridges the RxJava settings provider to LiveData for UI observers. Each load creates a fresh
 * LiveData and posts loading on subscribe. It then runs the provider on the io scheduler and
 * delivers success or error on the main thread. Finally it disposes its own subscription.
 */
package io.parking.core.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool

/** Note: This class is not threadsafe. Make sure to call synchronously on the same thread. */
class AppSettingsRepository(
    private val schedulerPool: SchedulerPool,
    private val appSettingsProvider: AppSettingsProvider
) {

    /**
     * Holds the subscription of the most recent load.
     */
    private var disposable: Disposable? = null

    fun loadAppSettings(forceRemoteFetch: Boolean = false): LiveData<Resource<AppSettings>> {
        val liveData = MutableLiveData<Resource<AppSettings>>()
        // Each load disposes only its own subscription; a later load may have replaced the field.
        var own: Disposable? = null
        // doFinally runs after either success or error. Because the lambda captures own by
        // reference, it disposes this call's subscription rather than whatever the field holds by
        // then.
        own = appSettingsProvider.getAppSettings(forceRemoteFetch)
            .doOnSubscribe(LoadingConsumer(liveData))
            .subscribeOn(schedulerPool.io)
            .observeOn(schedulerPool.mainThread)
            .doFinally { own?.dispose() }
            .subscribe(SuccessConsumer(liveData), ErrorConsumer(liveData))
        disposable = own
        return liveData
    }

    private class LoadingConsumer(
        private val liveData: MutableLiveData<Resource<AppSettings>>
    ) : Consumer<Disposable> {
        override fun accept(disposable: Disposable) {
            // postValue is required because this doOnSubscribe sits upstream of subscribeOn and so
            // runs on the io thread, where setValue is not allowed.
            liveData.postValue(Resource.loading(null))
        }
    }

    private class SuccessConsumer(
        private val liveData: MutableLiveData<Resource<AppSettings>>
    ) : Consumer<AppSettings> {
        override fun accept(settings: AppSettings) {
            // Direct assignment is allowed because observeOn moved delivery to the main thread.
            liveData.value = Resource.success(settings)
        }
    }

    private class ErrorConsumer(
        private val liveData: MutableLiveData<Resource<AppSettings>>
    ) : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            // A missing exception message falls back to a fixed text, and every failure reports
            // error code 500.
            liveData.value = Resource.error(e.message ?: "Configuration load failed", null, Resource.Error(500))
        }
    }

}
