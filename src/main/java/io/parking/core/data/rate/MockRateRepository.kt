package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import javax.inject.Inject

/**
 * RateRepository's offline double: every zone costs 2.00 USD an hour for 15 to 240 minutes,
 * starting now (UTC).
 */
class MockRateRepository @Inject constructor() {

    fun getRate(zoneId: Long): LiveData<Resource<Rate>> = MutableLiveData(Resource.success(
        Rate("USD", 2F, 15, 240, false, listOf(), OffsetDateTime.now(ZoneOffset.UTC), "UTC")))
}
