/*
 * Robolectric tests that start Launcher against the local catalogue server, wait for the
 * background load, then tap the grid, pager, buttons and dialogs. They check the intents started,
 * the preferences and the static Main fields. Main.SETTING_PACKAGE doubles as the load signal:
 * launch clears it, and awaitLoad polls until the load sets it again. The server lives in the
 * companion and is shared by every test; the last test stops it and starts a new one.
 */
package com.daldeto.theme

import android.app.AlertDialog
import android.content.*
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.*

import catalogue.CatalogueServer
import com.daldeto.giltter.rose.theme.Launcher
import com.daldeto.giltter.rose.theme.ThemeApp
import com.facebook.drawee.backends.pipeline.Fresco

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class MainTest {
    companion object {
        const val OWN = "com.daldeto.giltter.rose.theme"
        const val TARGET = "com.example.launcher"
        const val WEB = "https://play.google.com/store/apps/details?id="
        /**
         * Serves the catalogue folder on loopback from the moment the companion is first used; it
         * is a var so the unreachable-server test can replace it.
         */
        var server = CatalogueServer.start(Path.of("stubs/catalogue"))
    }

    private lateinit var launcher: Launcher
    private val pref get() = launcher.getSharedPreferences("Pref_file_local", 0)
    private val grid get() = launcher.findViewById<RecyclerView>(R.id.cell_list)
    private val pager get() = launcher.findViewById<RecyclerView>(R.id.pager_view)
    /**
     * Holds the visibility flag, not the view, so tests compare it with View constants.
     */
    private val nextScreen get() = launcher.findViewById<View>(R.id.next_screen).visibility
    private val main get() = (grid.adapter as CellAdapter).main
    /**
     * Holds the newest dialog in the process; tests compare it by identity before and after an
     * action to tell whether a new one appeared.
     */
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Each read takes the next started intent off Robolectric's queue, so applyRules keeps one in
     * a local variable before it reads several fields.
     */
    private val started get() = shadowOf(launcher).nextStartedActivity

    /** Starts Launcher as the host does and waits for the catalogue, which loads while it starts. */
    private fun launch() = Robolectric.buildActivity(Launcher::class.java).also { Main.SETTING_PACKAGE = "" }.setup().also {
        launcher = it.get()
        // SETTING_PACKAGE was cleared before setup, so waiting cannot end on a value left over
        // from an earlier test.
        awaitLoad()
    }

    private fun awaitLoad() {
        // Waits about 3 seconds at most and never fails; idling the main looper runs the load's
        // runOnUiThread block. If the load never lands, SETTING_PACKAGE stays empty.
        for (i in 1..300) if (Main.SETTING_PACKAGE == "") Thread.sleep(10).also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(view: View) = view.performClick().also { idle() }

    /**
     * This only works for laid-out items, because the holder is null otherwise and the !! throws.
     */
    private fun tap(list: RecyclerView, position: Int) = tap(list.findViewHolderForAdapterPosition(position)!!.itemView)

    private fun tap(id: Int) = tap(launcher.findViewById<View>(id))

    private fun yes() = tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))

    /**
     * Passes when the string is either the title or the message of the latest dialog.
     */
    private fun shows(text: Int) = launcher.getString(text).let { it == shadowOf(dialog).title || it == shadowOf(dialog).message }

    @Test
    fun start() {
        launch()
        assertTrue(launcher.application is ThemeApp && Fresco.hasBeenInitialized())
        assertEquals(launcher.getColor(R.color.colorPrimaryDark), launcher.window.statusBarColor)
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.GONE, nextScreen)
    }

    @Test
    fun loadFillsGridAndPager() {
        launch()
        assertEquals(TARGET to "$TARGET.APPLY_THEME", Main.SETTING_PACKAGE to Main.SETTING_COMPONENT)
        val cells = (grid.adapter as CellAdapter).cells
        assertEquals(listOf(OWN, "com.example.theme.ocean", "com.example.theme.forest"), cells.map { it.packageName })
        assertEquals(cells, (pager.adapter as HorizontalAdapter).cells)
        val image = grid.findViewHolderForAdapterPosition(1)!!.itemView as com.facebook.drawee.view.SimpleDraweeView
        assertTrue(image.controller.toString().contains(cells[1].imageUrl))
    }

    @Test
    fun ratingPopupShowsOncePerLaunchWhenAllowed() {
        val now = System.currentTimeMillis()
        launch()
        // Stores the four rating values, relaunches and reports whether a new dialog appeared.
        fun popup(apply: Long, rate: Long = 0, count: Int = 0, shown: Long = 0): Boolean {
            pref.edit().putLong(Main.KEY_APPLY_TIME, apply).putLong(Main.KEY_RATE_TIME, rate)
                .putInt(Main.KEY_RATE_COUNT, count).putLong(Main.KEY_RATE_SHOW_TIME, shown).commit()
            val before = dialog
            launch()
            return dialog !== before
        }
        // Nothing shows when the apply time is 0, a rate time exists or the count is 4. A popup
        // shown 3,500,000 ms ago is still too recent, while 3,700,000 ms passes in the next
        // assertion.
        assertFalse(popup(0) || popup(now, rate = now) || popup(now, count = 4) || popup(now, shown = now - 3_500_000))
        assertTrue(popup(now - 5, count = 3, shown = now - 3_700_000) && shows(R.string.alert_dialog_title_rate))
        assertTrue(pref.getLong(Main.KEY_RATE_SHOW_TIME, 0) >= now)
        val shown = dialog
        // A second loaded() in the same launch must not show another dialog.
        main.loaded()
        assertSame(shown, dialog)
        yes()
        // Confirming raises the count from 3 to 4 and records the rate time.
        assertTrue(pref.getInt(Main.KEY_RATE_COUNT, 0) == 4 && pref.getLong(Main.KEY_RATE_TIME, 0) >= now)
    }

    @Test
    fun rateOpensTheStorePage() {
        launch()
        tap(R.id.ib_rate)
        yes()
        assertEquals("market://details?id=$OWN", started.dataString)
    }

    @Test
    fun shareSendsTheStoreLink() {
        launch()
        tap(R.id.ib_share)
        // Sharing starts a chooser, and its EXTRA_INTENT carries the plain-text send intent.
        val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals(launcher.getString(R.string.share_app_temp, WEB + OWN), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun menuOpensThePrivacyPolicy() {
        launch()
        tap(R.id.ib_menu)
        assertEquals("http://privacy.example/privacy_policy.html", started.dataString)
    }

    @Test
    fun gridTapOpensTheDetailScreenAtThatTheme() {
        launch()
        tap(grid, 2)
        assertEquals(View.VISIBLE, nextScreen)
        assertEquals(2, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun pagerTapOpensTheThemeOrAppliesThisOne() {
        launch()
        tap(grid, 1)
        // Tapping another theme's page hides the detail screen and opens that theme's store page.
        tap(pager, 1)
        assertEquals(View.GONE, nextScreen)
        assertEquals("market://details?id=com.example.theme.ocean", started.dataString)
        tap(grid, 0)
        // Tapping this app's own theme goes to onApplyTap, and the target is not installed yet.
        tap(pager, 0)
        assertTrue(shows(R.string.alert_dialog_title_error2))
    }

    @Test
    fun applyRules() {
        launch()
        main.onApplyTap()
        assertTrue(shows(R.string.alert_dialog_title_error2))
        yes()
        // With the target missing, confirming opens its store page and puts this app's package
        // name on the clipboard.
        assertEquals("market://details?id=$TARGET", started.dataString)
        assertEquals(OWN, launcher.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Installed, but the start throws.
        shadowOf(launcher.packageManager).installPackage(PackageInfo().apply { packageName = TARGET })
        Main.SETTING_COMPONENT = null
        main.onApplyTap()
        assertTrue(shows(R.string.alert_dialog_message2_error))
        // No target, offline: the retry loads the catalogue again.
        Main.SETTING_PACKAGE = ""
        // Without an active network, the missing-target case shows the offline message.
        shadowOf(launcher.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.onApplyTap()
        assertTrue(shows(R.string.alert_dialog_message1_error))
        yes()
        awaitLoad()
        main.onApplyTap()
        val apply = started
        // The apply intent names the component action and the target package, and carries this
        // app's package name as an extra.
        assertEquals(listOf("$TARGET.APPLY_THEME", TARGET, OWN), listOf(apply.action, apply.`package`, apply.getStringExtra("package")))
        assertEquals(0, pref.getInt(Main.KEY_RATE_COUNT, -1))
        // A successful apply resets the rating count to 0, stores the apply time and finishes the
        // activity.
        assertTrue(pref.getLong(Main.KEY_APPLY_TIME, 0) > 0 && launcher.isFinishing)
    }

    @Test
    fun backClosesTheDetailScreenThenFinishes() {
        launch()
        tap(grid, 0)
        launcher.onBackPressed()
        assertFalse(nextScreen == View.VISIBLE || launcher.isFinishing)
        launcher.onBackPressed()
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun loadHandsNothingOnAfterDestroyOrWhenUnreachable() {
        // After destroy, isAppRunning is false, so the load's UI block changes nothing.
        launch().pause().stop().destroy()
        Main.SETTING_PACKAGE = ""
        HttpUtils.load(launcher, grid.adapter as CellAdapter)
        Thread.sleep(300)
        idle()
        assertEquals("", Main.SETTING_PACKAGE)
        // With the server stopped the fetch fails and awaitLoad times out. The grid stays empty
        // and the target stays unset; the server is restarted for the tests that follow.
        server.stop(0)
        launch()
        server = CatalogueServer.start(Path.of("stubs/catalogue"))
        assertEquals("" to 0, Main.SETTING_PACKAGE to grid.adapter!!.itemCount)
    }
}
