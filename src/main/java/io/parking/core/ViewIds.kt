package io.parking.core

/**
 * The view ids the code looks up, under the name the screens import: ViewIds.x is R.id.x.
 */
typealias ViewIds = R.id
