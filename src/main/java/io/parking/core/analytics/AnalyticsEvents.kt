/*
 * Extension functions on Analytics that turn a parking purchase, a parking extension or a failed
 * Resource into a logged event with a parameter bundle. Purchases and extensions share the
 * "ecommerce_purchase" event name and are told apart only by item_category. Start and end times
 * are sent as strings.
 */
package io.parking.core.analytics

import androidx.core.os.bundleOf
import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.data.session.Transaction

fun Analytics.logParkingPurchased(session: Session) {
    logEvent("ecommerce_purchase", bundleOf(
        "item_id" to session.id,
        "zone_number" to session.zone.number,
        "start_date" to session.startTime.toString(),
        "end_date" to session.endTime.toString(),
        "currency" to session.currency,
        "value" to session.total,
        "item_category" to "initial"
    ))
}

fun Analytics.logParkingExtended(session: Session, extensionTransaction: Transaction) {
    // Dates and value come from the extension transaction, not the session, so the event covers
    // only the added time and its price.
    logEvent("ecommerce_purchase", bundleOf(
        "item_id" to session.id,
        "zone_number" to session.zone.number,
        "start_date" to extensionTransaction.startTime.toString(),
        "end_date" to extensionTransaction.endTime.toString(),
        "currency" to session.currency,
        "value" to extensionTransaction.total,
        "item_category" to "extension"
    ))
}

fun Analytics.logError(eventName: String, resource: Resource<out Any>) {
    // error_code is null when the resource carries no error object.
    logEvent(eventName, bundleOf(
        "error_code" to resource.error?.code,
        "error_message" to resource.message
    ))
}
