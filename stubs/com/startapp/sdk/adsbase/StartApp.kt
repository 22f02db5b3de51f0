// Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): the calls the app makes, and no ad.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.startapp.sdk.ads.splash.SplashConfig

object StartAppSDK {
    fun initParams(context: Context, appId: String) {}
}

object StartAppAd {
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig) {}

    fun onBackPressed(context: Context) {}
}
