/*
 * Declares the one call through which a screen hands its typed text to a picker; highlight
 * defaults to false.
 */
package io.parking.core.ui.widgets.pickerview

/**
 * A picker whose options follow the text typed for it. With highlight, the option with that text
 * is marked as the choice instead.
 */
interface SearchablePicker {
    fun setText(text: String, highlight: Boolean = false)
}
