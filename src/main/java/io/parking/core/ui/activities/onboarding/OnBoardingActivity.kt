/*
 * Sign-in screen. The layout's fields are prefilled from the intent, and the button sends the
 * typed id, PIN and method to AuthService. A response with tokens saves them, announces that
 * authorization is complete, opens PagerActivity and finishes. A response without tokens only
 * shows a failure message.
 */
package io.parking.core.ui.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.passportparking.mobile.cincyezpark.R

import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.scenes.pager.PagerActivity
import io.reactivex.android.schedulers.AndroidSchedulers

import javax.inject.Inject

/**
 * Sign-in: a login id (phone number unless the intent says e-mail) and a PIN. The tokens the
 * service answers are saved, and the main pages open.
 */
class OnBoardingActivity : AppCompatActivity() {

  @Inject lateinit var authService: AuthService
  @Inject lateinit var tokenRepository: TokenRepository
  @Inject lateinit var authorizationEventProvider: AuthorizationEventProvider

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_onboarding)
    // authMethod must name an AuthService.Method, or valueOf throws; when it is absent, PHONE is
    // used.
    val method = AuthService.Method.valueOf(intent.getStringExtra("authMethod") ?: AuthService.Method.PHONE.name)
    val loginId = findViewById<EditText>(R.id.loginId)
    val pin = findViewById<EditText>(R.id.pin)
    loginId.setText(intent.getStringExtra("loginId").orEmpty())
    loginId.setHint(if (method == AuthService.Method.PHONE) R.string.onboarding_phone else R.string.onboarding_email)
    // The token extra fills the PIN field.
    pin.setText(intent.getStringExtra("token").orEmpty())
    if (intent.getBooleanExtra("skipToPin", false)) pin.requestFocus()
    findViewById<Button>(R.id.signIn).setOnClickListener {
      // The texts are read at tap time, and each tap starts a new request.
      signIn(AuthService.SignIn(loginId.text.toString(), pin.text.toString(), method))
    }
  }

  private fun signIn(signIn: AuthService.SignIn) {
    val error = findViewById<TextView>(R.id.signInError)
    authService.signIn(signIn).observe(this, Observer { response ->
      val tokens = response.body
      // No body counts as failure, whatever the status; the user stays on the screen to try again.
      if (tokens == null) {
        error.text = getString(R.string.onboarding_failed)
        return@Observer
      }
      // Continues on the main thread once the tokens are saved.
      tokenRepository.save(tokens).observeOn(AndroidSchedulers.mainThread()).subscribe {
        authorizationEventProvider.push(AuthorizationEventProvider.Event.AUTHORIZATION_COMPLETE)
        startActivity(Intent(this, PagerActivity::class.java))
        // Finishing removes sign-in from the back stack.
        finish()
      }
    })
  }
}
