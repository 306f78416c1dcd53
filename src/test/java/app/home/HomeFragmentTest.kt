package app.home

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.widget.Switch

import com.trihuu.flashlight.R
import com.trihuu.flashlight.ui.activity.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Test
    fun startsWithHomeScreen() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
    }
}
