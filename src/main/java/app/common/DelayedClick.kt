package app.common

import android.view.View

// A tap runs the action; taps within delay ms after it are ignored.
fun View.delayedClick(action: () -> Unit, delay: Long) {
    var enabled = true
    setOnClickListener {
        if (enabled) {
            enabled = false
            postDelayed({ enabled = true }, delay)
            action()
        }
    }
}
