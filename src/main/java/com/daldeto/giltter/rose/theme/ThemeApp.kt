/*
 * Initializes the Fresco image pipeline once, when the application starts.
 */
package com.daldeto.giltter.rose.theme

import android.app.Application

import com.facebook.drawee.backends.pipeline.Fresco

class ThemeApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(applicationContext)
    }
}
