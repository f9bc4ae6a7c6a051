/*
 * A single callback with no arguments, so the listener learns that a change happened but not what
 * changed.
 */
package app.callbacks

/** Told when something it watches has changed. */
interface UpdateListener {
    fun onUpdate()
}
