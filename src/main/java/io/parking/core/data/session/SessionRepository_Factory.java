/*
 * Builds a SessionRepository from AppExecutors, a SessionDao and a SessionService, each held
 * behind a Dagger provider. The factory stores only the providers. get() forwards them to
 * provideInstance(), which resolves all three and constructs a new repository on every call, so
 * whether one repository is shared depends on how the providers are scoped.
 */
package io.parking.core.data.session;

import dagger.internal.Factory;

import javax.inject.Provider;

import io.parking.core.data.AppExecutors;

public final class SessionRepository_Factory implements Factory<SessionRepository> {

    private final Provider<AppExecutors> appExecutorsProvider;
    private final Provider<SessionDao> daoProvider;
    private final Provider<SessionService> serviceProvider;

    public SessionRepository_Factory(Provider<AppExecutors> appExecutorsProvider,
            Provider<SessionDao> daoProvider, Provider<SessionService> serviceProvider) {
        this.appExecutorsProvider = appExecutorsProvider;
        this.daoProvider = daoProvider;
        this.serviceProvider = serviceProvider;
    }

    public static SessionRepository_Factory create(Provider<AppExecutors> appExecutorsProvider,
            Provider<SessionDao> daoProvider, Provider<SessionService> serviceProvider) {
        return new SessionRepository_Factory(appExecutorsProvider, daoProvider, serviceProvider);
    }

    public static SessionRepository newSessionRepository(AppExecutors appExecutors,
            SessionDao dao, SessionService service) {
        return new SessionRepository(appExecutors, dao, service);
    }

    /**
     * The argument order, executors then DAO then service, matches the repository constructor;
     * newSessionRepository() takes the same three values already resolved.
     */
    public static SessionRepository provideInstance(Provider<AppExecutors> appExecutorsProvider,
            Provider<SessionDao> daoProvider, Provider<SessionService> serviceProvider) {
        return new SessionRepository(appExecutorsProvider.get(), daoProvider.get(),
                serviceProvider.get());
    }

    @Override
    public SessionRepository get() {
        return provideInstance(appExecutorsProvider, daoProvider, serviceProvider);
    }
}
