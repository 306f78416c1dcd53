/*
 * Drives a flashlight screen: a horizontally looping, page-snapping list of levels 0 to 10 sets
 * how fast the camera torch blinks, a switch turns the torch on or off, and side buttons rate,
 * mute, share or open a brightness screen. Page selections and switch changes both lead into
 * turnOnTorch or turnOffTorch, which restart or stop a single background blink thread and repaint
 * the level labels through updateIndicators. switchChecked holds the wanted torch state across
 * lifecycle calls: onResume relights the torch and onStop turns it off. Every button tap advances
 * a shared counter, and an interstitial ad is shown on the first tap and then on every third.
 */
package app.home

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.google.android.gms.ads.AdListener
import com.trihuu.flashlight.R
import com.trihuu.flashlight.common.looping.LoopingLayoutManager
import com.trihuu.flashlight.ui.activity.BaseActivity

import app.common.delayedClick
import app.common.adapter.PercentAdapter
import app.common.ads.AdHolder
import app.common.ads.InterstitialAdBuilder
import app.common.paging.PageScrollListener
import app.common.paging.PageSelectListener

import kotlinx.android.synthetic.main.dialog_rate_star.*
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment() {
    // The labels are "0" through "10"; updateIndicators parses them back to ints to find the item
    // that matches the selected page.
    private val percentAdapter = PercentAdapter(Array(11) { "$it" })
    private lateinit var layoutManager: LoopingLayoutManager
    private var snapHelper: SnapHelper? = null
    // Level selected in the pager, 0 to 10; turnOnTorch derives the blink delay from it, and it
    // changes only through pageListener.
    var currentPercent = 0
    var pageListener: PageSelectListener? = null

    var scrollMode = PageScrollListener.ScrollMode.NOTIFY_ON_SCROLL
    var cameraManager: CameraManager? = null
    var cameraId: String?= null
    var rateDialog: AlertDialog? = null
    // Torch state the fragment wants, set by the switch and by the first torch callback; page
    // changes and onResume relight the torch only while it is true, and updateIndicators picks the
    // on or off colours from it.
    var switchChecked = false
    // Last state the blink thread set the torch to; it is not reset when blinking stops, so a new
    // loop's first toggle flips from wherever the last loop ended.
    var ledOn = false
    private lateinit var blinkThread: Thread
    // Set by the torch callback just before it checks the switch, so the listener this triggers
    // lights the torch instead of taking the normal state comparison.
    var ignoreSwitchChange = false
    // Starting at 5 means the very first tap already passes the threshold of 3 in
    // incrementAdCounter; showInterstitialAd then resets it to 0.
    var adCounter: Int = 5
    // Cleared after the first torch notification, so only that one syncs the switch; later torch
    // changes, including the blink thread's own toggles, are ignored.
    var torchCallbackEnabled: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exception from shutting the torch down here is dropped.
        try {
            turnOffTorch()
        }catch (e:Exception){

        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so battery updates arrive only while the
        // fragment is resumed.
        activity?.unregisterReceiver(batteryReceiver)
    }

    override fun onResume() {
        super.onResume()
        // The battery-changed broadcast is sticky, so registering delivers the current level at
        // once.
        activity?.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        try {
            // Relights the torch at the current level's rate; onStop switches it off, so the torch
            // runs only while the fragment is started.
            if (switchChecked)
                turnOnTorch()
        } catch (e: Exception) {

        }
    }

    override fun onStop() {
        super.onStop()
        try {
            if (switchChecked)
                turnOffTorch()
        } catch (e: Exception) {

        }
    }

    private fun setupRecycler() {
        layoutManager = LoopingLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        recycler.setHasFixedSize(true)
        layoutManager.setAutoMeasureEnabled(false)

        recycler.layoutManager = layoutManager
        recycler.adapter = percentAdapter
        recycler.setHasFixedSize(true)

        // On each snap the labels are repainted, the level is stored and, if the torch is meant to
        // be on, blinking restarts at the new rate.
        pageListener = object : PageSelectListener {
            override fun onPageSelected(page: Int) {
                updateIndicators(page)
                currentPercent = page
                if (switchChecked)
                    turnOnTorch()
            }
        }
        // Starts the list at adapter position 3; currentPercent stays 0 until the listener reports
        // a page.
        layoutManager.scrollToPosition(3)
        snapHelper = PagerSnapHelper()
        snapHelper?.attachToRecyclerView(recycler)
        recycler.addOnScrollListener(
            PageScrollListener(
                snapHelper as PagerSnapHelper,
                scrollMode,
                pageListener
            )
        )
    }

    fun setupViews() {
        setupRecycler()
        cameraManager = context?.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            // The first camera id is used for every torch call; with no cameras the exception is
            // dropped, cameraId stays null and each later cameraId!! throws into its surrounding
            // catch.
            cameraId = cameraManager!!.cameraIdList[0]
        } catch (e: Exception) {

        }

        // Comparing switchChecked with the widget state makes a change that already matches the
        // stored state a no-op; switchChecked is updated before the torch call so updateIndicators
        // paints the new state.
        switch_button.setOnCheckedChangeListener { buttonView, isChecked ->
            if (incrementAdCounter()) showInterstitialAd()
            if (ignoreSwitchChange) {
                ignoreSwitchChange = false
                turnOnTorch()
            } else if (!switchChecked && switch_button.isChecked) {
                switchChecked = true
                turnOnTorch()
            } else if (switchChecked && !switch_button.isChecked) {
                switchChecked = false
                turnOffTorch()
            }
        }

        // Reacts to the first notification for any camera, not only cameraId; if that reports the
        // torch lit, the switch is checked and ignoreSwitchChange makes its listener call
        // turnOnTorch.
        cameraManager?.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                super.onTorchModeChanged(cameraId, enabled)
                if (torchCallbackEnabled) {
                    switchChecked = enabled
                    if (enabled) {
                        ignoreSwitchChange = true
                        switch_button.isChecked = true
                    }
                    torchCallbackEnabled = false
                }
            }
        }, null)

        // Each of these taps counts toward the interstitial ad before doing its own action.
        frameRateStar.delayedClick({
            if (incrementAdCounter()) showInterstitialAd()
            btnRateStar.switchState()
            showRateDialog()
        }, 500)

        frameVolume.delayedClick({
            if (incrementAdCounter()) showInterstitialAd()
            btnVolume.switchState()
            // After switchState, an enabled icon means all five streams are muted and the off icon
            // is shown; otherwise they are unmuted.
            if (btnVolume.isIconEnabled()) {
                muteAudio()
                btnVolume.setImageResource(R.drawable.ic_volume_off)
            } else {
                unmuteAudio()
                btnVolume.setImageResource(R.drawable.ic_volume_on)
            }
        }, 500)
        frameShare.delayedClick({
            if (incrementAdCounter()) showInterstitialAd()
            btnShare.switchState()
            (activity as BaseActivity).shareApp()
        }, 500)

        frameBrightness.delayedClick({
            if (incrementAdCounter()) showInterstitialAd()
            (activity as BaseActivity).showFragment(R.id.container, BrightnessFragment(), true)
        }, 500)
    }

    fun turnOnTorch() {
        // The battery row is visible only while the torch is on.
        llBat.visibility = View.VISIBLE
        ivLed.setImageResource(R.drawable.ic_led_on)
        updateIndicators(currentPercent)
        try {
            // Higher levels blink faster: level 7 gives div 3 and 300 ms, level 10 gives div 0 and
            // 50 ms, and level 0 gives 1000 ms, which startTorchBlink treats as steady light.
            val div = 10 - currentPercent
            if (div == 0) {
                startTorchBlink(50)
            } else {
                startTorchBlink(100 * div)
            }
        } catch (e: Exception) {
        }
    }

    fun turnOffTorch() {
        llBat.visibility = View.INVISIBLE
        updateIndicators(currentPercent)
        // The blink thread is stopped and awaited before the torch is switched off. The catch also
        // covers a blink thread that was never started.
        try {
            blinkThread.interrupt()
            blinkThread.join()
            cameraManager?.setTorchMode(cameraId!!, false)
        } catch (e: Exception) {
            runCatching { cameraManager?.setTorchMode(cameraId!!, false) }
        }
        ivLed.setImageResource(R.drawable.ic_led_off)
    }

    fun updateIndicators(selectedPage: Int) {
        // Only the currently attached item views are repainted; items that are off screen are not
        // touched.
        for (i in recycler.childCount - 1 downTo 0) {
            val itemView = recycler.getChildAt(i)
            val tvStt = itemView?.findViewById<TextView>(R.id.tvStt)
            val ivDot = itemView?.findViewById<ImageView>(R.id.ivDot)
            // The selected item is yellow with the on lines when the torch is wanted, the primary
            // colour with the off lines otherwise; every other item is white.
            if (Integer.parseInt(tvStt?.text.toString()) == selectedPage) {
                if (switchChecked) {
                    tvStt?.setTextColor(resources.getColor(R.color.yellow))
                    ivDot?.setImageResource(R.drawable.three_line_main_on)
                } else {
                    tvStt?.setTextColor(resources.getColor(R.color.colorPrimary))
                    ivDot?.setImageResource(R.drawable.three_line_main_off)
                }
            } else {
                tvStt?.setTextColor(resources.getColor(R.color.white))
                ivDot?.setImageResource(R.drawable.three_line_white)
            }
        }
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Raw "level" extra, defaulting to 0, shown with a percent sign; a value outside
            // 0..100 updates the text but leaves the icon as it was.
            val level = intent.getIntExtra("level", 0)
            tvPercentBat.text = level.toString() + "%"
            // For example, a level of 50 falls in 46..70 and shows ic_bat_50.
            when {
                level in 0..15 -> ivPercentBat.setImageResource(R.drawable.ic_bat_0)
                level in 16..45 -> ivPercentBat.setImageResource(R.drawable.ic_bat_25)
                level in 46..70 -> ivPercentBat.setImageResource(R.drawable.ic_bat_50)
                level in 71..85 -> ivPercentBat.setImageResource(R.drawable.ic_bat_75)
                level in 86..100 -> ivPercentBat.setImageResource(R.drawable.ic_bat_100)
            }
        }
    }


    private fun showRateDialog() {
        val builder = AlertDialog.Builder(context)
        with(builder) {
            // Touching outside does not close the dialog; the key listener below handles back
            // instead.
            setCancelable(false)
            setView(LayoutInflater.from(this@HomeFragment.context).inflate(R.layout.dialog_rate_star, null))
        }
        rateDialog = builder.create()
        // The dialog is shown before the helpers run, because they look up views inside its
        // inflated layout.
        rateDialog?.show()
        animateRating()
        animateHand()
        bindOpenAppButton()
        // Returning true consumes every key, so only back does anything, and it calls dismiss on
        // both its down and up events.
        rateDialog?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                rateDialog?.dismiss()
            }
            return@OnKeyListener true
        })
    }

    private fun animateRating() {
        val ratingBarStar = rateDialog?.ratingBarStar as RatingBar
        val animation = ObjectAnimator
            .ofFloat(ratingBarStar, "rating", ratingBarStar.rating, 5.0F)
        animation.duration = 1500
        animation.start()
    }

    private fun animateHand() {
        val ivHand = rateDialog?.ivHand as ImageView
        // Fades from opaque to clear over 1 s, then reverses, forever, so the hand keeps pulsing
        // while the dialog is open.
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 1000
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        ivHand.startAnimation(anim)
    }

    private fun muteAudio() {
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // unmuteAudio clears exactly these five streams.
        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true)
        audioManager.setStreamMute(AudioManager.STREAM_ALARM, true)
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true)
        audioManager.setStreamMute(AudioManager.STREAM_RING, true)
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true)
    }

    private fun unmuteAudio() {
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false)
        audioManager.setStreamMute(AudioManager.STREAM_ALARM, false)
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false)
        audioManager.setStreamMute(AudioManager.STREAM_RING, false)
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false)
    }

    private fun showInterstitialAd() {
        // Reset first so the next ad needs three more taps. A loaded ad gets a listener that
        // replaces it once closed; an unloaded one is replaced at once so AdHolder holds a new
        // instance for a later tap.
        adCounter = 0
        if (AdHolder.interstitialAd.isLoaded) {
            AdHolder.interstitialAd.adListener = object : AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                    AdHolder.interstitialAd = InterstitialAdBuilder(context).build()
                }
            }
            AdHolder.interstitialAd.show()
        } else {
            AdHolder.interstitialAd = InterstitialAdBuilder(context).build()
        }
    }

    private fun incrementAdCounter(): Boolean {
        adCounter += 1
        // From the start value 5 the first tap gives 6 and shows an ad; after the reset, the third
        // tap reaches 3 and shows the next one.
        return adCounter >= 3
    }

    // Any earlier blink thread is interrupted and awaited first so only one loop toggles the torch.
    // Before the first start the lateinit field is unset, and that exception is swallowed.
    private fun startTorchBlink(delayInMillis: Int) {
        try {
            blinkThread.interrupt()
            blinkThread.join()
        } catch (e: Exception) {

        }
        // a delay of 1000 keeps the torch on steadily instead of blinking
        if (delayInMillis == 1000) {
            cameraManager?.setTorchMode(cameraId!!, true)
        } else {
            // Each pass flips the torch and sleeps delayInMillis, so one on-off cycle lasts twice
            // the delay, 600 ms at 300. An interrupt makes sleep throw, which breaks the loop so
            // join returns; a failing setTorchMode ends it too.
            blinkThread = object : Thread() {
                override fun run() {
                    for (i in 0 until 999999999) {
                        try {
                            if (!ledOn) {
                                cameraManager?.setTorchMode(cameraId!!, true)
                                // isAlive is the blink thread's own, so an icon change posted just
                                // before the thread ended is skipped.
                                ivLed.post { if (isAlive) ivLed.setImageResource(R.drawable.ic_led_on) }
                                ledOn = true
                            } else {
                                cameraManager?.setTorchMode(cameraId!!, false)
                                ivLed.post { if (isAlive) ivLed.setImageResource(R.drawable.ic_led_off) }
                                ledOn = false
                            }
                            sleep(delayInMillis.toLong())
                        } catch (e: Exception) {
                            e.printStackTrace()
                            break
                        }
                    }
                }
            }
            blinkThread.start()
        }
    }

    private fun bindOpenAppButton() {
        val button = rateDialog?.llOpenMyApp as LinearLayout
        button.delayedClick({
            // The dialog is dismissed before the activity opens the other app.
            rateDialog?.dismiss()
            (activity as BaseActivity).openMyApp()
        }, 500)
    }
}
