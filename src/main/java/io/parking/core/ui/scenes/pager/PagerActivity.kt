/*
 * Main activity: it checks for a stored access token, then builds a three-page ViewPager whose
 * page order is the Screen enum order, and it listens for authorization events for as long as it
 * lives. showScreen and navigateTo move the pager by enum ordinal, and PagesAdapter creates each
 * page's fragment from the same enum.
 */
package io.parking.core.ui.scenes.pager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.cincyezpark.R

import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activesessions.ActiveSessionsFragment
import io.parking.core.ui.bottomsheet.FindParkingFragment
import io.parking.core.ui.navigation.AppLauncher
import io.parking.core.ui.navigation.Navigator
import io.parking.core.ui.screens.account.AccountController
import io.parking.core.ui.widgets.pager.DragSettleListener
import io.parking.core.utils.keyboard.KeyboardHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import javax.inject.Inject

/**
 * The launcher: the main pages (find parking, active sessions, account) side by side in a pager.
 * With nobody signed in, or when the user's sign-in is refused, sign-in opens in its place.
 */
class PagerActivity : AppCompatActivity() {

  /** The pages, in pager order. */
  enum class Screen { FIND_PARKING, ACTIVE_SESSION, ACCOUNT }

  /**
   * Each name must also be a Screen name, because navigateTo looks it up with valueOf, which
   * throws IllegalArgumentException otherwise.
   */
  enum class Destination { FIND_PARKING, ACCOUNT }

  @Inject lateinit var navigator: Navigator
  @Inject lateinit var authorizationEventProvider: AuthorizationEventProvider
  @Inject lateinit var tokenRepository: TokenRepository

  private lateinit var pager: ViewPager
  private var signedOut: Disposable? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // blockingGet waits for the stored token on the calling thread; null means nobody is signed
    // in.
    if (tokenRepository.load("access_token").blockingGet() == null) {
      AppLauncher().launchOnboarding(this, isFbLoginAvailable = false, skipToPin = false)
      // Returning here skips the layout and the pager, so they exist only for a signed-in start.
      return
    }
    setContentView(R.layout.activity_pager)
    pager = findViewById(R.id.pager)
    // A limit of 2 keeps all three pages alive while offscreen, so each keeps its state when the
    // user switches pages.
    pager.offscreenPageLimit = Screen.values().size - 1
    pager.adapter = PagesAdapter(supportFragmentManager)
    pager.addOnPageChangeListener(object : DragSettleListener() {
      override fun onPageSelected(position: Int) {
        // A page reached by a swipe leaves no keyboard open from the page before it.
        if (isSettling()) KeyboardHelper.hideKeyboard(this@PagerActivity)
      }
    })
    // Only UNAUTHORIZED events matter, and onboarding opens on the main thread, where UI work must
    // run.
    signedOut = authorizationEventProvider.toFlowable()
        .filter { it == AuthorizationEventProvider.Event.UNAUTHORIZED }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { navigator.openOnboarding(this) }
  }

  override fun onDestroy() {
    // The subscription is null when onCreate returned early, hence the safe call.
    signedOut?.dispose()
    super.onDestroy()
  }

  fun showScreen(screen: Screen) {
    pager.currentItem = screen.ordinal
  }

  fun navigateTo(destination: Destination) = showScreen(Screen.valueOf(destination.name))

  /**
   * With this behavior only the current page's fragment is resumed, so a page's onResume runs only
   * while it is shown.
   */
  private class PagesAdapter(fragmentManager: FragmentManager) :
      FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = Screen.values().size

    override fun getItem(position: Int): Fragment = when (Screen.values()[position]) {
      Screen.FIND_PARKING -> FindParkingFragment()
      Screen.ACTIVE_SESSION -> ActiveSessionsFragment()
      Screen.ACCOUNT -> AccountPageFragment()
    }
  }

  /**
   * The account page is a Conductor screen: this page hosts its router.
   */
  class AccountPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
      // Conductor keys its router to the container's id, so the host needs a fixed id to get its
      // stack back after recreation.
      val host = FrameLayout(inflater.context).apply { id = R.id.accountPageContainer }
      val router = Conductor.attachRouter(requireActivity(), host, savedInstanceState)
      // A restored router already has its stack, so the root is set only on first creation.
      if (!router.hasRootController()) router.setRoot(RouterTransaction.with(AccountController()))
      return host
    }
  }
}
