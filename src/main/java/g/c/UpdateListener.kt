package g.c

/** Told when something it watches has changed. */
interface UpdateListener {
    fun onUpdate()
}
