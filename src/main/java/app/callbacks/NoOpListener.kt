/*
 * Implements UpdateListener with an onUpdate that does nothing.
 */
package app.callbacks

class NoOpListener : UpdateListener {
    override fun onUpdate() = Unit
}
