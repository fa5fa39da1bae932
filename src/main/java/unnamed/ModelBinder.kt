package unnamed

import java.lang.ref.WeakReference
import javafx.animation.AnimationTimer

/**
 * Calls every registered [TickListener] once a frame, so a view can notice model changes. The
 * listeners are held weakly: a view that is dropped stops being called.
 */
object ModelBinder {
    private val listeners = mutableListOf<WeakReference<TickListener>>()

    private val timer = object : AnimationTimer() {
        override fun handle(now: Long) {
            // Listeners whose view was collected are dropped before each round.
            listeners.removeIf { it.get() == null }
            // A copy, since a listener may register another one while it runs.
            listeners.toList().forEach { it.get()?.tick(now) }
            // The timer stops when no listener is left; register starts it again.
            if (listeners.isEmpty()) stop()
        }
    }

    fun register(listener: TickListener) {
        listeners += WeakReference(listener)
        // Restarts the timer if it stopped after the last listener went.
        timer.start()
    }
}
