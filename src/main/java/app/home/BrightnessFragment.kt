/*
 * Changes window brightness only while resumed: onResume saves the current value and sets it to
 * full, and onPause writes the saved value back, so each visit pairs one save with one restore.
 */
package app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.trihuu.flashlight.R

// A plain light view at full window brightness; the brightness before is given back on leaving.
class BrightnessFragment : BaseFragment() {
    private var previousBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = View(inflater.context).apply { setBackgroundResource(R.color.white) }

    override fun onResume() {
        super.onResume()
        previousBrightness = requireActivity().window.attributes.screenBrightness
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL)
    }

    override fun onPause() {
        super.onPause()
        setBrightness(previousBrightness)
    }

    private fun setBrightness(brightness: Float) {
        // The attributes are assigned back rather than only changed in place, so that the window
        // applies the new value.
        requireActivity().window.attributes = requireActivity().window.attributes.apply { screenBrightness = brightness }
    }
}
