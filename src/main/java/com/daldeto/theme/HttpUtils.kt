package com.daldeto.theme

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

import org.json.JSONObject

import java.net.URL

object HttpUtils {
    /**
     * Fetches the catalogue off the main thread; back on it, while the app runs, sets the target
     * app and its apply action, fills the grid and the pager and calls loaded(). A catalogue that
     * can't be fetched changes nothing.
     */
    fun load(activity: Activity, cellAdapter: CellAdapter) {
        val address = activity.getString(R.string.catalogue_url)
        Thread {
            try {
                val json = JSONObject(URL(address).readText())
                val themes = json.getJSONArray("themes")
                val cells = (0 until themes.length()).map { themes.getJSONObject(it) }
                    .map { DataCell(it.getString("package"), it.getString("image")) }
                val pack = json.getString("package")
                val component = json.getString("component")
                activity.runOnUiThread {
                    val main = cellAdapter.main
                    if (main.isAppRunning) {
                        Main.SETTING_PACKAGE = pack
                        Main.SETTING_COMPONENT = component
                        cellAdapter.cells = cells
                        (main.pagerView.adapter as HorizontalAdapter).cells = cells
                        main.loaded()
                    }
                }
            } catch (e: Exception) {
            }
        }.start()
    }
}

fun isOnline(context: Context): Boolean =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

fun isInstalled(context: Context, packageName: String): Boolean = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
