/*
 * Tests SpaceRepository against queued JSON and the in-memory database: a space is saved under the
 * zone it was asked for, availability is cached for a minute, a space is found by its number, the
 * space list is fetched only for an empty cache and comes back sorted by number, and paging
 * follows the offset until X-Total-Count is reached.
 */
package io.parking.core.data

import android.app.Application
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.space.SpaceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpaceRepositoryTest {

    private val t = DataTestSupport()
    private val dao = t.db.spaceDao()
    private val repository = SpaceRepository(t.executors, dao, t.retrofit.create(SpaceService::class.java), t.db.queryDao(), t.db)

    @Test
    fun getSpaceSavesItUnderTheRequestedZone() {
        t.enqueue("""{"id":501,"number":"1","policy_url":"https://example.org/p"}""")
        // The JSON has no zone id, so 103 in the stored space can only come from the request.
        val space = repository.getSpace(103, 501).result().data!!

        assertEquals(103L, space.zoneId)
        assertEquals("https://example.org/p", space.spacePolicy)
    }

    @Test
    fun availabilityIsCachedForAMinute() {
        t.enqueue("""{"id":504,"is_open":false,"notifications":[{"message":"Space reserved","required":true}]}""")
        val first = repository.getSpaceAvailability(103, 504, "en_US").result().data!!
        // Served from the cache, which is why one queued answer is enough for two calls.
        val second = repository.getSpaceAvailability(103, 504, "en_US").result().data!!

        assertEquals(false, first.isOpen)
        assertEquals("Space reserved", second.notifications!![0].message)
        assertEquals(1, t.server.requestCount)
        // A row updated 61 seconds ago is older than MINUTE's minimum valid time, so the query
        // gives null.
        dao.insert(SpaceAvailability(505, true, null, System.currentTimeMillis() - 61_000))
        assertNull(dao.getSpaceAvailability(505, CachePolicy.MINUTE.minValidTime()).await { true })
    }

    @Test
    fun getSpaceByNumberReadsTheSavedSpace() {
        t.enqueue("""[{"id":504,"number":"A1"}]""")
        val space = repository.getSpaceByNumber(103, "A1").result().data!!

        assertEquals(504L, space.id)
        // Only the number parameter is checked, so other query parameters may appear in any order.
        assertEquals("number=A1", t.server.takeRequest().requestUrl!!.query()!!.split("&").first { it.startsWith("number") })
    }

    @Test
    fun getSpacesFetchesOnlyForAnEmptyCacheAndSortsByNumber() {
        t.enqueue("""[{"id":503,"number":"10"},{"id":502,"number":"2"},{"id":501,"number":"1"}]""")
        val fetched = repository.getSpaces(103).result().data!!
        val cached = repository.getSpaces(103).result().data!!

        // The expected 1, 2, 10 differs from string order, which would put "10" before "2".
        assertEquals(listOf("1", "2", "10"), fetched.map(Space::number))
        assertEquals(fetched, cached)
        assertEquals(1, t.server.requestCount)
    }

    @Test
    fun nextPageFollowsTheOffsetUntilTheTotal() {
        // Both pages report a total of 3 spaces.
        t.enqueue("""[{"id":501,"number":"1"},{"id":502,"number":"2"}]""", total = 3)
        t.enqueue("""[{"id":503,"number":"10"}]""", total = 3)

        // The first page brings 2 of 3 (more remain: true), the second reaches 3 (false), and a
        // third call makes no request and stays false.
        assertEquals(true, repository.nextPage(103).result().data)
        assertEquals(false, repository.nextPage(103).result().data)
        assertEquals(false, repository.nextPage(103).result().data)
        // The offset is the count already fetched: 0, then 2 after the first page of two.
        assertEquals("0", t.server.takeRequest().requestUrl!!.queryParameter("offset"))
        assertEquals("2", t.server.takeRequest().requestUrl!!.queryParameter("offset"))
        assertEquals(2, t.server.requestCount)
        // All three spaces from both pages end up in the database.
        assertEquals(3, dao.getSpaces(103).await { true }.size)
    }
}
