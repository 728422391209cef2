/*
 * Runs the main activity under Robolectric through launch, theme choice, drawer navigation, back
 * handling and in-app purchase handling. It checks the results through the "AppPreferences" shared
 * preferences, the colors the theme resolves, the hosted fragment, the static stackFragments
 * record, and any snackbar or dialog shown. Helpers start the activity and select drawer items by
 * calling onNavigationItemSelected directly. They drain the main looper after each step so posted
 * work has run before the next assertion. Purchase tests call private handlers by reflection with
 * Purchase objects built from JSON, so no billing service is involved. Preferences that affect
 * launch are seeded with put before start.
 */
package com.ixtafen.quicksketchdrawplus

import about.AboutFragment
import about.FragmentSketchImage
import about.HelpFragment
import about.SavedImagesHistoryFragment
import about.SettingsFragment
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs() = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
    /**
     * A missing key reads as the string "NULL", which lets tests tell a preference that was never
     * written from one that was.
     */
    private fun pref(key: String) = prefs().getString(key, "NULL")
    private fun put(vararg kv: Pair<String, String>) {
        // commit writes synchronously, so the values are in place before the activity reads them.
        val e = prefs().edit(); kv.forEach { e.putString(it.first, it.second) }; e.commit()
    }
    /**
     * Runs the tasks now due on the main looper, so work the activity posted has happened before
     * an assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * setup takes the activity through create, start, post-create, resume and visible, and the
     * looper is drained afterwards.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    private fun menu(a: MainActivity) = a.findViewById<NavigationView>(R.id.nav_view)!!.menu
    /**
     * Calls the listener with the menu's own item instead of tapping the drawer, so the drawer
     * does not need to be open.
     */
    private fun nav(a: MainActivity, id: Int) { a.onNavigationItemSelected(menu(a).findItem(id)); idle() }
    private fun screen(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.mainActivityFragment)
    private fun back(a: MainActivity) { a.onBackPressed(); idle() }
    /**
     * Pairs the record's status with its stored name; after a drawer screen the tests expect 0 and
     * a replace name, and on the sketch screen a status of -1.
     */
    private fun stack() = MainActivity.stackFragments.getStatus() to MainActivity.stackFragments.getFragment()

    /**
     * Drains the looper first so a snackbar that was just requested is attached, then walks the
     * whole window tree for snackbar text views.
     */
    private fun snackTexts(a: MainActivity): List<String> {
        idle()
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == R.id.snackbar_text && v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    /**
     * resolveRefs is true, so tv.data holds the final color value and not a reference to it.
     */
    private fun primaryColor(a: MainActivity): Int {
        val tv = TypedValue()
        assertTrue(a.theme.resolveAttribute(R.attr.colorPrimary, tv, true))
        return tv.data
    }

    private fun call(a: MainActivity, name: String, vararg args: Any?) {
        // Takes the first declared method with that name whatever its parameters, so the name must
        // not be overloaded or the wrong method may be picked.
        val m = MainActivity::class.java.declaredMethods.first { it.name == name }
        m.isAccessible = true
        // Any exception thrown by the invoked method reaches the test wrapped in
        // InvocationTargetException.
        m.invoke(a, *args)
        idle()
    }
    /**
     * The JSON fixes the token and marks the purchase unacknowledged, every purchase uses the same
     * signature string, and state is written directly as purchaseState.
     */
    private fun purchase(sku: String, state: Int) = Purchase(
        """{"productId":"$sku","purchaseState":$state,"purchaseToken":"tok","acknowledged":false}""", "c2lnbmF0dXJl")
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    @Suppress("DEPRECATION")
    private fun fromPlay() = app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")

    /**
     * The SKU the activity treats as Pro; playInstallPurchaseStates shows that handlePurchase
     * ignores any other id.
     */
    private val pro = "pro_version_quicksketchplus"

    // The first start stores and applies COSMIC_INDIGO and billing leaves it unpaid.
    @Test
    fun firstStartAppliesIndigoAndStaysUnpaid() {
        val a = start().get()
        assertEquals("COSMIC_INDIGO", pref("Current_Theme"))
        assertEquals(a.getColor(R.color.indigo), primaryColor(a))
        // No installer is set here, so the Play-install flag is stored as FALSE.
        assertEquals("FALSE", pref("APP_INSTALLED_FROM_GOOGLE_PLAY"))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals("Upgrade to Pro", menu(a).findItem(R.id.upgrade_to_pro_nav).title?.toString())
    }

    @Test
    fun storedThemeIsApplied() {
        // Seeded before start so the stored theme is read when the activity is created.
        put("Current_Theme" to "FIRE_RED")
        val a = start().get()
        assertEquals(a.getColor(R.color.red), primaryColor(a))
    }

    // Start: matching the system theme at night on sdk 35 (RELEASE "15") picks the dynamic DayNight theme.
    @Test
    fun matchSystemThemeAtNightStoresDynamicTheme() {
        // Qualifiers are set before start so the activity launches in night mode.
        RuntimeEnvironment.setQualifiers("+night")
        put("MATCH_SYSTEM_THEME" to "True", "Current_Theme" to "FIRE_RED")
        val a = start().get()
        // The dynamic branch depends on this release string, so the test asserts it as a
        // precondition.
        assertEquals("15", Build.VERSION.RELEASE)
        assertEquals("MATERIAL_DYNAMIC_THEME", pref("Current_Theme"))
        val tv = TypedValue()
        assertTrue(a.theme.resolveAttribute(R.attr.isLightTheme, tv, true))
        // isLightTheme resolves to 0, so the dynamic theme that was applied is the dark variant.
        assertEquals(0, tv.data)
    }

    // Start on Android 11: night theme while the system is dark, the last light theme while it is light.
    @Test
    fun matchSystemThemeBeforeDynamicColorsFollowsSystemNightMode() {
        // Keeps the real values so the finally block can restore them even if an assertion fails.
        val (sdk, release) = Build.VERSION.SDK_INT to Build.VERSION.RELEASE
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "RELEASE", "11")
        try {
            // NIGHT_MODE is stored with FIRE_RED as the previous theme, so a light-mode launch
            // must bring back the previous theme.
            put("MATCH_SYSTEM_THEME" to "True", "Current_Theme" to "NIGHT_MODE", "Previous_Theme" to "FIRE_RED")
            val light = start().get()
            assertEquals("FIRE_RED", pref("Current_Theme"))
            assertEquals(light.getColor(R.color.red), primaryColor(light))
            // Switching to night and starting a second activity makes launch choose NIGHT_MODE
            // again.
            RuntimeEnvironment.setQualifiers("+night")
            start()
            assertEquals("NIGHT_MODE", pref("Current_Theme"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "RELEASE", release)
        }
    }

    @Test
    fun drawerScreensReplaceTheScreenAndAreRecorded() {
        val a = start().get()
        // Each drawer item replaces the single hosted fragment and records status 0 with its
        // replace name.
        val cases = listOf(
            Triple(R.id.fr_benchmark_saved_images_info, SavedImagesHistoryFragment::class.java, "Fragment_Replace_BenchmarkHistoryView"),
            Triple(R.id.fr_settings, SettingsFragment::class.java, "Fragment_Replace_Settings"),
            Triple(R.id.About_Nav_fr8, AboutFragment::class.java, "Fragment_Replace_About"),
            Triple(R.id.help_nav_fr, HelpFragment::class.java, "Fragment_Replace_Help"))
        for ((id, cls, name) in cases) {
            nav(a, id)
            assertTrue(cls.isInstance(screen(a)))
            assertEquals(1, a.supportFragmentManager.fragments.size)
            assertEquals(0 to name, stack())
        }
        // The sketch item goes back to the sketch screen and sets the status back to -1.
        nav(a, R.id.fr_sketch_an_image_option)
        assertTrue(screen(a) is FragmentSketchImage)
        assertEquals(1, a.supportFragmentManager.fragments.size)
        assertEquals(-1, MainActivity.stackFragments.getStatus())
    }

    // Unpaid and not pending -> Pro dialog; Cancel and Upgrade both close it.
    @Test
    fun proItemWhenUnpaidShowsDialogThatCancelAndUpgradeClose() {
        val a = start().get()
        // Both buttons are tried in turn, and the dialog is opened again each time because the
        // previous click closed it.
        for (button in listOf(R.id.dialog_cancel_probenefits, R.id.dialog_upgradetopro_probenefits)) {
            nav(a, R.id.upgrade_to_pro_nav)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            // Clicking Upgrade also closes the dialog, and INAPP_PURCHASE is checked as still
            // unpaid after the loop.
            dialog.findViewById<View>(button)!!.performClick()
            idle()
            assertFalse(dialog.isShowing)
        }
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
    }

    @Test
    fun proItemWhenPendingOrPaidShowsSnackbarNotDialog() {
        val a = start().get()
        // The flag is changed after start, so the Pro item reads preferences when it is selected,
        // not at launch.
        put("PRODUCT_PURCHASED_AND_PENDING" to "True")
        nav(a, R.id.upgrade_to_pro_nav)
        // getLatestDialog stays null, so this test showed no dialog for either state.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(snackTexts(a).any { it.startsWith("Your purchase is pending.") })
        put("INAPP_PURCHASE" to "PURCHASED")
        nav(a, R.id.upgrade_to_pro_nav)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(snackTexts(a).any { it.startsWith("You're on Pro Version!") })
    }

    @Test
    fun rateShareOtherAppsAndClose() {
        val a = start().get()
        nav(a, R.id.rateus_nav)
        // nextStartedActivity takes the started intents in order, so each check reads the intent
        // from the item just selected.
        val rate = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=${a.packageName}", rate.dataString)
        assertEquals("True", pref("RATE_DIALOG_RATED"))
        nav(a, R.id.share_nav)
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("market://details?id=${a.packageName}"))
        nav(a, R.id.other_Apps_Nav)
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        assertFalse(a.isFinishing)
        // Close finishes the activity, while the earlier items left it running.
        nav(a, R.id.close_nav)
        assertTrue(a.isFinishing)
    }

    // No market app -> the rated flag is still written and a snackbar says so.
    @Test
    fun rateWithoutMarketAppShowsSnackbar() {
        val a = start().get()
        // With checkActivities on, starting an intent that nothing can handle throws, and the
        // activity turns that into the snackbar.
        shadowOf(app).checkActivities(true)
        nav(a, R.id.rateus_nav)
        assertTrue(snackTexts(a).contains("Unable to find Market App"))
        assertEquals("True", pref("RATE_DIALOG_RATED"))
        assertFalse(a.isFinishing)
    }

    // Back closes an open drawer first, then leaves a recorded screen for the sketch screen.
    @Test
    fun backClosesDrawerThenReturnsFromSettingsToSketch() {
        val a = start().get()
        nav(a, R.id.fr_settings)
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        // Opened without animation so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        back(a)
        // The drawer closes with an animation that Robolectric only advances through computeScroll.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); drawer.computeScroll() }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(screen(a) is SettingsFragment)
        // The first back only closed the drawer, so the Settings record is still in place.
        assertEquals(0, MainActivity.stackFragments.getStatus())
        back(a)
        assertTrue(screen(a) is FragmentSketchImage)
        assertEquals(-1, MainActivity.stackFragments.getStatus())
        // Leaving a recorded screen shows no exit prompt.
        assertTrue(snackTexts(a).isEmpty())
        assertFalse(a.isFinishing)
    }

    // Nothing recorded -> the first back only prompts; the prompt lapses after 1.5 s; a quick second back exits.
    @Test
    fun backTwiceExitsAndThePromptLapses() {
        val a = start().get()
        back(a)
        assertTrue(snackTexts(a).contains("Please press BACK again to exit"))
        assertFalse(a.isFinishing)
        // Waiting 1.6 s, past the 1.5 s window, lets the prompt lapse, so the next back prompts
        // again instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        back(a)
        assertFalse(a.isFinishing)
        // This back follows the last one at once, inside the window, so the activity finishes.
        back(a)
        assertTrue(a.isFinishing)
    }

    // Started after a theme change -> Settings; back goes to the sketch screen once, then the exit path.
    @Test
    fun afterThemeChangeBackGoesToSketchOnceThenPrompts() {
        // Seeded before launch; the activity opens on Settings and resets the flag to No, so it
        // takes effect only once.
        put("THEME_CHANGED_ACTION" to "Yes")
        val a = start().get()
        assertTrue(screen(a) is SettingsFragment)
        assertEquals("No", pref("THEME_CHANGED_ACTION"))
        back(a)
        assertTrue(screen(a) is FragmentSketchImage)
        assertTrue(snackTexts(a).isEmpty())
        back(a)
        assertTrue(snackTexts(a).contains("Please press BACK again to exit"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun recreateBringsBackTheRecordedScreen() {
        // The controller is kept so recreate can rebuild the activity and get returns the new
        // instance.
        val c = start()
        nav(c.get(), R.id.About_Nav_fr8)
        // After recreate About is back, with only one fragment hosted, so restoring the screen
        // does not add a duplicate.
        c.recreate(); idle()
        assertTrue(screen(c.get()) is AboutFragment)
        assertEquals(1, c.get().supportFragmentManager.fragments.size)
        assertEquals(0 to "Fragment_Replace_About", stack())
    }

    @Test
    fun themeChangeRecreateLandsOnSettings() {
        val c = start()
        nav(c.get(), R.id.fr_settings)
        // Marking a theme change before recreate makes the new instance open Settings with status
        // -1, clear the flag and apply FIRE_RED.
        put("THEME_CHANGED_ACTION" to "Yes", "Current_Theme" to "FIRE_RED")
        c.recreate(); idle()
        val a = c.get()
        assertTrue(screen(a) is SettingsFragment)
        assertEquals(1, a.supportFragmentManager.fragments.size)
        assertEquals(-1, MainActivity.stackFragments.getStatus())
        assertEquals("No", pref("THEME_CHANGED_ACTION"))
        assertEquals(a.getColor(R.color.red), primaryColor(a))
    }

    // Without a verified signature or a Play install nothing stays paid.
    @Test
    fun badSignatureOwnedItemOrNonPlayInstallLeaveUnpaid() {
        val a = start().get()
        // Each case first marks the app as paid, so a NOT_PURCHASED afterwards shows that the
        // handler cleared it.
        put("INAPP_PURCHASE" to "PURCHASED")
        // An OK result with the Pro SKU and state 0 still ends unpaid on this install.
        call(a, "handlePurchasesUpdated", result(BillingResponseCode.OK), mutableListOf(purchase(pro, 0)))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        put("INAPP_PURCHASE" to "PURCHASED")
        call(a, "handlePurchasesUpdated", result(BillingResponseCode.ITEM_ALREADY_OWNED), mutableListOf(purchase(pro, 0)))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        put("INAPP_PURCHASE" to "PURCHASED")
        call(a, "handlePurchase", purchase(pro, 0))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
    }

    // On a Play install: other SKU ignored; pending sets only the flag; purchased unlocks Pro and clears pending.
    @Test
    fun playInstallPurchaseStates() {
        // Set before start because the activity reads the installer at launch.
        fromPlay()
        val a = start().get()
        assertEquals("True", pref("APP_INSTALLED_FROM_GOOGLE_PLAY"))
        call(a, "handlePurchase", purchase("other_sku", 0))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals("NULL", pref("PRODUCT_PURCHASED_AND_PENDING"))
        // The assertions show state 4 treated as pending: only the pending flag is set and the
        // pending snackbar appears.
        call(a, "handlePurchase", purchase(pro, 4))
        assertEquals("True", pref("PRODUCT_PURCHASED_AND_PENDING"))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertTrue(snackTexts(a).any { it.startsWith("Your purchase is pending.") })
        // State 0 unlocks Pro, sets the pending flag to FALSE and renames the menu item.
        call(a, "handlePurchase", purchase(pro, 0))
        assertEquals("PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals("FALSE", pref("PRODUCT_PURCHASED_AND_PENDING"))
        assertEquals("Pro Version", menu(a).findItem(R.id.upgrade_to_pro_nav).title?.toString())
        assertTrue(snackTexts(a).any { it.startsWith("You have unlocked the pro version.") })
        // State 1 takes Pro away again.
        call(a, "handlePurchase", purchase(pro, 1))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
    }

    // acknowledgePurchases asks Play while unacknowledged (no Play here: no change), else applies the purchase;
    // an owned item on a Play install with a bad signature is still not paid.
    @Test
    fun acknowledgeAndOwnedItemOnPlayInstall() {
        fromPlay()
        val a = start().get()
        // After this call the acknowledged flag reads FALSE and the purchase is not applied.
        call(a, "acknowledgePurchases", listOf(purchase(pro, 0)))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertEquals("FALSE", pref("IS_PURCHASE_ACKNOWLEDGED"))
        // With the flag set to True, the same call applies the purchase directly.
        put("IS_PURCHASE_ACKNOWLEDGED" to "True")
        call(a, "acknowledgePurchases", listOf(purchase(pro, 0)))
        assertEquals("PURCHASED", pref("INAPP_PURCHASE"))
        // ITEM_ALREADY_OWNED shows the already-purchased snackbar, but INAPP_PURCHASE still ends
        // as NOT_PURCHASED.
        call(a, "handlePurchasesUpdated", result(BillingResponseCode.ITEM_ALREADY_OWNED), mutableListOf(purchase(pro, 0)))
        assertTrue(snackTexts(a).contains("You have already purchased the item"))
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
    }
}
