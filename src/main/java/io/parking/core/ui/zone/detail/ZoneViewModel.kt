/*
 * Both public LiveData streams are derived from the single zoneId source, so one loadZone call
 * drives both repository lookups. Nothing loads until loadZone sets an id and an observer makes
 * the streams active.
 */
package io.parking.core.ui.zone.detail

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import javax.inject.Inject

/**
 * The zone detail card's zone and its availability, both loaded for the id given to loadZone.
 */
class ZoneViewModel @Inject constructor(repository: ZoneRepository) : ViewModel() {

    private val zoneId = MutableLiveData<Long?>()

    /**
     * switchMap drops the previous id's LiveData when a new id arrives, so a slow load for an old
     * zone can't overwrite the current one.
     */
    val zone: LiveData<Resource<Zone>> = zoneId.switchMap(ZoneByIdLiveDataFunction(repository)::apply)

    /**
     * Follows the same zoneId as zone, so the zone and its availability always refer to the same
     * id.
     */
    val availability: LiveData<Resource<ZoneAvailability>> = zoneId.switchMap(ZoneAvailabilityByIdFunction(repository)::apply)

    fun loadZone(zoneId: Long) {
        // setValue must run on the main thread; setting the same id again still makes switchMap
        // run both lookup functions again.
        this.zoneId.value = zoneId
    }

    /**
     * What the app calls its parking locations, for labels such as "Zone address".
     */
    fun zoneTypeName(context: Context): String = context.getString(R.string.location_type_zone)
}
