/*
 * Builds a RateRepository from a RateService and AppExecutors, each held behind a Dagger provider.
 * get() hands the stored providers to the static provideInstance(), which resolves both on every
 * call, so this factory caches nothing and any sharing depends on the providers given to create().
 */
package io.parking.core.data.rate;

import dagger.internal.Factory;

import javax.inject.Provider;

import io.parking.core.data.AppExecutors;

public final class RateRepository_Factory implements Factory<RateRepository> {

    private final Provider<RateService> rateServiceProvider;
    private final Provider<AppExecutors> appExecutorsProvider;

    public RateRepository_Factory(Provider<RateService> rateServiceProvider,
            Provider<AppExecutors> appExecutorsProvider) {
        this.rateServiceProvider = rateServiceProvider;
        this.appExecutorsProvider = appExecutorsProvider;
    }

    public static RateRepository_Factory create(Provider<RateService> rateServiceProvider,
            Provider<AppExecutors> appExecutorsProvider) {
        return new RateRepository_Factory(rateServiceProvider, appExecutorsProvider);
    }

    public static RateRepository newRateRepository(RateService rateService,
            AppExecutors appExecutors) {
        return new RateRepository(rateService, appExecutors);
    }

    /**
     * Resolves the providers in constructor order, service first and executors second;
     * newRateRepository() is the form for callers that already hold both values.
     */
    public static RateRepository provideInstance(Provider<RateService> rateServiceProvider,
            Provider<AppExecutors> appExecutorsProvider) {
        return new RateRepository(rateServiceProvider.get(), appExecutorsProvider.get());
    }

    @Override
    public RateRepository get() {
        return provideInstance(rateServiceProvider, appExecutorsProvider);
    }
}
