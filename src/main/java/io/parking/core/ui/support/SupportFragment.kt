/*
 * Builds the support screen: a collapsing toolbar, a menu list and, when a citation URL is stored,
 * a citation banner. Once the view model and navigator are injected, onViewCreated sets up the
 * toolbar and setupViews connects the adapter's throttled click stream to handlers. FAQ opens the
 * support library's FAQ screen. Terms and privacy read documents already held in the view model's
 * LiveData and either push their content as a dialog or fall back to a named HTML file through the
 * navigator. The click subscription is registered with the controller's disposables, and stream
 * errors go to ErrorLogger.
 */
package io.parking.core.ui.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.helpshift.support.ApiConfig
import com.helpshift.support.Support
import com.passportparking.mobile.cincyezpark.R

import io.reactivex.functions.Consumer

import io.parking.core.ViewIds
import io.parking.core.data.reObserve
import io.parking.core.di.injectors.cards.CardFragmentInjector
import io.parking.core.ui.addDisposable
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.support.SupportMenuAdapter.MenuEvent
import io.parking.core.ui.widgets.dialog.MessageDialogController
import io.parking.core.ui.widgets.dialog.applyTransitions
import javax.inject.Inject

class SupportFragment : BaseController() {

    override fun getScreenName() = screenName
    private var screenName: String = "support"

    /**
     * Both fields are filled by CardFragmentInjector in injectDependencies, so they must not be
     * read before that runs.
     */
    @Inject lateinit var viewModel: SupportViewModel
    @Inject lateinit var navigationEventHandler: Navigator

    override fun injectDependencies() {
        super.injectDependencies()
        CardFragmentInjector.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_support, container, false)
    }

    /**
     * The toolbar title comes from the string resource, not from the toolbar itself; setupToolbar
     * receives the toolbar found inside the app bar.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val collapsingToolbar = view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar)
        collapsingToolbar.title = activity?.getString(R.string.support)

        val appbar = view.findViewById<AppBarLayout>(ViewIds.appBarLayout)
        val toolbar = appbar.findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, true)

        setupViews(view)
    }

    private fun setupViews(view: View) {
        // The adapter resolves its menu labels from this context when it is built, so activity
        // must already be attached here.
        val menuAdapter = SupportMenuAdapter(activity as Context)

        view.findViewById<RecyclerView>(ViewIds.supportRecycler).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(ViewIds.supportRecycler).adapter = menuAdapter

        // Observed so the documents are loaded when a menu item is clicked
        viewModel.termsDocuments.reObserve(this, Observer { })

        // Clicks arrive at most once per second from the adapter. The handler reads the current
        // LiveData values at click time instead of waiting for a load, which is why the documents
        // are kept observed above.
        addDisposable(disposables, menuAdapter.throttledClicks
            .subscribe(Consumer { event ->
                val termsAndConditions = viewModel.termsDocuments.value?.data
                // A null value means settings are not loaded yet; the FAQ branch treats that the
                // same as enabled.
                val appSettings = viewModel.appSettings.value?.data

                when (event) {
                    MenuEvent.FAQ -> {
                        // Only an explicit false disables contact-us: false gives NEVER, while
                        // true or null (settings missing) gives ALWAYS.
                        val contactUs = if (appSettings?.isHelpshiftContactUsEnabled != false) Support.EnableContactUs.ALWAYS else Support.EnableContactUs.NEVER
                        val config = ApiConfig.Builder()
                                .setEnableContactUs(contactUs)
                                .setGotoConversationAfterContactUs(true)
                                .build()
                        analytics.logEvent("account_faq")
                        Support.showFAQs(activity!!, config)
                        activity?.overridePendingTransition(R.anim.hs__slide_in_from_right, R.anim.hs__slide_out_to_right)
                    }
                    MenuEvent.TERMS -> {
                        analytics.logEvent("account_terms_selected")
                        val documents = termsAndConditions
                                ?.filter { it.type == "Terms of Service" }
                        // There are three outcomes. Null means documents are not loaded, so
                        // showWebContent gets null and nothing opens. An empty match list shows
                        // the named HTML file through the navigator. Otherwise the first matching
                        // document's content is pushed.
                        if (documents != null && documents.isEmpty()) {
                            navigationEventHandler.showMessageDialog(router, "terms.html")
                        } else {
                            showWebContent(documents?.firstOrNull()?.content)
                        }
                    }
                    MenuEvent.PRIVACY -> {
                        analytics.logEvent("account_privacy_policy_selected")
                        val documents = termsAndConditions
                                ?.filter { it.type == "Privacy Policy" }
                        // The same three-way rule as terms, matching on the privacy type string
                        // instead.
                        if (documents != null && documents.isEmpty()) {
                            navigationEventHandler.showMessageDialog(router, "privacy.html")
                        } else {
                            showWebContent(documents?.firstOrNull()?.content)
                        }
                    }
                }
            }, ErrorLogger))

        // The banner is left in its layout default state unless a citation URL exists; the click
        // reads the URL again when tapped rather than caching it.
        if (viewModel.hasCitationUrl()) {
            val citationsBanner = view.findViewById<View>(ViewIds.citationsBanner)
            citationsBanner.visibility = View.VISIBLE
            view.findViewById<View>(ViewIds.citationsBanner).setOnClickListener {
                analytics.logEvent("support_citation_payment_click")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.getCitationUrl())))
            }
        }
    }

    /**
     * Null content, which happens when documents have not loaded, is silently ignored instead of
     * pushing an empty dialog.
     */
    private fun showWebContent(content: String?) {
        if (content != null) {
            val transaction = RouterTransaction.with(MessageDialogController.MessageDialogControllerFactory.newInstance(content = content))
            applyTransitions(transaction)
            router.pushController(transaction)
        }
    }

    /**
     * Used as the subscription's error consumer so a stream error is printed rather than left
     * without an onError handler.
     */
    object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }
}
