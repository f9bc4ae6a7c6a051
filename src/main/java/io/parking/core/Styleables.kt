package io.parking.core

/**
 * The attribute arrays the custom views read, under the name the views import: Styleables.x is
 * R.styleable.x.
 */
typealias Styleables = R.styleable
