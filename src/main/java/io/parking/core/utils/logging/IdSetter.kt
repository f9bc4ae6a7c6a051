/*
 * The id is read on every setIds call: the first call stores a random UUID and later calls reuse
 * it, so it lasts until the app's data is cleared.
 */
package io.parking.core.utils.logging

import android.content.Context

import java.util.UUID

/**
 * Gives this installation a lasting id (kept in shared preferences) and sets it on the logging
 * tree, so log lines from one device can be told apart.
 */
class IdSetter(private val context: Context, private val tree: LoggingTree) {

  fun setIds() {
    val preferences = context.getSharedPreferences("logging_ids", Context.MODE_PRIVATE)
    val id = preferences.getString(KEY_INSTALLATION_ID, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_INSTALLATION_ID, it).apply() }
    tree.installationId = id
  }

  private companion object {
    const val KEY_INSTALLATION_ID = "installation_id"
  }
}
