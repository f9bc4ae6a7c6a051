/*
 * Subclasses supply the page request, the row save and the id extraction. run reads the list's
 * QueryResult, asks for the page at its offset, appends the page's ids, and stores the rows and
 * the paging state together. It blocks on the database and the network, so it must run on a
 * background executor.
 */
package io.parking.core.data.query

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.db.ParkingDb
import retrofit2.Response
import java.io.IOException

/**
 * Fetches the next page of a list and saves it with the list's paging state. taskStatus ends as
 * success(true) when more pages follow, success(false) at the end, or an error.
 */
abstract class FetchNextPageTask<T>(private val queryKey: String, private val key: String, private val db: ParkingDb) : Runnable {

    private val status = MutableLiveData<Resource<Boolean>>(Resource.loading(null))

    val taskStatus: LiveData<Resource<Boolean>> = status

    abstract fun saveData(data: T)

    abstract fun getIds(data: T): MutableList<Long>

    /** The page at offset next; with a null next, a success with no body. */
    abstract fun fetchData(next: Int?): Response<T>

    override fun run() {
        val query = db.queryDao().find(queryKey, key)
        try {
            // With no saved state, fetching starts at offset 0; a saved null next means the list
            // has ended.
            val response = fetchData(if (query == null) 0 else query.next)
            val data = response.body()
            if (!response.isSuccessful) {
                status.postValue(Resource.error(response.message(), true, Resource.Error(response.code())))
            } else if (data == null) {
                status.postValue(Resource.success(false))
            } else {
                val pageIds = getIds(data)
                val ids = query?.ids.orEmpty() + pageIds
                val total = response.headers()["X-Total-Count"]?.toIntOrNull()
                // The next offset is the id count while the total header says more remain. With 20
                // saved, 20 new and a total of 45, next is 40 and the status is success(true).
                // Five more give 45, which is not below 45, so next is null and the status is
                // success(false). A missing header or an empty page also ends the list.
                val next = if (pageIds.isNotEmpty() && total != null && ids.size < total) ids.size else null
                // In one transaction, the rows and the paging state are saved together or not at
                // all.
                db.runInTransaction {
                    saveData(data)
                    db.queryDao().insert(QueryResult(queryKey, key, ids, next))
                }
                status.postValue(Resource.success(next != null))
            }
        } catch (e: IOException) {
            // I/O failures get code 500, the code Resource.Error uses when no response came.
            status.postValue(Resource.error(e.message, true, Resource.Error(500)))
        }
    }
}
