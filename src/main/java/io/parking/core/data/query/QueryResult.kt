package io.parking.core.data.query

import androidx.room.Entity

/**
 * Paging state of one list (queryKey + key, e.g. "space" + zone id): the ids fetched so far and
 * the offset of the next page, null when there is none.
 */
@Entity(tableName = "queries", primaryKeys = ["queryKey", "key"])
data class QueryResult(val queryKey: String, val key: String, val ids: List<Long>, val next: Int?)
