/*
 * Maps a nullable zone id to a LiveData of that zone's availability resource: a null id gives
 * AbsentLiveData.create() without a repository call, and any other id goes to
 * repository.getZoneAvailability.
 */
package io.parking.core.ui.zone.detail

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository

internal class ZoneAvailabilityByIdFunction(private val repository: ZoneRepository) : Function<Long?, LiveData<Resource<ZoneAvailability>>> {
    override fun apply(input: Long?): LiveData<Resource<ZoneAvailability>> {
        return input.let { it ->
            if (it == null) AbsentLiveData.create()
            else repository.getZoneAvailability(it)
        }
    }
}
