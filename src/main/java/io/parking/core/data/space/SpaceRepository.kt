/*
 * Serves a zone's spaces and space availability as LiveData. Each request builds one
 * NetworkBoundResource that pairs a Room query through SpaceDao with a Retrofit call through
 * SpaceService, and saveCallResult writes every fetched result back through the DAO. Paging works
 * differently: a FetchNextPageTask, keyed by queryKey and the zone id, runs on the network
 * executor, and its status LiveData is returned.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData

import io.parking.core.data.AppExecutors
import io.parking.core.data.CachePolicy
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.Resource
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.distinct
import io.parking.core.data.query.FetchNextPageTask
import io.parking.core.data.query.QueryDao
import io.parking.core.ui.util.DefaultStrings

import retrofit2.Response

class SpaceRepository(
    val appExecutors: AppExecutors,
    val dao: SpaceDao,
    val service: SpaceService,
    val queryDao: QueryDao,
    val db: ParkingDb
) {

    val pageSize = 100

    val queryKey = "space"

    fun getSpace(zoneId: Long, spaceId: Long): LiveData<Resource<Space>> {
        return object : NetworkBoundResource<Space, Space>(appExecutors) {

            override fun saveCallResult(item: Space) {
                // Sets zoneId from the request before the insert so that the stored row matches
                // loadFromDb's lookup by zone and space id.
                item.zoneId = zoneId
                dao.insert(item)
            }

            /**
             * This is always true, so every call asks the network even when a row is already
             * cached.
             */
            override fun shouldFetch(space: Space?) = true

            override fun loadFromDb() = dao.getSpace(zoneId, spaceId)

            override fun createCall() = service.getSpace(zoneId, spaceId)

        }.asLiveData()
    }

    /**
     * Fetches space availability.
     */
    fun getSpaceAvailability(zoneId: Long, spaceId: Long, locale: String): LiveData<Resource<SpaceAvailability>> =
        object : NetworkBoundResource<SpaceAvailability, SpaceAvailability>(
            appExecutors,
            CachePolicy.MINUTE
        ) {

            override fun saveCallResult(item: SpaceAvailability) {
                // Records the save time on the row that loadFromDb later reads with the cutoff
                // from cachePolicy.minValidTime().
                item.updated = System.currentTimeMillis()
                dao.insert(item)
            }

            // Fetches only when the DAO query yields null; any non-null row is used without a
            // network call.
            override fun shouldFetch(availability: SpaceAvailability?) = availability == null

            override fun loadFromDb() = dao.getSpaceAvailability(spaceId, cachePolicy.minValidTime())

            override fun createCall() = service.getSpaceAvailability(zoneId, spaceId, locale)

        }.asLiveData()

    fun getSpaceByNumber(zoneId: Long, number: String): LiveData<Resource<Space>> {
        return object : NetworkBoundResource<Space, List<Space>>(appExecutors, CachePolicy.WEEK) {

            override fun saveCallResult(item: List<Space>) {
                // The endpoint returns a list even though one Space is loaded, and every entry is
                // stored under zoneId through the vararg insert.
                dao.insert(zoneId, *item.toTypedArray())
            }

            override fun shouldFetch(space: Space?) = true

            override fun loadFromDb() = dao.getSpaceByNumber(zoneId, number)

            override fun createCall() = service.getSpaceByNumber(zoneId, number, DefaultStrings.getLocale())

        }.asLiveData()
    }

    fun getSpaces(zoneId: Long): LiveData<Resource<List<Space>>> {
        return object : NetworkBoundResource<List<Space>, List<Space>>(appExecutors) {

            override fun saveCallResult(item: List<Space>) {
                dao.insert(zoneId, *item.toTypedArray())
            }

            /**
             * Refetches only when there is no data or the list is empty, so a zone that already
             * has cached spaces is not requested again here.
             */
            override fun shouldFetch(data: List<Space>?) = data == null || data.isEmpty()

            override fun loadFromDb() = dao.getSpaces(zoneId)

            override fun createCall() = service.getSpaces(zoneId)

        }.asLiveData().distinct
    }

    fun nextPage(zoneId: Long): LiveData<Resource<Boolean>> {
        val fetchNextSearchPageTask = object : FetchNextPageTask<List<Space>>(
            queryKey, zoneId.toString(), db) {

            override fun saveData(data: List<Space>) = dao.insert(zoneId, *data.toTypedArray())

            override fun getIds(data: List<Space>): MutableList<Long> {
                return data.map { it.id }.toMutableList()
            }

            // A null next means there is no page to load, and an empty success response is
            // returned without calling the service.
            override fun fetchData(next: Int?): Response<List<Space>> {
                if (next != null) {
                    // execute() blocks until the response arrives, which is why the task runs on
                    // the network executor.
                    return service.getSpacesCall(zoneId, next).execute()
                }
                return Response.success(null)
            }

        }

        // Queues the task and returns its status LiveData at once, before the fetch has finished.
        appExecutors.networkIO().execute(fetchNextSearchPageTask)
        return fetchNextSearchPageTask.taskStatus
    }
}
