package app.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

// An icon button with an on/off state, shown as its activated state. It starts off.
class StateImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var iconEnabled = false

    fun switchState() {
        iconEnabled = !iconEnabled
        isActivated = iconEnabled
    }

    fun isIconEnabled() = iconEnabled
}
