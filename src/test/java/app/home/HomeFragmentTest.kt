/*
 * Robolectric tests that run MainActivity through its lifecycle with a shadow camera "0" and check
 * the home screen's torch switch, blink strip, battery readout, rate dialog, volume mute, share,
 * brightness screen and ad pacing. Every test calls launch, which fills the shared fields the
 * helpers use. Posted work runs on the main looper's virtual clock through idle, while blink
 * timing uses real sleeps.
 */
package app.home

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.widget.ImageView

import app.common.ads.AdHolder

import com.google.android.gms.ads.InterstitialAd
import com.trihuu.flashlight.R
import com.trihuu.flashlight.ui.activity.MainActivity

import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration

import kotlinx.android.synthetic.main.dialog_rate_star.*
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.android.synthetic.main.item_percent.view.*

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var home: HomeFragment
    private lateinit var camera: CameraManager

    // Registers the camera before setup, so it already exists when setup creates and resumes
    // HomeFragment; torchOn is the state of the first torch report.
    private fun launch(torchOn: Boolean = false) {
        controller = Robolectric.buildActivity(MainActivity::class.java)
        camera = controller.get().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        controller.setup()
        // setup runs the activity up to resume, so the fragment committed in onCreate is already
        // in the container.
        home = controller.get().supportFragmentManager.findFragmentById(R.id.container) as HomeFragment
        // The device's first torch report.
        camera.setTorchMode("0", torchOn)
        idle(0)
    }

    // idle(0) runs only work that is already due; larger values move the virtual clock forward and
    // run delayed work as it falls due.
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun drawable(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun color(id: Int) = home.resources.getColor(id)

    private fun torch() = shadowOf(camera).getTorchMode("0")

    // Moves by whole items, taking each item as 64 px wide; negative counts scroll back.
    private fun scroll(items: Int) = home.recycler.scrollBy(items * 64, 0)

    private fun centred() = home.recycler.findChildViewUnder(home.recycler.width / 2f, 1f)!!

    private fun battery(level: Int?) {
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
        // The broadcast is sticky, so a receiver registered after this call still gets it; null
        // sends no level extra.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(if (level == null) intent else intent.putExtra("level", level))
        idle(0)
    }

    // Ends any blink thread.
    @After
    fun torchOff() = home.turnOffTorch()

    @Test
    fun startsWithHomeScreenAndCentredLabelPicked() {
        launch()
        assertEquals("3", centred().tvStt.text)
        assertEquals(3, home.currentPercent)
        assertEquals(color(R.color.colorPrimary), centred().tvStt.currentTextColor)
    }

    @Test
    fun switchTurnsTorchOnSteadilyAtPageZeroAndOff() {
        launch()
        // Goes from page 3 back to 0, the page expected to give a steady light.
        scroll(-3)
        home.switch_button.performClick()
        assertTrue(torch())
        assertEquals(R.drawable.ic_led_on, drawable(home.ivLed))
        home.switch_button.performClick()
        assertFalse(torch())
        assertEquals(R.drawable.ic_led_off, drawable(home.ivLed))
        home.cameraId = null // no camera
        repeat(2) { home.switch_button.performClick() }
    }

    @Test
    fun pickedPageSetsBlinkRateAndColours() {
        launch()
        val changes = java.util.Collections.synchronizedList(mutableListOf<Long>())
        camera.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                changes += System.nanoTime() / 1_000_000
            }
        }, null)
        scroll(4)
        home.switch_button.performClick()
        Thread.sleep(1300)
        assertTrue(changes.size >= 4 && changes.zipWithNext { a, b -> b - a }.drop(1).all { it in 250..450 })
        assertEquals(color(R.color.yellow), centred().tvStt.currentTextColor)
        assertEquals(R.drawable.three_line_main_on, drawable(centred().ivDot))
        assertEquals(R.drawable.three_line_white, drawable(home.recycler.getChildAt(0).ivDot))
        // Goes from page 7 to 10; the 100 ms before clearing lets the faster rate take over, so
        // the next 500 ms must hold at least five changes 30 to 150 ms apart.
        scroll(3)
        Thread.sleep(100)
        changes.clear()
        Thread.sleep(500)
        assertTrue(changes.size >= 5 && changes.zipWithNext { a, b -> b - a }.all { it in 30..150 })
    }

    @Test
    fun stripLoopsBothWaysAndSettlesCentred() {
        launch()
        // 3 + 8 = 11 lands on label 0 while label 10 also exists, so the ring has 11 labels.
        scroll(8)
        assertEquals("0", centred().tvStt.text)
        assertEquals(0, home.currentPercent)
        // Scrolls back 108 px from 0: one item reaches 10, then 44 px more, over half of the next
        // 64 px item, leaves 9 nearest the middle.
        home.recycler.scrollBy(-2 * 64 + 20, 0)
        assertEquals(9, home.currentPercent)
        // After settling within 3 s of virtual time, a view must sit exactly on the middle and be
        // the picked page.
        home.recycler.fling(3000, 0)
        idle(3000)
        assertEquals(home.recycler.width / 2, (centred().left + centred().right) / 2)
        assertEquals("10", centred().tvStt.text)
        assertEquals(10, home.currentPercent)
    }

    @Test
    fun torchAlreadyOnShowsSwitchOnAndLaterReportsAreLeftAlone() {
        launch(torchOn = true)
        assertTrue(home.switch_button.isChecked)
        assertEquals(R.drawable.ic_led_on, drawable(home.ivLed))
        // A report after the first must not move the switch or the switchChecked state.
        camera.setTorchMode("0", false)
        assertTrue(home.switch_button.isChecked && home.switchChecked)
    }

    @Test
    fun batteryShowsLevelAndBandsPickIcons() {
        // Sent before launch, so the sticky value must be read at start; 57 falls in band 2.
        battery(57)
        launch()
        assertEquals("57%", home.tvPercentBat.text.toString())
        assertEquals(R.drawable.ic_bat_50, drawable(home.ivPercentBat))
        val icons = listOf(R.drawable.ic_bat_0, R.drawable.ic_bat_25, R.drawable.ic_bat_50, R.drawable.ic_bat_75, R.drawable.ic_bat_100)
        // Band edges: up to 15 is band 0, 16 to 45 band 1, 46 to 70 band 2, 71 to 85 band 3, 86
        // and up band 4, and 101 is expected in band 0.
        for ((level, band) in listOf(15 to 0, 16 to 1, 45 to 1, 46 to 2, 70 to 2, 71 to 3, 85 to 3, 86 to 4, 0 to 0, 101 to 0)) {
            battery(level)
            assertEquals(icons[band], drawable(home.ivPercentBat))
        }
        battery(null)
        assertEquals("0%", home.tvPercentBat.text.toString())
    }

    @Test
    fun rateDialogAnimatesAndClosesByBackOrOpen() {
        launch()
        home.frameRateStar.performClick()
        // Lets work posted up to 1600 ms ahead run before the rating and the hand animation are
        // checked.
        idle(1600)
        val dialog = home.rateDialog!!
        assertEquals(5f, dialog.ratingBarStar.rating)
        assertTrue(dialog.ivHand.animation.hasStarted())
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(dialog.isShowing)
        home.frameRateStar.performClick()
        // The open action must close the dialog and start a view intent for the store link.
        home.rateDialog!!.llOpenMyApp.performClick()
        assertFalse(home.rateDialog!!.isShowing)
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.endsWith("id=" + controller.get().packageName))
    }

    @Test
    fun volumeTapMutesQuickTapIsIgnoredNextTapUnmutes() {
        launch()
        val audio = controller.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streams = 1..5 // system, ring, music, alarm, notification
        home.frameVolume.performClick()
        // The second, immediate tap must be ignored, so the five streams stay muted instead of
        // toggling back.
        home.frameVolume.performClick()
        assertTrue(streams.all { audio.isStreamMute(it) })
        assertEquals(R.drawable.ic_volume_off, drawable(home.btnVolume))
        idle(500)
        home.frameVolume.performClick()
        assertTrue(streams.none { audio.isStreamMute(it) })
        assertEquals(R.drawable.ic_volume_on, drawable(home.btnVolume))
    }

    @Test
    fun shareStartsChooserWithStoreLink() {
        launch()
        home.frameShare.performClick()
        val chooser = shadowOf(controller.get()).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=" + controller.get().packageName))
    }

    @Test
    fun brightnessScreenLightsAndBackRestores() {
        launch()
        val activity = controller.get()
        // The brightness screen must replace home and raise the window to full brightness; Back
        // must bring back the same home fragment and the earlier brightness.
        home.frameBrightness.performClick()
        idle(0)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is BrightnessFragment)
        assertEquals(1f, activity.window.attributes.screenBrightness)
        activity.onBackPressed()
        idle(0)
        assertSame(home, activity.supportFragmentManager.findFragmentById(R.id.container))
        assertEquals(-1f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun adShowsOnFirstCountedTapThenEveryThirdOrIsRebuilt() {
        launch()
        val first = AdHolder.interstitialAd
        // The 500 ms wait after each tap keeps the next tap from being ignored as a quick tap.
        val tap = { home.frameVolume.performClick(); idle(500) }
        tap()
        // The first counted tap shows the ad, which leaves a different, loaded ad in AdHolder.
        val next = AdHolder.interstitialAd
        assertTrue(next !== first && next.isLoaded)
        tap()
        tap()
        assertSame(next, AdHolder.interstitialAd)
        val unloaded = InterstitialAd(home.context)
        AdHolder.interstitialAd = unloaded
        // Tap four is due to show the ad, but the held ad is not loaded, so a loaded replacement
        // must take its place.
        tap()
        assertTrue(AdHolder.interstitialAd !== unloaded && AdHolder.interstitialAd.isLoaded)
    }

    @Test
    fun stopTurnsTorchOffAndResumeTurnsItOn() {
        launch()
        scroll(-3)
        home.switch_button.performClick()
        controller.pause().stop()
        assertFalse(torch())
        controller.restart().resume()
        assertTrue(torch())
    }
}
