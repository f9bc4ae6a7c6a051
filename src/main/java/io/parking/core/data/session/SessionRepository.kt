/*
 * Joins SessionDao and SessionService: reads combine the table through loadFromDb with a server
 * call through createCall, and every session the server returns is written back to the table.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import javax.inject.Inject

class SessionRepository @Inject constructor(
    val appExecutors: AppExecutors,
    val dao: SessionDao,
    val service: SessionService
) {

    /** The signed-in user's active sessions: the stored ones, then the server's list. */
    fun getActiveSessions(): LiveData<Resource<List<Session>>> =
        object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            override fun saveCallResult(item: List<Session>) = dao.replaceAll(item)
            // Always true, so every call reaches the server; replaceAll then drops the stored
            // sessions that the server no longer lists.
            override fun shouldFetch(data: List<Session>?) = true
            override fun loadFromDb() = dao.getAll()
            override fun createCall() = service.getActiveSessions()
        }.asLiveData()

    fun getSession(id: Long): LiveData<Resource<Session>> =
        object : NetworkBoundResource<Session, Session>(appExecutors) {
            // A single fetched session is added or replaced, and the other stored sessions are
            // left as they are.
            override fun saveCallResult(item: Session) = dao.insert(item)
            override fun shouldFetch(data: Session?) = true
            override fun loadFromDb() = dao.getSession(id)
            override fun createCall() = service.getSession(id)
        }.asLiveData()

    /** Pays the quote with the card or the wallet and starts its session. */
    fun createSession(quoteId: Long, cardId: Long?, walletId: Long? = null): LiveData<Resource<Session>> =
        save(service.createSession(SessionService.PaymentBody(quoteId, cardId, walletId)))

    private fun save(call: LiveData<ApiResponse<Session>>) =
        object : NetworkUnboundResource<Session>(appExecutors) {
            // Writing the new session changes the sessions table, so open getAll and getSession
            // queries compute again.
            override fun saveCallResult(item: Session) = dao.insert(item)
            override fun createCall() = call
        }.asLiveData()
}
