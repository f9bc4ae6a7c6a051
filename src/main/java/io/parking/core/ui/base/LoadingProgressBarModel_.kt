/*
 * Adds a loading spinner row to Epoxy lists: the model only names its layout, and
 * loadingProgressBar builds one, applies the caller's settings and adds it to the controller.
 */
package io.parking.core.ui.base

import android.view.View
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import com.passportparking.mobile.cincyezpark.R

/**
 * Epoxy model of a centred loading spinner, written by hand in place of the generated one.
 */
class LoadingProgressBarModel_ : EpoxyModel<View>() {

    override fun getDefaultLayout(): Int = R.layout.view_loading_progress_bar
}

inline fun EpoxyController.loadingProgressBar(modelInitializer: LoadingProgressBarModel_.() -> Unit) {
    LoadingProgressBarModel_().apply { modelInitializer() }.addTo(this)
}
