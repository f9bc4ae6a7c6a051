package app.callbacks

import g.c.UpdateListener

/**
 * Ignores every update. Use it where a listener is required but nothing should react.
 */
class NoOpListener : UpdateListener {
    override fun onUpdate() = Unit
}
