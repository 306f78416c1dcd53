package app.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

// An icon button whose on/off state is its activated state, which its background shows. It starts off.
class StateImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    fun switchState() {
        isActivated = !isActivated
    }

    fun isIconEnabled() = isActivated
}
