/*
 * Builder functions for the sessions list models inside withModels, such as headerModel {
 * id("active"); subHeaderTitle(title) }. Each one adds the configured model to the collector.
 */
package io.parking.core.ui.activesessions

import com.airbnb.epoxy.ModelCollector

inline fun ModelCollector.headerModel(modelInitializer: HeaderModel_.() -> Unit) {
    add(HeaderModel_().apply { modelInitializer() })
}

inline fun ModelCollector.emptyView(modelInitializer: EmptyViewModel_.() -> Unit) {
    add(EmptyViewModel_().apply { modelInitializer() })
}
