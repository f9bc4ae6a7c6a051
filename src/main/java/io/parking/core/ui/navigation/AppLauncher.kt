/*
 * Starts activities from a caller's Activity: onboarding, with the login options passed as intent
 * extras, or the app's own store listing. Both methods throw IllegalStateException when the
 * activity is null, before anything is started.
 */
package io.parking.core.ui.navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.passportparking.mobile.cincyezpark.R

import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.onboarding.OnBoardingActivity

class AppLauncher {

    fun launchOnboarding(activity: Activity?,
                         isFbLoginAvailable: Boolean,
                         skipToPin: Boolean,
                         loginId: String = "", authMethod: AuthService.Method = AuthService.Method.PHONE,
                         token: String = "") {

        activity?.let {
            Intent(it, OnBoardingActivity::class.java).apply {
                putExtra("fbAvailable", isFbLoginAvailable)
                putExtra("skipToPin", skipToPin)
                putExtra("loginId", loginId)
                // The enum is sent by name, so the receiving screen has to read this extra as a
                // String and map it back to AuthService.Method.
                putExtra("authMethod", authMethod.name)
                putExtra("token", token)
            }.also {
                activity.startActivity(it)
                // Finishing removes the caller from the back stack, so back from onboarding does
                // not return to it.
                activity.finish()
                // Called after startActivity and finish: no enter animation for the new screen,
                // and the closing one uses the fade resource.
                activity.overridePendingTransition(0, R.anim.activity_fade)
            }

        } ?: throw IllegalStateException("Activity cannot be null!")

    }

    fun openPlayStore(activity: Activity?) {
        activity?.let {
            val packageName = it.packageName
            try {
                // The market scheme is tried first; the https listing is the fallback when no
                // installed app handles it.
                it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (anfe: ActivityNotFoundException) {
                it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }?: throw IllegalStateException("Activity cannot be null!")
    }
}
