/*
 * Builds a SpaceRepository from five dependencies: AppExecutors, a SpaceDao, a SpaceService, a
 * QueryDao and the ParkingDb, each held behind a Dagger provider. The factory keeps only the
 * providers. get() passes them to provideInstance(), which resolves every one and constructs a new
 * repository on each call. Whether the DAO and database instances are shared between repositories
 * depends on the providers supplied to create().
 */
package io.parking.core.data.space;

import dagger.internal.Factory;

import javax.inject.Provider;

import io.parking.core.data.AppExecutors;
import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.query.QueryDao;

public final class SpaceRepository_Factory implements Factory<SpaceRepository> {

    private final Provider<AppExecutors> appExecutorsProvider;
    private final Provider<SpaceDao> daoProvider;
    private final Provider<SpaceService> serviceProvider;
    private final Provider<QueryDao> queryDaoProvider;
    private final Provider<ParkingDb> dbProvider;

    public SpaceRepository_Factory(Provider<AppExecutors> appExecutorsProvider,
            Provider<SpaceDao> daoProvider, Provider<SpaceService> serviceProvider,
            Provider<QueryDao> queryDaoProvider, Provider<ParkingDb> dbProvider) {
        this.appExecutorsProvider = appExecutorsProvider;
        this.daoProvider = daoProvider;
        this.serviceProvider = serviceProvider;
        this.queryDaoProvider = queryDaoProvider;
        this.dbProvider = dbProvider;
    }

    /**
     * Does no checking, so a null provider only fails later, when get() first resolves it.
     */
    public static SpaceRepository_Factory create(Provider<AppExecutors> appExecutorsProvider,
            Provider<SpaceDao> daoProvider, Provider<SpaceService> serviceProvider,
            Provider<QueryDao> queryDaoProvider, Provider<ParkingDb> dbProvider) {
        return new SpaceRepository_Factory(appExecutorsProvider, daoProvider, serviceProvider,
                queryDaoProvider, dbProvider);
    }

    public static SpaceRepository newSpaceRepository(AppExecutors appExecutors, SpaceDao dao,
            SpaceService service, QueryDao queryDao, ParkingDb db) {
        return new SpaceRepository(appExecutors, dao, service, queryDao, db);
    }

    /**
     * Resolves in constructor order: executors, DAO, service, query DAO, then database.
     * newSpaceRepository() takes the same five values already resolved.
     */
    public static SpaceRepository provideInstance(Provider<AppExecutors> appExecutorsProvider,
            Provider<SpaceDao> daoProvider, Provider<SpaceService> serviceProvider,
            Provider<QueryDao> queryDaoProvider, Provider<ParkingDb> dbProvider) {
        return new SpaceRepository(appExecutorsProvider.get(), daoProvider.get(),
                serviceProvider.get(), queryDaoProvider.get(), dbProvider.get());
    }

    @Override
    public SpaceRepository get() {
        return provideInstance(appExecutorsProvider, daoProvider, serviceProvider, queryDaoProvider,
                dbProvider);
    }
}
