/*
 * On creation, sets the layout, builds the first interstitial ad into AdHolder so it starts
 * loading, and shows HomeFragment without a back-stack entry.
 */
package com.trihuu.flashlight.ui.activity

import android.os.Bundle

import app.common.ads.AdHolder
import app.common.ads.InterstitialAdBuilder
import app.home.HomeFragment

import com.trihuu.flashlight.R

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AdHolder.interstitialAd = InterstitialAdBuilder(this).build()
        showFragment(R.id.container, HomeFragment(), false)
    }
}
