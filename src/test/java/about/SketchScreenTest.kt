/*
 * Exercises the sketch screen through its own buttons, dialogs and touch events, with native
 * graphics, so that drawn pixels can be read back from the draw view's bitmap. The tests cover
 * drawing with undo, redo and clear; the eraser; colour pickers; live opacity and width; the save
 * dialog's app-storage, share, document-picker and PDF paths with the free-save limit; and state
 * kept across recreation. Each action idles the main looper, and work the fragment starts on its
 * coroutine scope is awaited by awaitIo, which polls the fragment's job children. Colour checks
 * compare each channel within a tolerance, because blending and JPEG compression shift values
 * slightly.
 */
package about

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.navigation.NavigationView
import com.ixtafen.quicksketchdrawplus.MainActivity
import com.ixtafen.quicksketchdrawplus.R
import com.skydoves.colorpickerview.ColorPickerView
import device.AppPreferences
import drawing.DrawView
import history.HistoryDatabase
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SketchScreenTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * This is a getter, so after controller is reassigned on recreation it returns the new
     * activity.
     */
    private val activity get() = controller.get()
    private val blue = Color.rgb(0, 0, 255)
    private val red = Color.rgb(255, 0, 0)
    private val green = Color.rgb(0, 255, 0)

    @Before
    fun start() {
        // Robolectric gives each test a new files dir but keeps statics: drop FileProvider's cached roots.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
        synchronized(cache) { cache.clear() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    // ---- helpers: everything goes through the screen's own views and dialogs ----
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun frag() =
        activity.supportFragmentManager.findFragmentById(R.id.mainActivityFragment) as FragmentSketchImage
    private fun <T : View> v(id: Int): T = frag().requireView().findViewById(id)
    private fun draw(): DrawView = v(R.id.drawView)
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun dlg(): Dialog = ShadowDialog.getLatestDialog()
    private fun clickIn(id: Int) { dlg().findViewById<View>(id).performClick(); idle() }
    /**
     * Reads the pixel at view coordinates (x, y) from the draw view's bitmap.
     */
    private fun px(x: Int, y: Int) = draw().getBitmap().getPixel(x, y)
    private fun pref(key: String, value: String) = AppPreferences.putString(activity, key, value)

    /**
     * Sends DOWN at x0, a MOVE every 20 px, then UP at x1; with the defaults 20 and 200, the moves
     * land at 40, 60 … 200 (nine of them), so x = 100 is mid-stroke.
     */
    private fun stroke(y: Float, x0: Float = 20f, x1: Float = 200f) {
        val t = SystemClock.uptimeMillis()
        val d = draw()
        // Guards against an unlaid view, where touches outside its bounds would draw nothing.
        assertTrue("draw view is laid out", d.width > x1 && d.height > 160)
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0))
        var x = x0
        while (x < x1) { x += 20f; d.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0)) }
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0))
        idle()
    }

    /**
     * Each of red, green and blue may differ by at most tol, and alpha is ignored; a tol of 0
     * demands an exact match.
     */
    private fun assertColor(expected: Int, actual: Int, tol: Int = 3) {
        val ok = abs(Color.red(expected) - Color.red(actual)) <= tol &&
            abs(Color.green(expected) - Color.green(actual)) <= tol &&
            abs(Color.blue(expected) - Color.blue(actual)) <= tol
        assertTrue("expected %08X got %08X".format(expected, actual), ok)
    }

    private fun <T : View> find(root: View, type: Class<T>): List<T> {
        val out = mutableListOf<T>()
        // Depth-first, so results come in tree order; pick relies on exactly one ColorPickerView
        // being found.
        if (type.isInstance(root)) out.add(type.cast(root)!!)
        if (root is ViewGroup) for (i in 0 until root.childCount) out.addAll(find(root.getChildAt(i), type))
        return out
    }

    private fun snacks() = find(activity.window.decorView, TextView::class.java)
        .filter { it.id == R.id.snackbar_text }.map { it.text.toString() }

    /** Opens a colour picker from its tool button, selects [color] on the picker, confirms. */
    private fun pick(button: Int, color: Int) {
        click(button)
        val d = dlg() as AlertDialog
        assertTrue(d.isShowing)
        val picker = find(d.window!!.decorView, ColorPickerView::class.java).single()
        // Selects the colour on the picker itself, then confirms with the dialog's positive
        // button.
        picker.selectByHsvColor(color)
        idle()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(d.isShowing)
    }

    /** Sets a seek bar as a user drag would (fromUser = true). */
    private fun seek(id: Int, p: Int) {
        val bar = dlg().findViewById<SeekBar>(id)
        bar.progress = p
        // Setting progress in code does not report fromUser as true, so the listener is called
        // directly with true, as a drag would.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, p, true)
        idle()
    }

    /**
     * Opacity is confirmed with the dialog's save button.
     */
    private fun setOpacity(p: Int) { click(R.id.opacityButton); seek(R.id.seekBar_opacity, p); clickIn(R.id.dialog_save_opacity) }
    /**
     * The width dialog is closed with its cancel button, yet later strokes use the new width,
     * since the change applies live.
     */
    private fun setWidth(p: Int) { click(R.id.widthButton); seek(R.id.seekBar_strwidth, p); clickIn(R.id.dialog_cancel_width) }

    /** Waits (bounded) for the fragment's background jobs, running the main looper meanwhile. */
    private fun awaitIo() {
        // The fragment's Job is the parent of the coroutines it launches.
        val job = frag().coroutineContext[Job]!!
        // 250 rounds of about 20 ms give the 5 s limit named in the error.
        repeat(250) {
            idle()
            // One more idle runs the main-thread callbacks that the finished children posted.
            if (job.children.none { it.isActive }) { idle(); return }
            Thread.sleep(20)
        }
        throw AssertionError("background work did not finish in 5 s")
    }

    /**
     * The save button first generates the image in the background, then shows the save dialog.
     */
    private fun openSave(): Dialog { click(R.id.saveButton); awaitIo(); return dlg().also { assertTrue(it.isShowing) } }
    /**
     * JPEGs generated for saving land in filesDir/ImagesGenerated; the !! fails the test if that
     * folder is missing.
     */
    private fun jpegs() = File(activity.filesDir, "ImagesGenerated").listFiles()!!.toList()
    /**
     * The Pro dialog is recognised by its pro-benefits button.
     */
    private fun isProDialog(d: Dialog) = d.isShowing && d.findViewById<View>(R.id.dialog_upgradetopro_probenefits) != null
    private fun nav(id: Int) {
        // performIdentifierAction goes through the menu, as a drawer tap would.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    @Test
    fun touchDrawsThenUndoRedoClear() {
        click(R.id.undoButton) // undo on an empty canvas is harmless
        assertColor(Color.WHITE, px(100, 60))
        stroke(60f) // defaults: black, full opacity, width 8
        assertColor(Color.BLACK, px(100, 60))
        // Ten pixels below a width-8 line is outside the stroke, so it stays white.
        assertColor(Color.WHITE, px(100, 70))
        click(R.id.undoButton)
        assertColor(Color.WHITE, px(100, 60))
        click(R.id.redoButton)
        assertColor(Color.BLACK, px(100, 60))
        click(R.id.clearButton)
        assertColor(Color.WHITE, px(100, 60))
        // After clear, redo then undo still leaves the canvas white.
        click(R.id.redoButton)
        click(R.id.undoButton)
        assertColor(Color.WHITE, px(100, 60))
    }

    @Test
    fun eraserPaintsBackgroundAtFullOpacityAndRestores() {
        pick(R.id.backgroundColorButton, blue)
        setOpacity(40)
        stroke(60f)
        // The blue channel is 255 × (1 − 0.4) = 153.
        assertColor(Color.rgb(0, 0, 153), px(100, 60)) // black at 40 % over blue
        click(R.id.eraserButton)
        assertEquals(View.VISIBLE, v<View>(R.id.eraserLabel).visibility)
        assertTrue(v<View>(R.id.eraserButton).isSelected)
        stroke(60f)
        assertColor(blue, px(100, 60), 0) // background colour, full opacity
        click(R.id.eraserButton)
        assertEquals(View.GONE, v<View>(R.id.eraserLabel).visibility)
        assertFalse(v<View>(R.id.eraserButton).isSelected)
        // With the eraser off, the pencil again draws black at the stored 40 % opacity.
        stroke(120f)
        assertColor(Color.rgb(0, 0, 153), px(100, 120))
    }

    @Test
    fun colourPickersReachTheCanvas() {
        pick(R.id.backgroundColorButton, green)
        // A background pick repaints the whole canvas at once.
        assertColor(green, px(100, 60), 0)
        pick(R.id.pencilColorButton, red)
        stroke(60f)
        assertColor(red, px(100, 60), 0)
        // Sixty pixels below the red line, the new green background shows.
        assertColor(green, px(100, 120), 0)
    }

    @Test
    fun opacityAndWidthDialogsChangeTheStrokeLive() {
        click(R.id.opacityButton)
        val text = dlg().findViewById<TextView>(R.id.curStrokeOpacityTV)
        assertEquals("Current opacity is 100 %", text.text.toString())
        seek(R.id.seekBar_opacity, 40)
        assertEquals("Current opacity is 40 %", text.text.toString())
        stroke(60f) // drawn while the dialog is open: the change is live
        // Black at 40 % over white gives 255 × 0.6 = 153 in every channel.
        assertColor(Color.rgb(153, 153, 153), px(100, 60))
        assertColor(Color.WHITE, px(100, 75)) // width 8
        clickIn(R.id.dialog_save_opacity)
        assertFalse(dlg().isShowing)

        click(R.id.widthButton)
        // The width seek bar starts at the default width of 8.
        assertEquals(8, dlg().findViewById<SeekBar>(R.id.seekBar_strwidth).progress)
        seek(R.id.seekBar_strwidth, 40)
        // The width text shows the value as a float.
        assertEquals("Current pencil tool width is 40.0", dlg().findViewById<TextView>(R.id.curStrokeWidthTV).text.toString())
        stroke(140f)
        assertColor(Color.rgb(153, 153, 153), px(100, 155)) // 15 px off the line, inside width 40
        clickIn(R.id.dialog_cancel_width)
        assertFalse(dlg().isShowing)
    }

    // ---- Save dialog: JPEG, app storage, share, cancel ----
    @Test
    fun saveWritesJpegStoresHistoryRowSharesAndCancels() {
        pick(R.id.backgroundColorButton, blue)
        pick(R.id.pencilColorButton, red)
        setWidth(30)
        stroke(60f)
        var d = openSave()
        val jpg = jpegs().single()
        val bmp = jpg.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The JPEG has the draw view's width; a tolerance of 24 absorbs JPEG compression.
        assertEquals(draw().width, bmp.width)
        assertColor(red, bmp.getPixel(100, 60), 24)
        assertColor(blue, bmp.getPixel(100, 120), 24)

        clickIn(R.id.export_dialog_saveToAppStorage)
        awaitIo()
        assertFalse(d.isShowing)
        val rows = HistoryDatabase(activity).run { history.also { closeDatabase() } }
        // Exactly one history row is stored, named after the generated JPEG, with a uri ending in
        // that name.
        assertEquals(listOf(jpg.name), rows.map { it.name })
        assertTrue(rows[0].uri.endsWith(jpg.name))
        assertTrue(snacks().contains("Saved the sketch to the app storage."))

        d = openSave()
        clickIn(R.id.export_dialog_shareimage)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", stream.scheme)
        // Opening save again generated a second JPEG; the share stream is a content URI ending in
        // that newer file's name.
        assertTrue(stream.toString().endsWith(jpegs().single { it.name != jpg.name }.name))
        assertFalse(d.isShowing)

        d = openSave()
        clickIn(R.id.cancel_dialog_exportImage)
        assertFalse(d.isShowing)
        // Cancel closes the dialog without starting any activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    // ---- Save dialog: Save image, cancelled picker, free-save rule, drawer after a save ----
    @Test
    fun saveImageCopiesToPickedDocumentAndFreeSaveRule() {
        stroke(60f)
        openSave()
        clickIn(R.id.exportimage_saveimagebutton)
        val req = shadowOf(activity).nextStartedActivityForResult!!.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.action)
        assertEquals("image/*", req.type)
        assertTrue(req.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".jpg"))
        val target = File(activity.cacheDir, "picked.jpg")
        // The picked document is a file in the cache dir; the app copies the generated JPEG into
        // it byte for byte.
        shadowOf(activity).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        idle()
        assertTrue(target.readBytes().contentEquals(jpegs().single().readBytes()))
        assertTrue(snacks().any { it.startsWith("Saved the image at ") })

        // the save counter leaves the pending flag alone: drawer Pro and Settings still work
        assertEquals(1L, AppPreferences.getLong(activity, "FREE_IMAGE_SAVES_COUNT"))
        // The pending-purchase key must not hold a Long.
        assertFalse(activity.getSharedPreferences("AppPreferences", 0).all["PRODUCT_PURCHASED_AND_PENDING"] is Long)
        nav(R.id.upgrade_to_pro_nav)
        assertTrue(isProDialog(dlg()))
        clickIn(R.id.dialog_cancel_probenefits)
        nav(R.id.fr_settings)
        assertEquals("SettingsFragment", activity.supportFragmentManager
            .findFragmentById(R.id.mainActivityFragment)!!.javaClass.simpleName)
        nav(R.id.fr_sketch_an_image_option)

        // saves 2..6 are still free; the 6th picker is cancelled
        for (i in 2..6) {
            openSave()
            clickIn(R.id.exportimage_saveimagebutton)
            val next = shadowOf(activity).nextStartedActivityForResult
            assertNotNull("free save $i", next)
            if (i == 6) {
                shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null)
                idle()
                assertTrue(snacks().any { it.startsWith("You have cancelled the internal storage path selection") })
            }
        }
        // The seventh save opens no picker and shows the Pro dialog instead.
        openSave()
        clickIn(R.id.exportimage_saveimagebutton)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(isProDialog(dlg()))

        // With a purchase recorded, the limit no longer applies and the picker opens again.
        pref("INAPP_PURCHASE", "PURCHASED")
        openSave()
        clickIn(R.id.exportimage_saveimagebutton)
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
    }

    // ---- Save dialog: Save as PDF ----
    @Test
    fun saveAsPdfIsProOnlyAndCopiesToPickedDocument() {
        stroke(60f)
        openSave()
        clickIn(R.id.exportimage_saveasPDFimagebutton)
        awaitIo()
        // Without a purchase, PDF export opens the Pro dialog and no picker.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(isProDialog(dlg()))
        clickIn(R.id.dialog_cancel_probenefits)

        pref("INAPP_PURCHASE", "PURCHASED")
        val save = openSave()
        clickIn(R.id.exportimage_saveasPDFimagebutton)
        awaitIo()
        assertTrue(save.isShowing) // paid: no Pro dialog
        // The paid path creates PDFGenerated/GeneratedPDF.pdf under filesDir.
        val pdf = File(activity.filesDir, "PDFGenerated/GeneratedPDF.pdf")
        assertTrue(pdf.exists())
        // Robolectric has no PdfDocument backend (native document 0: startPage throws "document is
        // closed!", the app drops the export), so the page and the app's own picker launch cannot
        // run here. The result half goes through the fragment's launcher, with known bytes in the
        // temp PDF standing in for the page the host cannot render.
        pdf.writeBytes("%PDF-1.4 stand-in".toByteArray())
        // Launching through the fragment's own launcher routes the result to the fragment's copy
        // code.
        frag().saveFileLauncher.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/pdf"))
        val req = shadowOf(activity).nextStartedActivityForResult!!.intent
        val target = File(activity.cacheDir, "picked.pdf")
        shadowOf(activity).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        idle()
        // The picked file receives exactly the temporary PDF's bytes, and the save dialog is
        // closed after the result.
        assertEquals("%PDF-1.4 stand-in", target.readText())
        assertTrue(snacks().any { it.startsWith("Exported the image in PDF at ") })
        assertFalse(save.isShowing)
    }

    @Test
    fun sketchStateSurvivesRecreation() {
        setWidth(30)
        setOpacity(50)
        pick(R.id.backgroundColorButton, blue)
        pick(R.id.pencilColorButton, red)
        val before = frag()
        // recreate returns the controller, which is reassigned so that activity and frag resolve
        // to the new instances.
        controller = controller.recreate()
        idle()
        assertTrue(frag() !== before)
        assertColor(blue, px(100, 120), 0)
        stroke(60f)
        // 50 % red over blue gives red 255 × 0.5 ≈ 128 and blue 255 × 0.5 ≈ 127.
        val mix = Color.rgb(128, 0, 127) // red at 50 % over blue
        assertColor(mix, px(100, 60))
        // Twelve pixels below the line lies inside half of width 30 (15 px); 20 px below lies
        // outside, and only blue shows there.
        assertColor(mix, px(100, 72)) // width 30
        assertColor(blue, px(100, 80), 0)
    }
}
