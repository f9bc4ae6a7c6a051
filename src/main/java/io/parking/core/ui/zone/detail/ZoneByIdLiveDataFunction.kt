/*
 * Maps a nullable zone id to a LiveData of the zone resource: a null id yields
 * AbsentLiveData.create() without touching the repository, and any other id is passed to
 * repository.getZoneById.
 */
package io.parking.core.ui.zone.detail

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository

internal class ZoneByIdLiveDataFunction(private val repository: ZoneRepository) : Function<Long?, LiveData<Resource<Zone>>> {
    override fun apply(input: Long?): LiveData<Resource<Zone>> {
        return input.let { it ->
            if (it == null) AbsentLiveData.create()
            else repository.getZoneById(it)
        }
    }
}
