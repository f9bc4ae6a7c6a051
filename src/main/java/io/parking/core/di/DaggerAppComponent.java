/*
 * Builds and holds the application's whole object graph. initialize wires every binding into a
 * Provider field once, in the constructor. Singletons are wrapped in DoubleCheck, so each is
 * created on its first get and then reused. inject(ParkingApplication) gives the application two
 * class-keyed injector maps: one for activities, fragments and services, and one for Conductor
 * controllers. A map entry fills a screen's fields from these providers when that screen injects
 * itself. Most screen view models are kept in the hosting activity's ViewModelStore so that
 * sibling screens share them; ConfirmPaymentViewModel is instead one instance for the whole app.
 */
package io.parking.core.di;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.bluelinelabs.conductor.Controller;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;

import io.parking.core.ParkingApplication;
import io.parking.core.data.AppExecutors;
import io.parking.core.data.AppSchedulerPool;
import io.parking.core.data.SchedulerPool;
import io.parking.core.data.api.ApiClient;
import io.parking.core.data.api.AuthorizationEventProvider;
import io.parking.core.data.api.AuthorizationEvents;
import io.parking.core.data.auth.AuthService;
import io.parking.core.data.auth.TokenRepository;
import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.payments.cards.CardRepository;
import io.parking.core.data.payments.cards.CardService;
import io.parking.core.data.query.QueryDao;
import io.parking.core.data.quote.QuoteRepository;
import io.parking.core.data.quote.QuoteService;
import io.parking.core.data.rate.RateRepository;
import io.parking.core.data.rate.RateRepository_Factory;
import io.parking.core.data.rate.RateService;
import io.parking.core.data.session.SessionDao;
import io.parking.core.data.session.SessionRepository;
import io.parking.core.data.session.SessionRepository_Factory;
import io.parking.core.data.session.SessionService;
import io.parking.core.data.space.SpaceDao;
import io.parking.core.data.space.SpaceRepository;
import io.parking.core.data.space.SpaceRepository_Factory;
import io.parking.core.data.space.SpaceService;
import io.parking.core.data.termsconditions.TermsAndConditionsRepository;
import io.parking.core.data.termsconditions.TermsService;
import io.parking.core.data.vehicle.VehicleRepository;
import io.parking.core.data.vehicle.VehicleService;
import io.parking.core.data.wallet.WalletRepository;
import io.parking.core.data.wallet.WalletService;
import io.parking.core.data.zone.ZoneRepository;
import io.parking.core.data.zone.ZoneService;
import io.parking.core.settings.AppSettingsRepository;
import io.parking.core.settings.RemoteConfigSettingsProvider;
import io.parking.core.data.session.ActiveSessionNotificationService;
import io.parking.core.data.session.ActiveSessionNotificationService_MembersInjector;
import io.parking.core.ui.activesessions.ActiveSessionsFragment;
import io.parking.core.ui.activesessions.ActiveSessionsViewModel;
import io.parking.core.ui.activities.onboarding.OnBoardingActivity;
import io.parking.core.ui.addcard.AddCardFragment;
import io.parking.core.ui.addcard.AddCardViewModel;
import io.parking.core.ui.bottomsheet.FindParkingFragment;
import io.parking.core.ui.bottomsheet.NearbyZonesBottomSheet;
import io.parking.core.ui.bottomsheet.NearbyZonesFragment;
import io.parking.core.ui.bottomsheet.NearbyZonesViewModel;
import io.parking.core.ui.bottomsheet.PoiDetailBottomSheet;
import io.parking.core.ui.bottomsheet.ZoneDetailBottomSheetFragment;
import io.parking.core.ui.map.preferences.MapPreferences;
import io.parking.core.ui.navigation.Navigator;
import io.parking.core.ui.scenes.pager.PagerActivity;
import io.parking.core.ui.scenes.vehicle.add.ReservationController;
import io.parking.core.ui.screens.checkout.payment.PaymentController;
import io.parking.core.ui.screens.sessions.time.add.AddTimeFragment;
import io.parking.core.ui.session.create.CreateSessionController;
import io.parking.core.ui.session.create.CreateSessionViewModel;
import io.parking.core.ui.support.SupportFragment;
import io.parking.core.ui.support.SupportViewModel;
import io.parking.core.ui.wallet.ConfirmPaymentViewModel;
import io.parking.core.ui.wallet.SelectWalletController;
import io.parking.core.ui.wallet.WalletViewModel;
import io.parking.core.ui.wallet.payments.NewSessionController;
import io.parking.core.ui.wallet.payments.PaymentListViewModel;
import io.parking.core.ui.zone.detail.ZoneDetailFragment;
import io.parking.core.ui.zone.detail.ZoneViewModel;
import io.parking.core.utils.logging.IdSetter;
import io.parking.core.utils.logging.LoggingTree;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Written in the form Dagger generates for AppComponent: one provider per binding, each singleton
 * held in a DoubleCheck, repositories through their checked-in factories, and one injector per
 * activity, fragment, controller and service class.
 */
public final class DaggerAppComponent implements AppComponent {

    /**
     * The instance bound through Builder. Lambdas below use it for the database, the token
     * preferences, the base URL, MapPreferences and ActiveSessionsViewModel.
     */
    private final ParkingApplication application;

    /**
     * Every provider field is assigned in initialize and read only through get(), so nothing is
     * built until some screen first needs it.
     */
    private Provider<AppExecutors> appExecutorsProvider;
    private Provider<SchedulerPool> schedulerPoolProvider;
    private Provider<TokenRepository> tokenRepositoryProvider;
    private Provider<AuthorizationEventProvider> authorizationEventProvider;
    private Provider<Retrofit> retrofitProvider;
    private Provider<ParkingDb> parkingDbProvider;
    /**
     * The DAO providers are not cached themselves; each get asks the one ParkingDb for the DAO
     * again.
     */
    private Provider<SpaceDao> spaceDaoProvider;
    private Provider<QueryDao> queryDaoProvider;
    private Provider<SessionDao> sessionDaoProvider;
    /**
     * The Retrofit service providers all come from service() and all rest on the one Retrofit
     * instance.
     */
    private Provider<ZoneService> zoneServiceProvider;
    private Provider<SpaceService> spaceServiceProvider;
    private Provider<QuoteService> quoteServiceProvider;
    private Provider<SessionService> sessionServiceProvider;
    private Provider<RateService> rateServiceProvider;
    private Provider<CardService> cardServiceProvider;
    private Provider<WalletService> walletServiceProvider;
    private Provider<VehicleService> vehicleServiceProvider;
    private Provider<TermsService> termsServiceProvider;
    private Provider<AuthService> authServiceProvider;
    /**
     * The repository providers are DoubleCheck singletons, so any state a repository holds is
     * shared by every screen that receives it.
     */
    private Provider<ZoneRepository> zoneRepositoryProvider;
    private Provider<SpaceRepository> spaceRepositoryProvider;
    private Provider<SessionRepository> sessionRepositoryProvider;
    private Provider<QuoteRepository> quoteRepositoryProvider;
    private Provider<RateRepository> rateRepositoryProvider;
    private Provider<CardRepository> cardRepositoryProvider;
    private Provider<WalletRepository> walletRepositoryProvider;
    private Provider<VehicleRepository> vehicleRepositoryProvider;
    private Provider<TermsAndConditionsRepository> termsAndConditionsRepositoryProvider;
    private Provider<AppSettingsRepository> appSettingsRepositoryProvider;
    private Provider<LoggingTree> loggingTreeProvider;
    private Provider<MapPreferences> mapPreferencesProvider;
    private Provider<Navigator> navigatorProvider;
    private Provider<ConfirmPaymentViewModel> confirmPaymentViewModelProvider;

    /**
     * Private: instances only come from Builder.build, which has already rejected a missing
     * application.
     */
    private DaggerAppComponent(ParkingApplication application) {
        this.application = application;
        initialize();
    }

    /**
     * Entry point for the caller: chain application(...) and then build().
     */
    public static AppComponent.Builder builder() {
        return new Builder();
    }

    /**
     * Lambdas read the provider fields only when they are first called, so their order here does
     * not matter. The _Factory.create calls are different: they receive the Provider objects at
     * this moment, so every provider they take must already be assigned above them.
     */
    private void initialize() {
        // DoubleCheck creates the value at most once, even if several threads request it first at
        // the same time.
        this.appExecutorsProvider = DoubleCheck.provider(AppExecutors::new);
        this.schedulerPoolProvider = DoubleCheck.provider(AppSchedulerPool::new);
        // Tokens are stored in the app-private "tokens" preferences file, so they persist between
        // launches.
        this.tokenRepositoryProvider = DoubleCheck.provider(() -> new TokenRepository(
                application.getSharedPreferences("tokens", Context.MODE_PRIVATE)));
        this.authorizationEventProvider = DoubleCheck.provider(AuthorizationEvents::new);
        // Building Retrofit also builds the token repository and the authorization events. The
        // first get of any service therefore creates all three.
        this.retrofitProvider = DoubleCheck.provider(() -> ApiClient.INSTANCE.create(
                ApiClient.INSTANCE.baseUrl(application), tokenRepositoryProvider.get(),
                authorizationEventProvider.get()));
        // The single database for the app; the DAO providers below read from it.
        this.parkingDbProvider = DoubleCheck.provider(() -> ParkingDb.Companion.create(application));
        // A plain lambda, not DoubleCheck: each get calls the DAO getter again on the same
        // database.
        this.spaceDaoProvider = () -> parkingDbProvider.get().spaceDao();
        this.queryDaoProvider = () -> parkingDbProvider.get().queryDao();
        this.sessionDaoProvider = () -> parkingDbProvider.get().sessionDao();
        // Each interface gets its own DoubleCheck, so there is one Retrofit proxy per service.
        this.zoneServiceProvider = service(ZoneService.class);
        this.spaceServiceProvider = service(SpaceService.class);
        this.quoteServiceProvider = service(QuoteService.class);
        this.sessionServiceProvider = service(SessionService.class);
        this.rateServiceProvider = service(RateService.class);
        this.cardServiceProvider = service(CardService.class);
        this.walletServiceProvider = service(WalletService.class);
        this.vehicleServiceProvider = service(VehicleService.class);
        this.termsServiceProvider = service(TermsService.class);
        this.authServiceProvider = service(AuthService.class);
        this.zoneRepositoryProvider = DoubleCheck.provider(() -> new ZoneRepository(
                zoneServiceProvider.get(), appExecutorsProvider.get()));
        // The factory takes the providers themselves, not their values, which is why all five must
        // be assigned first. Dependencies are resolved when the repository is first built.
        this.spaceRepositoryProvider = DoubleCheck.provider(SpaceRepository_Factory.create(
                appExecutorsProvider, spaceDaoProvider, spaceServiceProvider, queryDaoProvider,
                parkingDbProvider));
        // Like SpaceRepository, this takes providers, so sessionDaoProvider and
        // sessionServiceProvider must already be set.
        this.sessionRepositoryProvider = DoubleCheck.provider(SessionRepository_Factory.create(
                appExecutorsProvider, sessionDaoProvider, sessionServiceProvider));
        // QuoteRepository depends on SessionRepository, so building it first also builds the
        // session repository if that does not exist yet.
        this.quoteRepositoryProvider = DoubleCheck.provider(() -> new QuoteRepository(
                parkingDbProvider.get().quoteDao(), quoteServiceProvider.get(),
                appExecutorsProvider.get(), sessionRepositoryProvider.get()));
        // Takes rateServiceProvider and appExecutorsProvider as providers, so both must be
        // assigned before this line.
        this.rateRepositoryProvider = DoubleCheck.provider(RateRepository_Factory.create(
                rateServiceProvider, appExecutorsProvider));
        this.cardRepositoryProvider = DoubleCheck.provider(() -> new CardRepository(
                cardServiceProvider.get(), appExecutorsProvider.get()));
        this.walletRepositoryProvider = DoubleCheck.provider(() -> new WalletRepository(
                walletServiceProvider.get(), appExecutorsProvider.get()));
        this.vehicleRepositoryProvider = DoubleCheck.provider(() -> new VehicleRepository(
                vehicleServiceProvider.get(), appExecutorsProvider.get()));
        this.termsAndConditionsRepositoryProvider = DoubleCheck.provider(
                () -> new TermsAndConditionsRepository(termsServiceProvider.get(),
                        appExecutorsProvider.get()));
        // FirebaseRemoteConfig.getInstance() is only called when the settings repository is first
        // needed, not while the graph is being wired.
        this.appSettingsRepositoryProvider = DoubleCheck.provider(() -> new AppSettingsRepository(
                schedulerPoolProvider.get(),
                new RemoteConfigSettingsProvider(FirebaseRemoteConfig.getInstance())));
        this.loggingTreeProvider = DoubleCheck.provider(LoggingTree::new);
        this.mapPreferencesProvider = DoubleCheck.provider(() -> new MapPreferences(application));
        // A single Navigator, shared by every field below that takes a navigator or navigation
        // handler.
        this.navigatorProvider = DoubleCheck.provider(Navigator::new);
        // One for the whole app: the payment screen reports to the screen that asked for it, which
        // may live in another activity.
        this.confirmPaymentViewModelProvider = DoubleCheck.provider(() -> new ConfirmPaymentViewModel(
                quoteRepositoryProvider.get(), cardRepositoryProvider.get(),
                sessionRepositoryProvider.get(), appSettingsRepositoryProvider.get()));
    }

    /**
     * The returned provider creates the Retrofit proxy for type on its first get and reuses it
     * afterwards.
     */
    private <T> Provider<T> service(Class<T> type) {
        return DoubleCheck.provider(() -> retrofitProvider.get().create(type));
    }

    /**
     * Both maps are rebuilt on every call and wrapped in a DispatchingAndroidInjector. The
     * string-keyed map passed alongside is empty, so lookups go by class only.
     */
    @Override
    public void inject(ParkingApplication instance) {
        DaggerApplication_MembersInjector.injectAndroidInjector(instance,
                DispatchingAndroidInjector_Factory.<Object>newInstance(androidInjectorFactories(),
                        new HashMap<>()));
        // tree and idSetter get the same LoggingTree singleton.
        instance.tree = loggingTreeProvider.get();
        instance.idSetter = new IdSetter(application, loggingTreeProvider.get());
        // Controllers get a separate dispatcher, held in controllerInjector, because Conductor
        // controllers are kept in their own map.
        instance.controllerInjector = DispatchingAndroidInjector_Factory.<Controller>newInstance(
                controllerInjectorFactories(), new HashMap<>());
    }

    /** Activities, fragments and services, found by their class. */
    private Map<Class<?>, javax.inject.Provider<AndroidInjector.Factory<?>>> androidInjectorFactories() {
        Map<Class<?>, javax.inject.Provider<AndroidInjector.Factory<?>>> map = new HashMap<>();
        // Both activities receive the same token repository and authorization events, so they see
        // one sign-in state.
        map.put(OnBoardingActivity.class, injector((OnBoardingActivity instance) -> {
            instance.authService = authServiceProvider.get();
            instance.tokenRepository = tokenRepositoryProvider.get();
            instance.authorizationEventProvider = authorizationEventProvider.get();
        }));
        map.put(PagerActivity.class, injector((PagerActivity instance) -> {
            instance.navigator = navigatorProvider.get();
            instance.authorizationEventProvider = authorizationEventProvider.get();
            instance.tokenRepository = tokenRepositoryProvider.get();
        }));
        // All find-parking screens resolve their view model through nearbyZonesViewModel, so
        // screens inside one activity get one shared instance.
        map.put(FindParkingFragment.class, injector((FindParkingFragment instance) -> {
            instance.mainNavigationEventHandler = navigatorProvider.get();
            instance.findParkingViewModel = nearbyZonesViewModel(instance);
        }));
        map.put(NearbyZonesBottomSheet.class, injector((NearbyZonesBottomSheet instance) -> {
            instance.findParkingViewModel = nearbyZonesViewModel(instance);
            instance.mainNavigationEventHandler = navigatorProvider.get();
        }));
        map.put(NearbyZonesFragment.class, injector((NearbyZonesFragment instance) ->
                instance.findParkingViewModel = nearbyZonesViewModel(instance)));
        map.put(ZoneDetailBottomSheetFragment.class, injector((ZoneDetailBottomSheetFragment instance) ->
                instance.findParkingViewModel = nearbyZonesViewModel(instance)));
        map.put(PoiDetailBottomSheet.class, injector((PoiDetailBottomSheet instance) -> {
            instance.findParkingViewModel = nearbyZonesViewModel(instance);
            instance.mainNavigationEventHandler = navigatorProvider.get();
        }));
        // Holds the same app-wide ConfirmPaymentViewModel as PaymentController and
        // CreateSessionController.
        map.put(ActiveSessionsFragment.class, injector((ActiveSessionsFragment instance) -> {
            instance.viewModel = activeSessionsViewModel(instance);
            instance.confirmPaymentSharedViewModel = confirmPaymentViewModelProvider.get();
            instance.navigator = navigatorProvider.get();
        }));
        // Shares ActiveSessionsFragment's view model when both screens are in the same activity.
        map.put(AddTimeFragment.class, injector((AddTimeFragment instance) ->
                instance.viewModel = activeSessionsViewModel(instance)));
        // The service is filled by its own members injector. That injector keeps the four
        // providers and reads them at injection time.
        map.put(ActiveSessionNotificationService.class, injector(
                ActiveSessionNotificationService_MembersInjector.create(sessionRepositoryProvider,
                        appSettingsRepositoryProvider, schedulerPoolProvider, authorizationEventProvider)));
        return map;
    }

    /** Conductor controllers, found by their class. */
    private Map<Class<?>, javax.inject.Provider<AndroidInjector.Factory<?>>> controllerInjectorFactories() {
        Map<Class<?>, javax.inject.Provider<AndroidInjector.Factory<?>>> map = new HashMap<>();
        // Registered among the controllers, so it is injected through controllerInjector. Each
        // injection builds a new ZoneViewModel; nothing is shared with other screens.
        map.put(ZoneDetailFragment.class, injector((ZoneDetailFragment instance) ->
                instance.viewModel = new ZoneViewModel(zoneRepositoryProvider.get())));
        map.put(CreateSessionController.class, injector((CreateSessionController instance) -> {
            instance.viewModel = createSessionViewModel(instance);
            instance.confirmPaymentSharedViewModel = confirmPaymentViewModelProvider.get();
            instance.mainNavigationEventHandler = navigatorProvider.get();
        }));
        // Gets the vehicle repository directly, plus the CreateSessionViewModel it shares with
        // CreateSessionController through their activity.
        map.put(ReservationController.class, injector((ReservationController instance) -> {
            instance.vehicleRepository = vehicleRepositoryProvider.get();
            instance.createSessionViewModel = createSessionViewModel(instance);
        }));
        // Receives the app-wide payment view model itself, the same object the screens that open
        // it hold.
        map.put(PaymentController.class, injector((PaymentController instance) ->
                instance.viewModel = confirmPaymentViewModelProvider.get()));
        map.put(SelectWalletController.class, injector((SelectWalletController instance) -> {
            // A new WalletViewModel on each injection, so its state ends with that controller.
            instance.viewModel = new WalletViewModel(quoteRepositoryProvider.get(), cardRepositoryProvider.get());
            instance.navigationHandler = navigatorProvider.get();
        }));
        map.put(NewSessionController.class, injector((NewSessionController instance) -> {
            // Also created per injection; it combines the card and wallet repositories for the
            // payment list.
            instance.viewModel = new PaymentListViewModel(cardRepositoryProvider.get(), walletRepositoryProvider.get());
            instance.navigationHandler = navigatorProvider.get();
        }));
        map.put(AddCardFragment.class, injector((AddCardFragment instance) ->
                instance.viewModel = new AddCardViewModel(cardRepositoryProvider.get(), mapPreferencesProvider.get())));
        map.put(SupportFragment.class, injector((SupportFragment instance) -> {
            // Support gets the settings and terms repositories; terms are fetched again on each
            // read of documents.
            instance.viewModel = new SupportViewModel(appSettingsRepositoryProvider.get(),
                    termsAndConditionsRepositoryProvider.get(), mapPreferencesProvider.get());
            instance.navigationEventHandler = navigatorProvider.get();
        }));
        return map;
    }

    /** The create-session screen and the add-vehicle form it opens share one view model. */
    private CreateSessionViewModel createSessionViewModel(Controller controller) {
        // The controller must already be attached to a FragmentActivity when it is injected,
        // because that activity's ViewModelStore holds the shared instance.
        return activityViewModel((FragmentActivity) controller.getActivity(), CreateSessionViewModel.class,
                () -> new CreateSessionViewModel(zoneRepositoryProvider.get(), spaceRepositoryProvider.get(),
                        rateRepositoryProvider.get(), quoteRepositoryProvider.get(),
                        vehicleRepositoryProvider.get(), cardRepositoryProvider.get(),
                        sessionRepositoryProvider.get()));
    }

    /** The find-parking page and its sheets share one view model in their activity. */
    private NearbyZonesViewModel nearbyZonesViewModel(Fragment fragment) {
        // requireActivity throws if the fragment is not attached, so the fragment must be attached
        // when it is injected.
        return activityViewModel(fragment.requireActivity(), NearbyZonesViewModel.class,
                () -> new NearbyZonesViewModel(zoneRepositoryProvider.get(), mapPreferencesProvider.get(),
                        appSettingsRepositoryProvider.get()));
    }

    /** The sessions page and its add-time panel share one view model in their activity. */
    private ActiveSessionsViewModel activeSessionsViewModel(Fragment fragment) {
        // Unlike the other shared view models, this one also receives the application itself.
        return activityViewModel(fragment.requireActivity(), ActiveSessionsViewModel.class,
                () -> new ActiveSessionsViewModel(application, sessionRepositoryProvider.get(),
                        quoteRepositoryProvider.get(), appSettingsRepositoryProvider.get()));
    }

    /**
     * Adapts a members injector to the factory form that dagger-android dispatches to. The factory
     * ignores the instance it is given and returns an injector that runs injectMembers on whatever
     * it injects. The unchecked cast holds only while each map key matches the class of its
     * lambda.
     */
    private static <T> javax.inject.Provider<AndroidInjector.Factory<?>> injector(MembersInjector<T> membersInjector) {
        return () -> (AndroidInjector.Factory<T>) instance -> membersInjector::injectMembers;
    }

    /**
     * A view model shared by every screen of one activity: the first screen that asks creates it
     * from its provider, the others get the same instance.
     */
    private static <T extends ViewModel> T activityViewModel(FragmentActivity activity, Class<T> type,
            Provider<T> provider) {
        // The Factory is consulted only when the activity's store has no instance of this class
        // yet. On later requests get(type) returns the stored one and provider is never called.
        return new ViewModelProvider(activity, new ViewModelProvider.Factory() {
            @Override
            @SuppressWarnings("unchecked")
            public <V extends ViewModel> V create(Class<V> modelClass) {
                // modelClass is ignored; the cast holds because the only request is get(type), and
                // provider produces a T.
                return (V) provider.get();
            }
        }).get(type);
    }

    /**
     * Collects the application before build; application may be set again, and the last value
     * wins.
     */
    private static final class Builder implements AppComponent.Builder {
        private ParkingApplication application;

        @Override
        public Builder application(ParkingApplication application) {
            this.application = application;
            return this;
        }

        @Override
        public AppComponent build() {
            // Fails at build time, before any provider is wired, if application(...) was never
            // called.
            if (application == null) {
                throw new IllegalStateException(ParkingApplication.class.getCanonicalName() + " must be set");
            }
            return new DaggerAppComponent(application);
        }
    }
}
