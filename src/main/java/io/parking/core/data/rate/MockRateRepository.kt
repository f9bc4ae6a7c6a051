package io.parking.core.data.rate

import javax.inject.Inject

/** Nothing asks it for rates; it stays for MockRateRepository_Factory, which builds it. */
class MockRateRepository @Inject constructor()
