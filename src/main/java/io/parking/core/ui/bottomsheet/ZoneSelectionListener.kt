package io.parking.core.ui.bottomsheet

/**
 * Marker interface with no members.
 */
interface ZoneSelectionListener
