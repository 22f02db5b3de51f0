/*
 * Hosts a Main instance inside this activity and passes it the create, back and destroy events;
 * Main can consume a back press.
 */
package com.daldeto.giltter.rose.theme

import android.app.Activity
import android.os.Bundle

import com.daldeto.theme.Main

class Launcher : Activity() {
    private var main: Main? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Main is built before super.onCreate, so its init block sets up ads first.
        main = Main(this)
        super.onCreate(savedInstanceState)
        main?.create(savedInstanceState)
    }

    override fun onBackPressed() {
        if (main?.back() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        main?.destroy()
        super.onDestroy()
    }
}
