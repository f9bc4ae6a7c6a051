/*
 * Simple screens share one layout whose toolbar shows a fixed title and a back arrow; subclasses
 * pass only the title's string resource, which is resolved each time the view is made.
 * TitledController serves Conductor routers and TitledFragment serves the fragment pager.
 */
package io.parking.core.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds

/**
 * A screen that Navigator opens and that holds, so far, only its arguments and a toolbar with its
 * title and a back arrow.
 */
abstract class TitledController(args: Bundle?, @StringRes private val title: Int) : BaseController(args) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_route_screen, container, false)

    override fun onViewCreated(view: View) {
        // view_route_screen must hold a Toolbar with the id ViewIds.toolbar, or the null lookup
        // fails when it is passed to setupToolbar.
        setupToolbar(view.findViewById<Toolbar>(ViewIds.toolbar), true, view.resources.getString(title))
    }
}

/**
 * The fragment form of TitledController.
 */
abstract class TitledFragment(@StringRes private val title: Int) : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_route_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupToolbar(view.findViewById<Toolbar>(ViewIds.toolbar), true, getString(title))
    }
}
