/*
 * Account page screen: the titled layout with its toolbar and back arrow, nothing more.
 */
package io.parking.core.ui.screens.account

import android.os.Bundle
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ui.base.TitledController

class AccountController(args: Bundle? = null) : TitledController(args, R.string.title_account)
