package app.common.ads

import com.google.android.gms.ads.InterstitialAd

// The interstitial ad that is shown next.
object AdHolder {
    lateinit var interstitialAd: InterstitialAd
}
