package io.parking.core.data.marketing

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One marketing pop-up: its texts and icon, and whether dismissing it removes it for good.
 * hint is shown under the message.
 */
data class MarketingInfo(
    @StringRes val message: Int,
    @StringRes val hint: Int,
    @StringRes val title: Int,
    @DrawableRes val icon: Int,
    val removeOnDismiss: Boolean
)
