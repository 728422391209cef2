/*
 * Drives the main activity through its navigation drawer under Robolectric and checks each screen
 * through its views, dialogs, stored preferences, history database and started intents. The
 * screens covered are saved images (list, delete, open, clear), Settings (back, theme, purchase,
 * match-system switch), About and Help. Every action is followed by idling the main looper, and
 * work the screens push off the main thread is awaited by polling through waitFor. saveRows seeds
 * history rows and their picture files before the activity starts, so the list loads them the
 * first time it opens. Preferences are read through the application context, so values written by
 * one activity are still seen by the next start.
 */
package about

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ixtafen.quicksketchdrawplus.MainActivity
import com.ixtafen.quicksketchdrawplus.R
import device.AppPreferences
import history.HistoryDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlinx.coroutines.job

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The application context is the one AppPreferences is read through, so pref sees what the
     * screens wrote.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call builds a new activity and runs it to resumed; the extra idle drains work the start
     * posted, such as the first fragment transaction.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun open(activity: MainActivity, item: Int) {
        // The drawer's selection handler is called directly with the menu item, rather than by
        // tapping the drawer.
        activity.onNavigationItemSelected(activity.requireViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        idle()
    }

    /**
     * Returns whatever fragment currently sits in the main container, or null if none is there.
     */
    private fun screen(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.mainActivityFragment)

    private fun pref(key: String) = AppPreferences.getString(app, key)

    private fun click(activity: Activity, id: Int) {
        activity.requireViewById<View>(id).performClick()
        idle()
    }

    /** Polls (bounded, ~5 s) while the fragment's Dispatchers.Default work comes back to the main thread. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // The deadline is 5000 ms from the first call.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // The looper is idled before each check, so main-thread callbacks from finished
            // background work run before the condition is read.
            idle()
            if (cond()) return
            // fail throws, which ends the loop once the deadline has passed.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Walks the view tree depth-first and collects the text of every TextView whose id equals the
     * given id; passing View.NO_ID collects every TextView without an id.
     */
    private fun texts(v: View, id: Int, out: MutableList<String> = ArrayList()): List<String> {
        if (v.id == id && v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), id, out)
        return out
    }

    /**
     * The search starts at the window's decor view, so a snackbar anywhere in the window is found.
     */
    private fun snackbarShown(activity: Activity, text: String) =
        texts(activity.window.decorView, R.id.snackbar_text).contains(text)

    private fun items(rv: RecyclerView): List<View> {
        // The list is measured and laid out at 1080 by 4000 px, because a RecyclerView only
        // creates row views during layout; 4000 px is tall enough for every row these tests seed.
        val w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        rv.measure(w, View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * first throws when no laid-out row shows that name, which fails the test.
     */
    private fun item(rv: RecyclerView, name: String): View =
        items(rv).first { it.requireViewById<TextView>(R.id.ImageNameTVL).text.toString() == name }

    /** Two history rows whose pictures are real PNG files under filesDir/images. */
    private fun saveRows(vararg names: String): Map<String, File> {
        // mkdirs creates the images folder in the fresh per-test files dir before any file is
        // written.
        val dir = File(app.filesDir, "images").apply { mkdirs() }
        val db = HistoryDatabase(app)
        val files = names.associateWith { name ->
            File(dir, name).also { f ->
                f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                db.saveImage(name, Uri.fromFile(f).toString(), "time of $name", 1000L)
            }
        }
        // The connection is closed before the activity opens its own.
        db.close()
        return files
    }

    private fun openSavedImages(activity: MainActivity): RecyclerView {
        open(activity, R.id.fr_benchmark_saved_images_info)
        assertTrue(screen(activity) is SavedImagesHistoryFragment)
        val rv = activity.requireViewById<RecyclerView>(R.id.recyclerView)
        // Loading is over when either an adapter is attached or the empty text is shown, whichever
        // end state the data leads to.
        waitFor("the list to load") {
            rv.adapter != null || activity.requireViewById<View>(R.id.emptyText).visibility == View.VISIBLE
        }
        return rv
    }

    /**
     * Reads only the names, in stored order, then closes the connection.
     */
    private fun dbNames() = HistoryDatabase(app).let { db -> db.history.map { it.name }.also { db.close() } }

    @Test
    fun savedImagesListsRowsWithNameTimeAndPicture() {
        saveRows("a.png", "b.png")
        val activity = start().get()
        val rv = openSavedImages(activity)
        // With rows present, the progress layout and empty text are hidden and the clear button is
        // shown.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.progressLayout).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.clearHistoryButton).visibility)
        val shown = items(rv)
        assertEquals(listOf("a.png", "b.png"), shown.map { it.requireViewById<TextView>(R.id.ImageNameTVL).text.toString() })
        assertEquals(listOf("time of a.png", "time of b.png"), shown.map { it.requireViewById<TextView>(R.id.imageTimeTVL).text.toString() })
        // Pictures load after the rows appear, so the test polls until every row's ImageView has a
        // drawable.
        waitFor("the pictures") { items(rv).all { it.requireViewById<ImageView>(R.id.imgViewImgIV).drawable != null } }
    }

    @Test
    fun emptySketchbookShowsEmptyTextAndClearOpensNoDialog() {
        val activity = start().get()
        val rv = openSavedImages(activity)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.GONE, rv.visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.progressLayout).visibility)
        // With no rows, tapping clear opens no confirmation dialog at all.
        click(activity, R.id.clearHistoryButton)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun deleteOneRemovesRowFileAndItemAndOpenSendsViewIntent() {
        val files = saveRows("a.png", "b.png")
        val activity = start().get()
        val rv = openSavedImages(activity)

        // A double tap: the second request finds the name gone and removes no other item.
        item(rv, "a.png").requireViewById<Button>(R.id.delete_ImageDetailViewHolder).apply { performClick(); performClick() }
        val fragment = screen(activity) as SavedImagesHistoryFragment
        // The deletion is finished once the fragment's coroutine job has no child jobs left,
        // covering both requests from the double tap.
        waitFor("the deletion") { fragment.coroutineContext.job.children.none() }
        // One item is left, which shows that the second tap did not remove b.png.
        assertEquals(1, rv.adapter!!.itemCount)
        waitFor("the snackbar") { snackbarShown(activity, "Deleted image from sketchbook") }
        assertEquals(listOf("b.png"), dbNames())
        // The deletion removes the picture file as well as the database row; the other file stays.
        assertFalse(files.getValue("a.png").exists())
        assertTrue(files.getValue("b.png").exists())
        assertEquals(listOf("b.png"), items(rv).map { it.requireViewById<TextView>(R.id.ImageNameTVL).text.toString() })

        item(rv, "b.png").requireViewById<Button>(R.id.open_ImageDetailViewHolder).performClick()
        val sent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(Uri.fromFile(files.getValue("b.png")), sent.data)
        assertEquals("image/*", sent.type)
    }

    @Test
    fun clearAllAfterConfirmingAndCancelKeepsRows() {
        val files = saveRows("a.png", "b.png")
        val activity = start().get()
        val rv = openSavedImages(activity)

        click(activity, R.id.clearHistoryButton)
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        // Cancel closes the dialog and leaves both the list and the database untouched.
        first.requireViewById<View>(R.id.cancel_dialog_clearBenchmarkBHistorydataBtn).performClick()
        idle()
        assertFalse(first.isShowing)
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals(2, dbNames().size)

        click(activity, R.id.clearHistoryButton)
        val second = ShadowDialog.getLatestDialog()
        // Each tap on clear builds a new dialog rather than reshowing the first one.
        assertNotSame(first, second)
        second.requireViewById<View>(R.id.clear_dataBenchmarkBHistoryBtn).performClick()
        // The clear runs off the main thread, so the test waits for its snackbar before checking
        // the results.
        waitFor("the clear") { snackbarShown(activity, "Cleared entire sketchbook") }
        assertFalse(second.isShowing)
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(0, items(rv).size)
        assertTrue(dbNames().isEmpty())
        // Clearing deletes every picture file along with the rows; the empty text then shows and
        // the clear button hides.
        assertTrue(files.values.none { it.exists() })
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.clearHistoryButton).visibility)
    }

    @Test
    fun settingsBackGoesToSketchScreenAndClearsThemeRecreateFlag() {
        val activity = start().get()
        open(activity, R.id.fr_settings)
        // stackFragments.status reads 0 while Settings is open and -1 once back on the sketch
        // screen.
        assertEquals(0, MainActivity.stackFragments.status)
        click(activity, R.id.settings_Back_Button)
        assertTrue(screen(activity) is FragmentSketchImage)
        assertEquals(-1, MainActivity.stackFragments.status)

        // A start right after a theme change lands on Settings with the recreate flag set.
        AppPreferences.putString(app, "THEME_CHANGED_ACTION", "Yes")
        val recreated = start().get()
        assertTrue(screen(recreated) is SettingsFragment)
        // The start itself sets ACTIVITY_RECREATED_THEME_CHANGED to "Yes", and status already
        // reads -1.
        assertEquals("Yes", pref("ACTIVITY_RECREATED_THEME_CHANGED"))
        assertEquals(-1, MainActivity.stackFragments.status)
        click(recreated, R.id.settings_Back_Button)
        assertTrue(screen(recreated) is FragmentSketchImage)
        // Leaving Settings resets the stored flag to "No".
        assertEquals("No", pref("ACTIVITY_RECREATED_THEME_CHANGED"))
        // The activity's own flag was cleared too: the next back goes to the exit prompt.
        recreated.onBackPressed()
        idle()
        // The first back press on the sketch screen shows the exit prompt snackbar instead of
        // leaving.
        assertTrue(snackbarShown(recreated, "Please press BACK again to exit"))
    }

    /**
     * Opens the theme dialog, checks one radio button, confirms with OK and expects the dialog to
     * close.
     */
    private fun pickTheme(activity: MainActivity, radio: Int) {
        click(activity, R.id.theme_Settings_TextView)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.requireViewById<RadioButton>(radio).isChecked = true
        dialog.requireViewById<View>(R.id.dialog_ok_themes).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun themePickStoresThemeAndRecreatesOnSettings() {
        val controller = start()
        val activity = controller.get()
        open(activity, R.id.fr_settings)
        click(activity, R.id.theme_Settings_TextView)
        val dialog = ShadowDialog.getLatestDialog()
        // Without a purchase, the two night colour themes are disabled and the remove-ads row
        // inside the dialog is visible.
        assertFalse(dialog.requireViewById<RadioButton>(R.id.radiotheme_Night_Blue).isEnabled)
        assertFalse(dialog.requireViewById<RadioButton>(R.id.radiotheme_Night_Gray).isEnabled)
        assertEquals(View.VISIBLE, dialog.requireViewById<View>(R.id.dialog_remove_ads_theme_Dialog).visibility)
        dialog.requireViewById<View>(R.id.dialog_cancel_themes).performClick()
        idle()
        assertFalse(dialog.isShowing)

        // The switch preference is set to "True" first, to show that picking a theme turns it back
        // to "FALSE".
        AppPreferences.putString(app, "MATCH_SYSTEM_THEME", "True")
        pickTheme(activity, R.id.radiotheme_Red)
        assertEquals("FIRE_RED", pref("Current_Theme"))
        assertEquals("FIRE_RED", pref("Previous_Theme"))
        assertEquals("FALSE", pref("MATCH_SYSTEM_THEME"))
        // After a theme pick, controller.get() returns a new activity that opens on Settings.
        val red = controller.get()
        assertNotSame(activity, red)
        assertTrue(screen(red) is SettingsFragment)
        // THEME_CHANGED_ACTION is reset to "No" by the recreated start, which sets
        // ACTIVITY_RECREATED_THEME_CHANGED to "Yes".
        assertEquals("No", pref("THEME_CHANGED_ACTION"))
        assertEquals("Yes", pref("ACTIVITY_RECREATED_THEME_CHANGED"))

        // A night theme changes Current_Theme only.
        pickTheme(red, R.id.radiotheme_Night)
        assertEquals("NIGHT_MODE", pref("Current_Theme"))
        // Previous_Theme keeps "FIRE_RED" after the night pick.
        assertEquals("FIRE_RED", pref("Previous_Theme"))
        // The night pick also recreates the activity and lands on Settings again.
        assertNotSame(red, controller.get())
        assertTrue(screen(controller.get()) is SettingsFragment)
    }

    @Test
    fun proThemesEnabledForPaidPlayInstall() {
        // Sets the installer package name that the app reads at start; with INAPP_PURCHASE set to
        // "PURCHASED", the start records APP_INSTALLED_FROM_GOOGLE_PLAY as "True".
        @Suppress("DEPRECATION") app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        AppPreferences.putString(app, "INAPP_PURCHASE", "PURCHASED")
        val activity = start().get()
        assertEquals("True", pref("APP_INSTALLED_FROM_GOOGLE_PLAY"))
        open(activity, R.id.fr_settings)
        // On that install, the remove-ads row in Settings is hidden, and both night colour themes
        // are enabled in the dialog.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.remove_Ads_Settings).visibility)
        click(activity, R.id.theme_Settings_TextView)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.requireViewById<RadioButton>(R.id.radiotheme_Night_Blue).isEnabled)
        assertTrue(dialog.requireViewById<RadioButton>(R.id.radiotheme_Night_Gray).isEnabled)
        assertEquals(View.GONE, dialog.requireViewById<View>(R.id.dialog_remove_ads_theme_Dialog).visibility)
    }

    @Test
    fun matchSystemThemeSwitchWritesOnlyOnUserTap() {
        val activity = start().get()
        open(activity, R.id.fr_settings)
        val switch = activity.requireViewById<SwitchMaterial>(R.id.switch_match_system_theme)
        assertFalse(switch.isChecked)
        // isPressed marks the change as coming from a user tap; each tap flips the switch and
        // writes "True" or "FALSE".
        switch.isPressed = true
        switch.performClick()
        assertEquals("True", pref("MATCH_SYSTEM_THEME"))
        switch.performClick()
        assertEquals("FALSE", pref("MATCH_SYSTEM_THEME"))
        switch.isPressed = false
        // A change made in code while not pressed leaves the stored value at "FALSE".
        switch.isChecked = true
        assertEquals("FALSE", pref("MATCH_SYSTEM_THEME"))
    }

    @Test
    fun restorePurchasesAndRemoveAdsWithoutPlay() {
        val activity = start().get()
        open(activity, R.id.fr_settings)
        click(activity, R.id.settings_Restore_IAP)
        // The test host reports no network, so restore only shows the connectivity snackbar.
        assertTrue(snackbarShown(activity, "No network connectivity! Connect to internet and try again!"))

        click(activity, R.id.remove_Ads_Settings)
        val pro = ShadowDialog.getLatestDialog()
        assertTrue(pro.isShowing)
        // The pro-benefits button closes the dialog, leaves the purchase state at "NOT_PURCHASED"
        // and starts no activity.
        pro.requireViewById<View>(R.id.dialog_upgradetopro_probenefits).performClick()
        idle()
        assertFalse(pro.isShowing)
        assertEquals("NOT_PURCHASED", pref("INAPP_PURCHASE"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // While a purchase is pending, remove-ads shows a snackbar and opens no new dialog, so the
        // latest dialog is still the earlier one.
        AppPreferences.putString(app, "PRODUCT_PURCHASED_AND_PENDING", "True")
        click(activity, R.id.remove_Ads_Settings)
        assertTrue(snackbarShown(activity, "Your purchase is pending. You'll be notified once when the purchase is complete."))
        assertSame(pro, ShadowDialog.getLatestDialog())
    }

    @Test
    fun openProAndThemeDialogsSurviveRecreation() {
        val controller = start()
        open(controller.get(), R.id.fr_settings)
        // Each pair holds the button that opens a dialog and a view that only that dialog
        // contains.
        for ((button, marker) in listOf(
            R.id.remove_Ads_Settings to R.id.dialog_upgradetopro_probenefits,
            R.id.theme_Settings_TextView to R.id.dialog_ok_themes
        )) {
            click(controller.get(), button)
            val before = ShadowDialog.getLatestDialog()
            // After recreation, a new dialog instance must be showing with the same content, on
            // the Settings screen.
            controller.recreate()
            idle()
            val after = ShadowDialog.getLatestDialog()
            assertNotSame(before, after)
            assertTrue(after.isShowing)
            assertNotNull(after.requireViewById<View>(marker))
            assertTrue(screen(controller.get()) is SettingsFragment)
            // The dialog is dismissed, so the next round's latest dialog comes from its own
            // button.
            after.dismiss()
            idle()
        }
    }

    @Test
    fun aboutScreenTextLogoBackIntentsAndToast() {
        val activity = start().get()
        open(activity, R.id.About_Nav_fr8)
        assertTrue(screen(activity) is AboutFragment)
        val ender = activity.requireViewById<TextView>(R.id.about_Ender)
        assertEquals("Made with \u2665 for Android.", ender.text.toString())
        assertNotNull(activity.requireViewById<ImageView>(R.id.splash_logo_About_Fragment))

        // Clicks a view, takes the next started intent and checks that its action is ACTION_VIEW.
        fun sent(id: Int): Intent {
            click(activity, id)
            return shadowOf(activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
        }
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", sent(R.id.other_Apps).dataString)
        assertEquals("https://app-site.example/home", sent(R.id.about_privacy_Policy).dataString)
        // The rate link uses the market scheme with the app's own package name; tapping it also
        // stores RATE_DIALOG_RATED as "True".
        assertEquals("market://details?id=${activity.packageName}", sent(R.id.rate_App_About).dataString)
        assertEquals("True", pref("RATE_DIALOG_RATED"))

        // A long press on the closing line shows the toast.
        ender.performLongClick()
        assertEquals("Congratulations! You have found an Easter Egg.", ShadowToast.getTextOfLatestToast())

        click(activity, R.id.about_back_Button)
        assertTrue(screen(activity) is FragmentSketchImage)
        assertEquals(-1, MainActivity.stackFragments.status)
    }

    @Test
    fun helpScreenShowsHelpText() {
        val activity = start().get()
        open(activity, R.id.help_nav_fr)
        val help = screen(activity)
        assertTrue(help is HelpFragment)
        // Passing View.NO_ID collects the text of every TextView without an id; the help string
        // must be among them.
        assertTrue(texts(help!!.requireView(), View.NO_ID).contains(activity.getString(R.string.help)))
    }
}
