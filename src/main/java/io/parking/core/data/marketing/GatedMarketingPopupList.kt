/*
 * Declares a fixed, ordered list of four MarketingInfo popups built only from resource ids, each
 * pairing a message with its hint and an alert icon; only the last, proof-of-deposit entry is
 * removed on dismiss.
 */
package io.parking.core.data.marketing

import io.parking.core.R

/**
 * Shared by all four entries, so changing it retitles every popup.
 */
private val defaultTitle = R.string.scale_acceptance_title

val gatedMarketingList: List<MarketingInfo> = listOf(
	MarketingInfo(
		message = R.string.scale_acceptance_msg_1,
		hint = R.string.scale_acceptance_hint_1,
		title = defaultTitle,
		icon = R.drawable.ic_alert_error,
		removeOnDismiss = false),

	MarketingInfo(
		message = R.string.scale_acceptance_msg_2,
		hint = R.string.scale_acceptance_hint_2,
		title = defaultTitle,
		icon = R.drawable.ic_alert_error_alt,
		removeOnDismiss = false),

	MarketingInfo(
		message = R.string.scale_acceptance_msg_3,
		hint = R.string.scale_acceptance_hint_3,
		title = defaultTitle,
		icon = R.drawable.ic_alert_skid,
		removeOnDismiss = false),

	MarketingInfo(
		message = R.string.proof_of_deposit_msg,
		hint = R.string.proof_of_deposit_hint,
		title = defaultTitle,
		icon = R.drawable.ic_alert_success,
		removeOnDismiss = true),
)
