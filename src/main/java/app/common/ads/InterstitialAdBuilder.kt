/*
 * Creates an interstitial ad with the unit id from resources and starts loading it.
 */
package app.common.ads

import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.trihuu.flashlight.R

class InterstitialAdBuilder(private val context: Context?) {
    // The ad starts loading at once.
    fun build() = InterstitialAd(context).apply {
        // A null context leaves the unit id null.
        adUnitId = context?.getString(R.string.interstitial_ad_unit_id)
        loadAd(AdRequest())
    }
}
