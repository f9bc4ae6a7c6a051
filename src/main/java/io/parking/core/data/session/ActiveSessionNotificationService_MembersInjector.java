/*
 * Fills the four injected fields of an already constructed ActiveSessionNotificationService.
 * create() captures one provider per dependency. injectMembers() resolves each provider and passes
 * the value to a static setter for that field; other code can also call a setter directly to set
 * one field. The setters write the service's fields directly, so those fields must stay visible to
 * this package.
 */
package io.parking.core.data.session;

import dagger.MembersInjector;

import javax.inject.Provider;

import io.parking.core.data.SchedulerPool;
import io.parking.core.data.api.AuthorizationEventProvider;
import io.parking.core.settings.AppSettingsRepository;

public final class ActiveSessionNotificationService_MembersInjector implements MembersInjector<ActiveSessionNotificationService> {

    private final Provider<SessionRepository> sessionRepositoryProvider;

    private final Provider<AppSettingsRepository> appSettingsRepositoryProvider;

    private final Provider<SchedulerPool> schedulersProvider;

    private final Provider<AuthorizationEventProvider> authorizationEventProvider;

    public ActiveSessionNotificationService_MembersInjector(
            Provider<SessionRepository> sessionRepositoryProvider,
            Provider<AppSettingsRepository> appSettingsRepositoryProvider,
            Provider<SchedulerPool> schedulersProvider,
            Provider<AuthorizationEventProvider> authorizationEventProvider) {
        this.sessionRepositoryProvider = sessionRepositoryProvider;
        this.appSettingsRepositoryProvider = appSettingsRepositoryProvider;
        this.schedulersProvider = schedulersProvider;
        this.authorizationEventProvider = authorizationEventProvider;
    }

    /**
     * Returns the injector as the MembersInjector interface; the providers are stored unresolved,
     * so nothing is fetched until injectMembers() runs.
     */
    public static MembersInjector<ActiveSessionNotificationService> create(
            Provider<SessionRepository> sessionRepositoryProvider,
            Provider<AppSettingsRepository> appSettingsRepositoryProvider,
            Provider<SchedulerPool> schedulersProvider,
            Provider<AuthorizationEventProvider> authorizationEventProvider) {
        return new ActiveSessionNotificationService_MembersInjector(sessionRepositoryProvider,
                appSettingsRepositoryProvider, schedulersProvider, authorizationEventProvider);
    }

    /**
     * Assigns the field without checking it, so passing null leaves the service holding null; the
     * other three setters behave the same way.
     */
    public static void injectAppSettingsRepository(ActiveSessionNotificationService instance,
            AppSettingsRepository appSettingsRepository) {
        instance.appSettingsRepository = appSettingsRepository;
    }

    public static void injectAuthorizationEventProvider(ActiveSessionNotificationService instance,
            AuthorizationEventProvider authorizationEventProvider) {
        instance.authorizationEventProvider = authorizationEventProvider;
    }

    public static void injectSchedulers(ActiveSessionNotificationService instance,
            SchedulerPool schedulers) {
        instance.schedulers = schedulers;
    }

    public static void injectSessionRepository(ActiveSessionNotificationService instance,
            SessionRepository sessionRepository) {
        instance.sessionRepository = sessionRepository;
    }

    /**
     * Assigns in a fixed order: session repository, settings repository, schedulers, then
     * authorization events. Each call asks every provider again and overwrites whatever the
     * instance held before.
     */
    @Override
    public void injectMembers(ActiveSessionNotificationService instance) {
        injectSessionRepository(instance, sessionRepositoryProvider.get());
        injectAppSettingsRepository(instance, appSettingsRepositoryProvider.get());
        injectSchedulers(instance, schedulersProvider.get());
        injectAuthorizationEventProvider(instance, authorizationEventProvider.get());
    }
}
