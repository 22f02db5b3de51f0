/*
 * Drives the theme screen for a host activity. It shows an optional ad splash, builds a
 * three-column list and a pager, wires the rate, share and menu buttons, and starts loading into
 * the list adapter. The host must call create, back and destroy in lifecycle order, and the views
 * are looked up lazily, so they are valid only after create sets the layout. Four
 * SharedPreferences values decide when a rating prompt appears: the last apply time, rating time,
 * prompt count and prompt time. onApplyTap, askRating and markRatingPref write them. onApplyTap
 * hands off to a settings package named in the companion, or shows a dialog explaining why it
 * cannot.
 */
package com.daldeto.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daldeto.theme.pager.PagerView
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import kotlin.random.Random

class Main(val activity: Activity) {

    /**
     * Opened on first use; it holds the four keys defined in the companion object.
     */
    private val pref: SharedPreferences by lazy {
        activity.getSharedPreferences("Pref_file_local", Context.MODE_PRIVATE)
    }
    /**
     * Every ad call is made only on API 21 and above.
     */
    private val shouldLoadAd: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    /**
     * Set from readLocalSettings during create and cleared by markRatingPref, so the automatic
     * rating prompt opens at most once per Main instance.
     */
    private var canShowPopup = false
    /**
     * True from the end of create until destroy.
     */
    var isAppRunning = false
    init {
        if (shouldLoadAd)
            StartAppSDK.initParams(activity, BuildConfig.StartApp_App_Id)
    }

    private val cellAdapter: CellAdapter by lazy {
        CellAdapter(this)
    }

    /**
     * Both lookups run once and are cached, so they must first be read after setContentView in
     * create.
     */
    val nextScreen: View by lazy {
        activity.findViewById<View>(R.id.next_screen)
    }
    val pagerView: PagerView by lazy {
        activity.findViewById<PagerView>(R.id.pager_view)
    }

    fun create(bundle: Bundle?) {
        if (shouldLoadAd) {
            StartAppAd.showSplash(
                activity,
                bundle,
                SplashConfig()
                    .setTheme(SplashConfig.Theme.SKY)
                    .setOrientation(SplashConfig.Orientation.PORTRAIT)
            )
        }
        // statusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = activity.resources.getColor(R.color.colorPrimaryDark)
        }
        activity.setContentView(R.layout.main_layout)
        // The flag is read from the stored values before loading starts, so a later loaded() call
        // sees a decided value.
        canShowPopup = readLocalSettings()
        val view = activity.findViewById<RecyclerView>(R.id.cell_list)
        // Three columns with every cell spanning one, so position 4 lands in row 2, column 2.
        val layoutManager = GridLayoutManager(activity, 3)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = 1
        }
        view.layoutManager = layoutManager
        view.adapter = cellAdapter
        // A pager callback closes the next screen if it is open and passes the pager's value to
        // the cell adapter.
        pagerView.adapter = HorizontalAdapter(
            R.layout.layout_horizontal_next,
            {
                if (nextScreen.visibility == View.VISIBLE) {
                    nextScreen.visibility = View.GONE
                }
                cellAdapter.updatePosition(it)
            }
        )
        activity.findViewById<View>(R.id.ib_rate).setOnClickListener {
            askRating()
        }
        // The shared text embeds the store link built from this app's own package name.
        activity.findViewById<View>(R.id.ib_share).setOnClickListener {
            try {
                val shareText = activity.getString(
                    R.string.share_app_temp,
                    "https://play.google.com/store/apps/details?id=${activity.packageName}"
                )
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                activity.startActivity(Intent.createChooser(sharingIntent, "Share..."))
            } catch (err: Exception) {
            }
        }
        activity.findViewById<ImageButton>(R.id.ib_menu).setOnClickListener {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://privacy.example/privacy_policy.html"))
                )
            } catch (e: Exception) {
            }
        }
        // Marked as running before loading begins.
        isAppRunning = true
        HttpUtils.load(activity, cellAdapter)
    }

    /**
     * The market URI is tried first; if no app handles it, startActivity throws and the web store
     * URL is opened instead.
     */
    fun onThemeTap(dataCell: DataCell) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=${dataCell.packageName}")
                )
            )
        } catch (e: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${dataCell.packageName}")
                )
            )
        }
    }

    /**
     * Returns true when the press was consumed by hiding the next screen; Launcher then skips the
     * default back handling.
     */
    fun back(): Boolean {
        if (nextScreen.visibility == View.VISIBLE) {
            nextScreen.visibility = View.GONE
            // Roughly one in five back presses shows an ad
            if (Random.nextInt(5) == 2 && shouldLoadAd) {
                StartAppAd.onBackPressed(activity)
            }
            return true
        }
        return false
    }

    fun destroy() {
        isAppRunning = false
    }

    fun onApplyTap() {
        // SETTING_PACKAGE starts empty, so unless it is assigned, the method goes straight to the
        // error dialogs below.
        val pack = SETTING_PACKAGE
        if (!pack.isNullOrEmpty()) {
            // If the settings package is missing, the user is offered a store page for it, and
            // nothing else happens.
            if (!isInstalled(activity, pack)) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_dialog_title_error2)
                    .setMessage(R.string.alert_dialog_message_error2)
                    .setPositiveButton(R.string.alert_dialog_yes_error2) { _, _ ->
                        install(pack)
                    }
                    .setNegativeButton(R.string.alert_dialog_no_error2, null)
                    .create().show()
                return
            }
            try {
                // SETTING_COMPONENT is used as the intent action; a null value throws here, and
                // the catch falls through to the error dialogs.
                val intent = Intent(SETTING_COMPONENT!!)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setPackage(pack)
                intent.putExtra("package", activity.packageName)
                activity.startActivity(intent)
                // Storing the apply time makes it newer than any rating time, and resetting the
                // count allows new prompts. Together these re-enable the automatic prompt in
                // readLocalSettings.
                pref.edit()
                    .putLong(KEY_APPLY_TIME, System.currentTimeMillis())
                    .putInt(KEY_RATE_COUNT, 0)
                    .apply()
                // All activities of this task close once the settings app has been launched.
                activity.finishAffinity()
                return
            } catch (e: Exception) {
            }
        }
        // Reached when no package is set or the launch failed. Online, only a message is shown;
        // offline, the positive button retries loading.
        if (isOnline(activity)) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.alert_dialog_title_error)
                .setMessage(R.string.alert_dialog_message2_error)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show()
        } else {
            AlertDialog.Builder(activity).setTitle(R.string.alert_dialog_title_error)
                .setMessage(R.string.alert_dialog_message1_error)
                .setPositiveButton(R.string.alert_dialog_yes_error) { _, _ ->
                    HttpUtils.load(activity, cellAdapter)
                }
                .setNegativeButton(R.string.alert_dialog_no_error, null)
                .create().show()
        }
    }

    /**
     * Opens the store page for the given package and copies this app's package name to the
     * clipboard; if the market URI fails, the web store URL is used instead.
     */
    private fun install(packageName: String) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=$packageName"))

            )
            val service = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            service?.setPrimaryClip(ClipData.newPlainText("package", activity.packageName))
        } catch (e: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * Returns true only when an apply happened after the last rating, at most three prompts have
     * been shown since then, and the last prompt was over an hour ago.
     */
    private fun readLocalSettings(): Boolean {
        val lastApplyTime = pref.getLong(KEY_APPLY_TIME, 0)
        val lastRatingTime = pref.getLong(KEY_RATE_TIME, 0)
        // For example, an apply time of 5000 with a rating time of 7000 blocks the prompt; a value
        // of 0 means the user never applied.
        if (lastApplyTime == 0L || lastApplyTime <= lastRatingTime) {
            return false
        }
        val rateCount = pref.getInt(KEY_RATE_COUNT, 0)
        // The count is reset at apply and raised on each prompt, so counts 0 through 3 pass. That
        // allows four prompts per apply before 4 stops them.
        if (rateCount > 3) {
            return false
        }
        val lastDialogShowTime = pref.getLong(KEY_RATE_SHOW_TIME, 0)
        // If it was never shown, the stored 0 makes the gap the whole current time, so this check
        // passes.
        if (System.currentTimeMillis() - lastDialogShowTime <= DateUtils.HOUR_IN_MILLIS) {
            return false
        }
        return true
    }

    /**
     * Opens the rating prompt only if readLocalSettings allowed it in create.
     */
    fun loaded() {
        if (canShowPopup) {
            markRatingPref()
        }
    }

    private fun markRatingPref() {
        // The flag is cleared, the show time stored and the count raised before the dialog opens,
        // so a second loaded() call cannot open it again.
        canShowPopup = false
        pref.edit()
            .putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis())
            .putInt(KEY_RATE_COUNT, pref.getInt(KEY_RATE_COUNT, 0) + 1)
            .apply()
        askRating()
    }

    /**
     * Accepting records the rating time, which blocks automatic prompts until the next apply
     * stores a newer apply time.
     */
    private fun askRating() {
        val appPackageName = activity.packageName
        AlertDialog.Builder(activity)
            .setTitle(R.string.alert_dialog_title_rate)
            .setMessage(R.string.alert_dialog_message_rate)
            .setPositiveButton(R.string.alert_dialog_yes_rate) { _, _ ->
                pref.edit().putLong(KEY_RATE_TIME, System.currentTimeMillis()).apply()
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: Exception) {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }
            .setNegativeButton(R.string.alert_dialog_no_rate, null)
            .create().show()
    }

    /**
     * The keys name the stored preference values. The two settings fields are mutable, shared by
     * every instance and empty by default.
     */
    companion object {
        const val KEY_RATE_COUNT = "Pref_key_rate_count"
        const val KEY_RATE_TIME = "Pref_key_rate_time"
        const val KEY_RATE_SHOW_TIME = "Pref_key_dialog_show_time"
        const val KEY_APPLY_TIME = "Pref_key_apply_time"
        var SETTING_PACKAGE: String? = ""
        var SETTING_COMPONENT: String? = ""
    }
}
