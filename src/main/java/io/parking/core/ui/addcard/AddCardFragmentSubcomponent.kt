/*
 * Dagger AndroidInjector contract for AddCardFragment, with its abstract builder type.
 */
package io.parking.core.ui.addcard

import dagger.android.AndroidInjector

interface AddCardFragmentSubcomponent : AndroidInjector<AddCardFragment> {

    abstract class AddCardFragmentSubcomponentBuilder : AndroidInjector.Builder<AddCardFragment>()
}
