/*
 * Hosts a freehand drawing canvas (binding.content.drawView) and the toolbar around it. The
 * toolbar covers undo, redo, clear, an eraser toggle, and dialogs for the background color, pencil
 * color, opacity and width. Pressing save first writes the current bitmap to a JPEG in internal
 * storage on an IO coroutine, then opens an export dialog. From that dialog the user can record
 * the image in HistoryDatabase, share it, copy it to a document they pick (handled in
 * onActivityResult), or render it into a one-page A4 PDF (copied out in onFileSaveResult). State
 * shared across these paths includes the tool settings, which survive recreation through the
 * saved-state Bundle, and a single dialog field reused by every popup. It also includes
 * imageUri/imageName and sourceUri, which background coroutines write and the result handlers
 * later read. Entitlement checks read the FREE_IMAGE_SAVES_COUNT and INAPP_PURCHASE preferences to
 * decide between exporting and showing the upgrade prompt.
 */
package about

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import callbacks.ContentCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.ixtafen.quicksketchdrawplus.MainActivity
import com.ixtafen.quicksketchdrawplus.R
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.flag.BubbleFlag
import com.skydoves.colorpickerview.flag.FlagMode
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import history.HistoryDatabase
import databinding.FragmentSketchImageBinding
import device.AppPreferences
import device.MainFragmentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pdf.PdfGenerateImage
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.coroutines.CoroutineContext

/**
 * The fragment is its own CoroutineScope, because coroutineContext forwards to a MainScope. Bare
 * launch calls therefore start on the main dispatcher unless a dispatcher is passed, as every
 * launch here does with Dispatchers.IO. It is also the ContentCallback that onViewCreated
 * registers with the host MainActivity and onDestroyView unregisters.
 */
class FragmentSketchImage : Fragment(), CoroutineScope, ContentCallback {

    /**
     * Backing field for the view binding. It is set in onCreateView and nulled at the end of
     * onDestroyView, so the fragment keeps no view hierarchy after its view is destroyed.
     */
    private var _binding: FragmentSketchImageBinding? = null
    /**
     * MainScope gives a supervisor job on the main dispatcher; coroutineContext near the bottom of
     * the class exposes it so launch works without a receiver.
     */
    private val scopeDelegate = MainScope()


    /**
     * Passed to startActivityForResult for the JPEG save picker. onActivityResult handles only
     * results that come back with this same value.
     */
    private val requestCode: Int = 1051
    private val asyncTag = "Async1"
    /**
     * Read from preferences in onViewCreated and compared with the literal "True" there. It
     * decides, together with the purchase state, whether REMAINING_BENCHMARK_TESTS is removed.
     */
    private var installedFromStore = ""

    //custom parm
    private var context: Context? = null
    /**
     * Canvas background, and also the eraser's paint color, because onEraserClick draws with this
     * value while the eraser is on.
     */
    private var backgroundColor: Int = Color.WHITE
    /**
     * Pencil width in whole units stored as a float. The width dialog truncates it with toInt to
     * set its seek bar.
     */
    private var strokeWidth: Float = 8.0f
    /**
     * ARGB pencil color. It starts at 0, which as an ARGB int is fully transparent black, until
     * the pencil picker or restored state sets it. The pencil picker always stores it with alpha
     * 0xFF.
     */
    private var strokeColor:Int = 0
    /**
     * Pencil opacity as a percent, 0 to 100, matching the opacity seek bar. It is passed unchanged
     * to drawView.setAlpha, and the eraser temporarily forces 100 instead.
     */
    private var opacity:Int = 100
    /**
     * Created in onViewCreated and closed in onDestroyView. saveImageRecord reaches it from an IO
     * coroutine through a safe call, so a null database skips the insert without an error.
     */
    private var database: HistoryDatabase? = null
    /**
     * Stays Uri.EMPTY until generateImage has written the first JPEG.
     */
    private var imageUri: Uri = Uri.EMPTY
    /**
     * Name of the JPEG most recently written by generateImage. Until that coroutine finishes it
     * stays "-", and the save-to-app-storage button passes whatever value is present at click
     * time.
     */
    private var imageName = "-"
    /**
     * Milliseconds since the epoch when generateImage finished writing. It stays 0 before the
     * first write.
     */
    private var imageTime:Long = 0
    private var imageTimeText= "-"
    /**
     * Toggled only by onEraserClick. It decides whether the next toggle restores the pencil
     * settings or switches to background-colored painting.
     */
    private var eraserEnabled = false
    /**
     * Single slot shared by the upgrade, opacity, width and export dialogs. Each builder first
     * dismisses whatever is held here, then overwrites it, so only the newest dialog is reachable
     * for later dismissal, including from onDestroyView and onFileSaveResult.
     */
    private var dialog: AlertDialog? = null
    private val initialWidth = 1.0f
    /**
     * Content URI of the temporary PDF. The PDF export coroutine sets it just before writing the
     * file, and onFileSaveResult reads from it when copying to the user's chosen document.
     */
    private var sourceUri = Uri.EMPTY

    /**
     * Non-null view of _binding. It throws NullPointerException if used before onCreateView or
     * after onDestroyView, including from coroutines that are still running after the view is
     * gone.
     */
    private val binding get() = _binding!!

    /**
     * Registered as a property initializer, which runs at construction, because the Activity
     * Result API requires registration before the fragment is created. Only the PDF export path
     * launches it, and its result goes to onFileSaveResult.
     */
    val saveFileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onFileSaveResult(result)
    }

    /**
     * Builds and shows the upgrade prompt from a custom layout. Both the image save and PDF
     * buttons call it when the user is not entitled. Cancel only closes the prompt. Upgrade closes
     * it and asks the host activity, viewed as MainFragmentListener, to restore purchases.
     */
    private fun showProVersionDialog() {
        try{
            // context!! throws if onViewCreated has not yet assigned the field. The outer catch
            // then prints the error and no prompt appears.
            val builder: AlertDialog.Builder = AlertDialog.Builder(context!!, R.style.ThemeDialogAlertCurvedStyle)

            val inflater: LayoutInflater = LayoutInflater.from(this.context)
            val dialogLayout: View =  inflater.inflate(R.layout.pro_version_dialog, null)

            builder.setView(dialogLayout)
            val btnUpgradeToPro = dialogLayout.findViewById<MaterialButton>(R.id.dialog_upgradetopro_probenefits)
            val btnDialogCancel = dialogLayout.findViewById<MaterialButton>(R.id.dialog_cancel_probenefits)

            // Whatever dialog is held, often the export dialog that launched this prompt, is
            // closed before the field is replaced below. Otherwise it would stay on screen with no
            // reference left to dismiss it.
            try {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }catch (e:java.lang.Exception){
                e.printStackTrace()
            }

            // The listeners read the dialog field when clicked, and by then it holds the dialog
            // created further down, so each button closes this prompt.
            btnDialogCancel.setOnClickListener {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }


            btnUpgradeToPro.setOnClickListener {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }

                //Redirect to billing page for purchase
                try{
                    // If the host activity does not implement MainFragmentListener, the cast
                    // throws ClassCastException. The catch logs it and no purchase restore
                    // happens.
                    if(activity!=null){
                        val billingInterface :MainFragmentListener?= activity as MainFragmentListener?
                        billingInterface!!.restoreProPurchases()
                    }
                }catch (ex:java.lang.Exception){
                    Log.d("Exception Handled","Handled")
                }
            }

            dialog = builder.create()
            // Touches outside do not close the prompt, so the user must choose one of its two
            // buttons.
            dialog?.setCanceledOnTouchOutside(false)

            //show dialog
            try {
                // Showing a window for a finishing activity fails, so show is skipped in that
                // case. requireActivity throws when the fragment is detached, and the catch logs
                // that case.
                if(!requireActivity().isFinishing) {
                    dialog?.show()
                }
            } catch (ex: java.lang.Exception) {
                Log.d("Exception Handled", "Handled")

            }
        }catch(e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Only inflates the binding. Listeners, the database and state restoration are set up in
     * onViewCreated, once the binding exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSketchImageBinding.inflate(inflater, container, false)




        return binding.root


    }

    /**
     * Tear-down runs in this order: the activity's content callback is cleared, any held dialog is
     * dismissed, and the database is closed, all before super. The binding is released last. Each
     * step has its own catch, so one failure does not skip the rest.
     */
    override fun onDestroyView() {
        try {
            (activity as MainActivity).setContentCallback(null)
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }

        try {
            if (dialog != null && dialog?.isShowing == true) {
                dialog?.dismiss()
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
        try{
            if(database!=null){
                database?.closeDatabase()
                Log.d("db1", "Closed database ip")
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }

        super.onDestroyView()
        _binding = null
    }

    /**
     * Stores the four tool settings under the keys onViewCreated reads back when recreated. The
     * strokes on the canvas are not written to the Bundle here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            outState.putFloat("CUR_WIDTH", strokeWidth)
            outState.putInt("CUR_OPACITY", opacity)
            outState.putInt("CUR_BACKGROUND", backgroundColor)
            outState.putInt("CUR_STROKE_COLOR", strokeColor)
            Log.d("frg1", "frg saved instance state called")
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
    }


    /**
     * Opens the skydoves color picker for the canvas background. It uses the dark dialog style
     * when the stored theme is one of five night themes. Confirm stores the picked color as
     * backgroundColor and applies it to drawView. Cancel leaves everything unchanged.
     */
    @SuppressLint("SetTextI18n")
    private fun onBackgroundColorClick(view: View) {

        try{
            var dialogThemeStyle = R.style.ThemeDialogAlertCurvedStyle
            // This is null when the fragment has no context, and the light style then stays
            // selected.
            var curTheme =  getContext()?.let { AppPreferences.getString(it, "Current_Theme") };

            if (curTheme != null) {
                // This list has five theme names. The lock-icon checks in onSaveSketchClick add
                // NIGHT_PINK_MODE, so that theme gets the light picker here but the dark lock icon
                // there.
                if(curTheme=="NIGHT_MODE_AMOLED"||curTheme=="NIGHT_MODE"||curTheme=="NIGHT_ORANGE_MODE"||curTheme=="NIGHT_GRAY_MODE"||curTheme=="NIGHT_BLUE_MODE")
                {
                    dialogThemeStyle = R.style.ThemeDarkDialogAlert
                }
            }

            val flagView = BubbleFlag(getContext())
            flagView.setFlagMode(FlagMode.FADE)


            // setPreferenceName makes the picker library remember the last selected color under
            // this name, so reopening starts from the previous choice.
            val builder = ColorPickerDialog.Builder(getContext(),dialogThemeStyle)
                    .setTitle("Select Canvas Background Color")
                    .setPreferenceName("MyColorPickerDialogBackgroudName")
                .setPositiveButton(getString(R.string.confirm), object : ColorEnvelopeListener {
                        override fun onColorSelected(envelope: ColorEnvelope?, fromUser: Boolean) {
                        // The color is stored with its alpha as delivered, unlike the pencil path,
                        // which forces full opacity. Changing it while the eraser is on does not
                        // change the eraser color until the eraser is toggled off and on again.
                        backgroundColor = envelope?.color!!
                        this@FragmentSketchImage.binding.content.drawView?.setBackgroundColor(backgroundColor)
                        }
                }).setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                            onColorDialogCancel(dialog, which)
                        }
                    .attachAlphaSlideBar(false)
                    .attachBrightnessSlideBar(true)
                    .setBottomSpace(10)
            builder.colorPickerView.setFlagView(flagView)
            builder.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shared cancel handler for the background picker. It only dismisses the dialog.
     */
    private fun onColorDialogCancel(dialogInterface: DialogInterface, which: Int){
        dialogInterface.dismiss()
    }



    /**
     * Same picker setup as the background picker, with its own remembered-color name. The
     * confirmed color has its alpha byte removed before it becomes strokeColor, so pencil
     * transparency comes only from the separate opacity setting.
     */
    @SuppressLint("SetTextI18n")
    private fun onPencilColorClick(view: View) {

        try{
            var dialogThemeStyle = R.style.ThemeDialogAlertCurvedStyle
            var curTheme =  getContext()?.let { AppPreferences.getString(it, "Current_Theme") };

            if (curTheme != null) {
                if(curTheme=="NIGHT_MODE_AMOLED"||curTheme=="NIGHT_MODE"||curTheme=="NIGHT_ORANGE_MODE"||curTheme=="NIGHT_GRAY_MODE"||curTheme=="NIGHT_BLUE_MODE")
                {
                    dialogThemeStyle = R.style.ThemeDarkDialogAlert
                }
            }

            val flagView = BubbleFlag(getContext())
            flagView.setFlagMode(FlagMode.FADE)
            val builder = ColorPickerDialog.Builder(getContext(),dialogThemeStyle)
                .setTitle("Select Pencil Color")
                .setPreferenceName("MyColorPickerDialogPencilName")
                .setPositiveButton(getString(R.string.confirm), object : ColorEnvelopeListener {
                    override fun onColorSelected(envelope: ColorEnvelope?, fromUser: Boolean) {

                        try {

                            // hex code carries the alpha channel first, drop it
                            var colorHex = "#"+ envelope?.hexCode
                            // hexCode is eight digits with alpha first. For example, "80336699"
                            // makes colorHex "#80336699", and substring(3) skips "#80", giving
                            // "#336699".
                            val colorHexWithoutAlpha = "#" + colorHex?.substring(3, colorHex.length)
                            Log.d("pencil1", "pencil color : " + colorHex + " "+ colorHexWithoutAlpha)

                            // A six-digit color string parses with alpha 0xFF, so the example
                            // gives 0xFF336699. Any parse failure is caught and the pencil color
                            // stays as it was.
                            strokeColor = Color.parseColor(colorHexWithoutAlpha)
                            this@FragmentSketchImage.binding.content.drawView?.setColor(strokeColor)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }

                    }
                }).setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                    onPencilColorCancel(dialog, which)
                }
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(10)
            builder.colorPickerView.setFlagView(flagView)
            builder.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancel handler for the pencil picker. It dismisses without touching strokeColor.
     */
    private fun onPencilColorCancel(dialogInterface: DialogInterface, which: Int){
        dialogInterface.dismiss()
    }





    /**
     * Dialog whose seek bar progress is the opacity percent. Each user drag updates opacity, the
     * label, the preview swatch and drawView immediately. As a result Save and Cancel both only
     * close the dialog, and neither undoes a change already applied.
     */
    private fun onPencilOpacityClick(view: View) {
        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context!!, R.style.ThemeDialogAlertCurvedStyle)

            val inflater: LayoutInflater = LayoutInflater.from(this.context)
            val dialogLayout: View =  inflater.inflate(R.layout.opacity_stroke_dialog, null)

            builder.setView(dialogLayout)

            val seekBar_opacity = dialogLayout.findViewById<SeekBar>(R.id.seekBar_opacity)
            val btnCancelOpacity = dialogLayout.findViewById<MaterialButton>(R.id.dialog_cancel_opacity)
            val btnSaveOpacity = dialogLayout.findViewById<MaterialButton>(R.id.dialog_save_opacity)
            val dialogOpacityViewer = dialogLayout.findViewById<View>(R.id.coloropacityViewerDialogV)
            val curStrokeOpacityValTV = dialogLayout.findViewById<TextView>(R.id.curStrokeOpacityTV)


            Log.d("stroke1", "Opacity : " + opacity)


            // Progress is set before the listener is attached, and the listener also ignores
            // changes where fromUser is false, so this initial value does not re-apply anything.
            seekBar_opacity?.progress = opacity

            // Masks off the alpha byte to print the stroke color as six hex digits. For example,
            // 0xFF336699 gives "#336699", and the initial strokeColor of 0 gives "#000000".
            var allBGColor = String.format("#%06X", 0xFFFFFF and strokeColor)

            dialogOpacityViewer?.setBackgroundColor(Color.parseColor(allBGColor))

            // The swatch shows opacity through view alpha. For example, opacity 40 becomes 40 /
            // 100.0 = 0.4f.
            dialogOpacityViewer?.alpha = (opacity.toDouble()/100.0).toFloat()
            dialogOpacityViewer?.invalidate()

            curStrokeOpacityValTV?.text = "Current opacity is " + opacity+" %"

            seekBar_opacity?.setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {

                    if (fromUser) {
                        try{
                            Log.d("stroke1", "Opacityc1 : " + progress)
                            // Logged only. Progress 40 maps to round(102.0) = 102 on a 0–255
                            // scale, but drawView receives the percent, not this value.
                            Log.d("stroke1", "Opacityc2 : " + Math.round(progress*255.0/100.0f))
                            curStrokeOpacityValTV?.text = "Current opacity is " + progress+" %"
                            opacity = progress
                            Log.d("stroke1", "final alpha value : " + opacity)
                            dialogOpacityViewer?.setBackgroundColor(Color.parseColor(allBGColor))
                            dialogOpacityViewer?.alpha = (opacity.toDouble()/100.0).toFloat()
                            dialogOpacityViewer?.invalidate()
                            // drawView takes the 0–100 percent directly. The eraser also calls
                            // this method, with 100.
                            binding.content.drawView?.setAlpha(progress)
                        }catch (e:java.lang.Exception){
                            e.printStackTrace()
                        }

                    }
                }

                override fun onStartTrackingTouch(p0: SeekBar) {
                }

                override fun onStopTrackingTouch(p0: SeekBar) {
                }
            })

            try {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }catch (e:java.lang.Exception){
                e.printStackTrace()
            }

            // No value is committed here, because every drag was already applied in
            // onProgressChanged.
            btnSaveOpacity!!.setOnClickListener {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }

            btnCancelOpacity!!.setOnClickListener {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }

            dialog = builder.create()
            // Unlike the upgrade and export dialogs, a touch outside closes this one, with the
            // same effect as Save.
            dialog?.setCanceledOnTouchOutside(true)



            //show dialog
            try {
                if(!requireActivity().isFinishing) {
                    dialog?.show()
                }
            } catch (ex: java.lang.Exception) {
                Log.d("Exception Handled", "Handled")

            }
        }catch(e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Width dialog built the same way as the opacity one. Each user-driven progress value becomes
     * strokeWidth and goes straight to drawView. There is only a cancel button, and an outside
     * touch also closes the dialog, so the last dragged width is kept either way.
     */
    private fun onPencilWidthClick(view: View) {
        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context!!, R.style.ThemeDialogAlertCurvedStyle)

            val inflater: LayoutInflater = LayoutInflater.from(this.context)
            val dialogLayout: View =  inflater.inflate(R.layout.width_stroke_dialog, null)

            builder.setView(dialogLayout)

            val seekBar_width = dialogLayout.findViewById<SeekBar>(R.id.seekBar_strwidth)
            val strokeWidthTV = dialogLayout.findViewById<TextView>(R.id.curStrokeWidthTV)
            val btnCancelWidth = dialogLayout.findViewById<MaterialButton>(R.id.dialog_cancel_width)

            Log.d("stroke1", "width : " + strokeWidth)

            // toInt truncates. A restored 8.0f shows as progress 8, and any fractional part would
            // be dropped.
            seekBar_width?.progress = strokeWidth.toInt()
            strokeWidthTV?.text = "Current pencil tool width is " + strokeWidth

            seekBar_width?.setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {

                    if (fromUser) {

                        try{
                            Log.d("stroke1", "width : " + progress)
                            // Widths are whole numbers because they come from integer progress.
                            // For example, progress 12 becomes 12.0f.
                            val newWidth = progress.toFloat()
                            Log.d("stroke1", "width : " + newWidth)
                            strokeWidth = newWidth
                            strokeWidthTV?.text = "Current pencil tool width is " + strokeWidth
                            Log.d("stroke1", "final stroke value : " + strokeWidth)
                            binding.content.drawView?.setStrokeWidth(newWidth)

                        }catch (e:java.lang.Exception){
                            e.printStackTrace()
                        }
                    }
                }

                override fun onStartTrackingTouch(p0: SeekBar) {
                }

                override fun onStopTrackingTouch(p0: SeekBar) {
                }
            })

            try {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }catch (e:java.lang.Exception){
                e.printStackTrace()
            }

            btnCancelWidth!!.setOnClickListener {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }


            dialog = builder.create()
            dialog?.setCanceledOnTouchOutside(true)




            //show dialog
            try {
                if(!requireActivity().isFinishing) {
                    dialog?.show()
                }
            } catch (ex: java.lang.Exception) {
                Log.d("Exception Handled", "Handled")

            }
        }catch(e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Starts writing the current drawing to a JPEG in the background and shows the export dialog
     * right away, without waiting. The dialog's buttons read imageUri, imageName and the time
     * fields when clicked, so they see the new file only after generateImage has assigned them.
     */
    private fun onSaveSketchClick(view: View) {

        try {

            val bitmap = binding.content.drawView?.getBitmap()

            if(getContext() != null && bitmap != null){
                // generateImage returns at once, and compression and file writing continue on an
                // IO thread.
                generateImage(getContext()!!, bitmap)

            }

            val builder: AlertDialog.Builder = AlertDialog.Builder(context!!, R.style.ThemeDialogAlertCurvedStyle)

            val inflater: LayoutInflater = LayoutInflater.from(this.context)
            val dialogLayout: View =  inflater.inflate(R.layout.export_save_image, null)

            builder.setView(dialogLayout)

            val btnSaveToAppStorage = dialogLayout.findViewById<MaterialButton>(R.id.export_dialog_saveToAppStorage)
            val btnSaveImage = dialogLayout.findViewById<MaterialButton>(R.id.exportimage_saveimagebutton)
            val btnSaveAsPDFImage = dialogLayout.findViewById<MaterialButton>(R.id.exportimage_saveasPDFimagebutton)
            val btnShareImage = dialogLayout.findViewById<MaterialButton>(R.id.export_dialog_shareimage)
            val btnCancelImageExport = dialogLayout.findViewById<MaterialButton>(R.id.cancel_dialog_exportImage)

            // Records the image in the history database using the field values current at click
            // time. The dialog closes immediately while the insert runs on IO, and the
            // confirmation snackbar follows once it completes.
            btnSaveToAppStorage.setOnClickListener {
                    val fragmentContext = this@FragmentSketchImage.getContext()
                    if (fragmentContext != null) {
                        saveImageRecord(
                            fragmentContext,
                            imageName,
                            imageUri.toString(),
                            imageTimeText,
                            imageTime
                        )

                        if (dialog != null) {
                            if (dialog?.isShowing == true) {
                                dialog?.dismiss()
                            }
                        }

                    }

            }

            // Sends imageUri through ACTION_SEND. On API 24 and above it is a FileProvider content
            // URI, so the intent carries a read grant. Below that it is a file URI and no grant
            // flag is added. Any launch failure is printed and the dialog still closes.
            btnShareImage.setOnClickListener {
                try {
                    if (Build.VERSION.SDK_INT >= 24) {

                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "image/*"
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        getContext()?.startActivity(shareIntent)

                    } else {

                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "image/*"
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                        getContext()?.startActivity(shareIntent)

                    }
                }catch (e:java.lang.Exception){
                    e.printStackTrace()
                }

                if(dialog!=null) {
                    if (dialog?.isShowing==true) {
                        dialog?.dismiss()
                    }
                }

            }

            // Entitlement for the plain image save. A user whose purchase state is PURCHASED never
            // sees the prompt. Others may save while FREE_IMAGE_SAVES_COUNT is 5 or less. For
            // example, a stored count of 5 passes and is written as 6, and the next click then
            // gets the upgrade prompt.
            var shouldShowProVersionDialog = true

            //Current counter value
            val counterLocal =
                AppPreferences.getLong(context!!, "FREE_IMAGE_SAVES_COUNT")
            val purchaseState =
                AppPreferences.getString(context!!, "INAPP_PURCHASE")
            if(purchaseState=="PURCHASED")
            {
                shouldShowProVersionDialog = false
            }
            else {

                // Beyond the free limit, the save button shows a lock icon at its end. The dark
                // variant is used for six night themes.
                if(counterLocal>5)
                {

                    var lockIconId = R.drawable.ic_lock_light
                    var curTheme =  context?.let { AppPreferences.getString(it, "Current_Theme") };

                    if (curTheme != null) {
                        if(curTheme=="NIGHT_MODE_AMOLED"||curTheme=="NIGHT_MODE"||curTheme=="NIGHT_ORANGE_MODE"||curTheme=="NIGHT_GRAY_MODE"||curTheme=="NIGHT_BLUE_MODE"||curTheme=="NIGHT_PINK_MODE")
                        {
                            lockIconId = R.drawable.ic_lock_dark
                        }
                    }
                    val lockIcon =
                        AppCompatResources.getDrawable(context!!, lockIconId)
                    btnSaveImage.setCompoundDrawablesWithIntrinsicBounds(null, null, lockIcon, null)
                    shouldShowProVersionDialog = true
                }
                else {
                    shouldShowProVersionDialog = false
                }
            }

            // Count and purchase state are read again at click time, so a purchase or count change
            // since the dialog opened is respected. The lock icon is refreshed to match.
            btnSaveImage.setOnClickListener {

                //Current counter value
                val counterLocal =
                    AppPreferences.getLong(context!!, "FREE_IMAGE_SAVES_COUNT")
                val purchaseStateLocal =
                    AppPreferences.getString(context!!, "INAPP_PURCHASE")
                if(purchaseStateLocal=="PURCHASED")
                {
                    shouldShowProVersionDialog = false
                }
                else {

                    if(counterLocal>5)
                    {

                        var lockIconId = R.drawable.ic_lock_light
                        var curTheme =  context?.let { AppPreferences.getString(it, "Current_Theme") };

                        if (curTheme != null) {
                            if(curTheme=="NIGHT_MODE_AMOLED"||curTheme=="NIGHT_MODE"||curTheme=="NIGHT_ORANGE_MODE"||curTheme=="NIGHT_GRAY_MODE"||curTheme=="NIGHT_BLUE_MODE"||curTheme=="NIGHT_PINK_MODE")
                            {
                                lockIconId = R.drawable.ic_lock_dark
                            }
                        }
                        val lockIcon =
                            AppCompatResources.getDrawable(context!!, lockIconId)
                        btnSaveImage.setCompoundDrawablesWithIntrinsicBounds(null, null, lockIcon, null)
                        shouldShowProVersionDialog = true
                    }
                    else {
                        shouldShowProVersionDialog = false
                    }
                }

                // For a purchased user, any lock icon left on the button from an earlier state is
                // cleared.
                if(purchaseStateLocal=="PURCHASED")
                {
                    shouldShowProVersionDialog = false
                    try {
                        btnSaveImage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    }catch (e:java.lang.Exception){
                        e.printStackTrace()
                    }
                }

                if(!shouldShowProVersionDialog)
                {
                    try{

                        // The counter is incremented before the document picker opens, so a picker
                        // the user cancels still uses up one free save.
                        AppPreferences.putLong(context!!, "FREE_IMAGE_SAVES_COUNT", counterLocal+1)


                        try {
                            dialog?.apply {
                                if (dialog?.isShowing == true) {
                                    dialog?.dismiss()

                                }
                            }
                        }catch (e:java.lang.Exception){
                            e.printStackTrace()
                        }

                        // ACTION_CREATE_DOCUMENT lets the user choose the destination. The legacy
                        // startActivityForResult call returns to onActivityResult with
                        // requestCode, which copies the bytes from imageUri into it.
                        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                            // This only suggests a file name; the user can change it in the
                            // picker.
                            putExtra(Intent.EXTRA_TITLE, PdfGenerateImage.generateUniqueString(4) + ".jpg")
                        }

                        startActivityForResult(intent, requestCode)


                    }catch (e:java.lang.Exception){
                        e.printStackTrace()
                    }
                }
                else {
                    showProVersionDialog()
                }


            }


            // The lock icon on the PDF button appears only for exactly "NOT_PURCHASED". Any other
            // value apart from PURCHASED leaves the icon as the layout defines it.
            if(purchaseState=="NOT_PURCHASED")
            {
                var lockIconId = R.drawable.ic_lock_light
                var curTheme =  context?.let { AppPreferences.getString(it, "Current_Theme") };

                if (curTheme != null) {
                    if(curTheme=="NIGHT_MODE_AMOLED"||curTheme=="NIGHT_MODE"||curTheme=="NIGHT_ORANGE_MODE"||curTheme=="NIGHT_GRAY_MODE"||curTheme=="NIGHT_BLUE_MODE"||curTheme=="NIGHT_PINK_MODE")
                    {
                        lockIconId = R.drawable.ic_lock_dark
                    }
                }
                val lockIcon =
                    AppCompatResources.getDrawable(context!!, lockIconId)
                btnSaveAsPDFImage.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    lockIcon,
                    null
                )
            }

            else if(purchaseState=="PURCHASED")
            {
                try {
                    btnSaveAsPDFImage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }catch (e:java.lang.Exception){
                    e.printStackTrace()
                }

            }


            // This uses purchaseState read when the dialog was built, not a fresh value. If the
            // state is neither PURCHASED nor NOT_PURCHASED, the click does nothing.
            btnSaveAsPDFImage?.setOnClickListener{
                if(purchaseState=="PURCHASED") {


                    // The weak reference keeps the IO coroutine from holding the context alive. If
                    // it has been collected, the !! calls below throw and the outer catch ends the
                    // export.
                    val contextReference = WeakReference(this@FragmentSketchImage.context)
                    var finalFilePDFFile: File? = null

                    launch(Dispatchers.IO) {

                        val referencedContext = contextReference.get()
                        try {

                            // Every export reuses one fixed file under filesDir/PDFGenerated. The
                            // file is deleted and recreated first, so only the most recent PDF is
                            // kept.
                            val allFilesDir = File(referencedContext?.filesDir.toString() + "/PDFGenerated")
                            if (!allFilesDir.isDirectory) {
                                allFilesDir.mkdirs()
                            }

                            val fileTempPdf = File(referencedContext?.filesDir.toString() + "/PDFGenerated/GeneratedPDF.pdf")
                            if (fileTempPdf.exists()) {
                                fileTempPdf.delete()
                            }

                            Log.d("file123", "fileTempPdf : "+fileTempPdf.path)

                            var fileCreated: Boolean = false
                            if (!fileTempPdf.exists()) {
                                try {
                                    Log.d("file123", "came into this, created the file")
                                    fileCreated = fileTempPdf.createNewFile()

                                } catch (e1: java.lang.Exception) {
                                    e1.printStackTrace()
                                    fileCreated = false
                                }
                            }

                            Log.d("file123", "file created res pdf : "+ fileCreated)

                            finalFilePDFFile = fileTempPdf

                            // On API 24 and above the file is exposed through FileProvider.
                            // onFileSaveResult later opens this URI with the content resolver as
                            // the copy source.
                            val pdfUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(referencedContext!!, "com.ixtafen.quicksketchdrawplus.provider", finalFilePDFFile!!)
                            } else {
                                Uri.fromFile(finalFilePDFFile)
                            }
                            sourceUri = pdfUri


                            // the PDF page in A4 size
                            val attributes = PrintAttributes.Builder().setColorMode(
                                PrintAttributes.COLOR_MODE_COLOR)
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .setResolution(PrintAttributes.Resolution("resid", Context.PRINT_SERVICE, 1080, 1920))
                                .setMinMargins(PrintAttributes.Margins(450, 450, 450, 450)).build()

                            val pdfDocument = referencedContext?.let { PrintedPdfDocument(it, attributes) }

                            // The document has a single page, index 0, which finishPage below
                            // closes before the document is written.
                            val page = pdfDocument!!.startPage(0)
                            // create paint and draw the scaled bitmap in canvas
                            val canvas = page.canvas

                            val paint = Paint()

                            paint.color = Color.BLACK
                            paint.alpha = 255

                            paint.isAntiAlias = true

                            paint.style = Paint.Style.FILL

                            paint.strokeJoin = Paint.Join.ROUND
                            paint.strokeWidth = 0.75f

                            paint.textSize = 14f

                            // The drawing is stretched to the full canvas width, with height set
                            // to width × 1.77 rounded. For example, a 600-wide canvas gives a
                            // height of 1062.
                            var bitmapWidth = canvas.width
                            var bitmapHeight = Math.round(canvas.width * 1.77f)


                            Log.d("file1234","wid canvas : "+bitmapWidth+" , canvas ht : "+bitmapHeight)

                            // Reads drawView's bitmap as it is when the coroutine reaches this
                            // line, not the bitmap that generateImage captured. The binding must
                            // still exist at this point.
                            val scaledBitmap = Bitmap.createScaledBitmap(binding.content.drawView!!.bitmap, bitmapWidth, bitmapHeight, true)

                            val bitmapPaint = Paint()
                            bitmapPaint.color = Color.parseColor("#ffffff")

                            bitmapPaint.color = Color.BLUE


                            bitmapPaint.isAntiAlias = true

                            // The scaled bitmap is placed at x 0 and y 40 in page units.
                            canvas.drawBitmap(
                                scaledBitmap,
                                0f,
                                40f,
                                bitmapPaint
                            )

                            // finish the page
                            pdfDocument.finishPage(page)

                            try {

                                // The document is written, then the document and the stream are
                                // closed. An IOException is rethrown as RuntimeException, which
                                // the outer catch prints, so no save picker opens.
                                val fileOutputStream = FileOutputStream(fileTempPdf)


                                pdfDocument.writeTo(fileOutputStream)


                                pdfDocument.close()
                                fileOutputStream.close()



                                Log.d("file123","PDF file report created and generated at : " + finalFilePDFFile)

                            } catch (e: IOException) {
                                throw RuntimeException("Error generating file", e)
                            }



                            //Launch co-routine for the main thread
                            withContext(Dispatchers.Main) {

                                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = "application/pdf"
                                    putExtra(Intent.EXTRA_TITLE, PdfGenerateImage.generateUniqueString(4) + ".pdf")
                                }
                                // The result is delivered to onFileSaveResult, which copies the
                                // PDF at sourceUri into the document the user created.
                                saveFileLauncher.launch(intent)

                            }

                        } catch (ex:java.lang.Exception) {
                            ex.printStackTrace()
                        }
                    }

                }
                else if(purchaseState=="NOT_PURCHASED")
                {
                    showProVersionDialog()
                }
            }


            // Any earlier dialog still held is dismissed before the export dialog replaces it in
            // the field.
            try {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }catch (e:java.lang.Exception){
                e.printStackTrace()
            }

            btnCancelImageExport.setOnClickListener {
                dialog?.apply {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                }
            }


            dialog = builder.create()
            // Touches outside do not close the export dialog; only its buttons dismiss it.
            dialog?.setCanceledOnTouchOutside(false)

            //show dialog
            try {
                if(!requireActivity().isFinishing) {
                    dialog?.show()
                }
            } catch (ex: java.lang.Exception) {
                Log.d("Exception Handled", "Handled")

            }

        }catch(e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Handles the PDF document picker result. On RESULT_OK it copies the temporary PDF at
     * sourceUri into the user's new document, reports where it went, and closes any held dialog.
     * Other result codes, including cancel, are ignored without a message.
     */
    private fun onFileSaveResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                val uri: Uri? = result.data?.data
                // The output stream is opened only when the picker returned a URI. Without one,
                // the whole copy below is skipped.
                val outputStream = if (uri != null) context?.contentResolver?.openOutputStream(uri) else null

                Log.d("file123", "output file : " + uri)

                if (uri != null) {
                    try {
                        val inputStream = context?.contentResolver?.openInputStream(sourceUri)

                        val buffer = ByteArray(1024)
                        var length = 0
                        // Copies 1024 bytes per read and stops at the first read that returns 0 or
                        // less. For example, a 2500-byte PDF is read as 1024, 1024 and 452, and
                        // then -1 ends the loop. A null input stream makes read!! throw, which is
                        // caught below.
                        while (true) {
                            val read = inputStream?.read(buffer)
                            if (read != null) {
                                length = read
                            }
                            if (read!! <= 0) {
                                break
                            }
                            outputStream?.write(buffer, 0, length)
                        }
                        inputStream?.close()
                        outputStream?.close()

                        Log.d("file123", "output file copied sucessfully")

                        // The message text uses the URI path passed through
                        // PdfGenerateImage.getReadablePath. A URI without a path puts "null" into
                        // the message.
                        val pathOnly = uri.path?.let { PdfGenerateImage.getReadablePath(it) }
                        showSnackbar(context!!, "Exported the image in PDF at " + pathOnly + ".")

                        if (dialog != null && dialog?.isShowing == true) {
                            dialog?.dismiss()
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG under filesDir/ImagesGenerated on an IO coroutine,
     * named from generateUniqueString(4) plus ".jpg". It then publishes the URI, name and times
     * that the export dialog and onActivityResult read. On failure the error is printed and the
     * previous field values stay.
     */
    @SuppressLint("SdCardPath")
    private fun generateImage(context: Context, bitmap: Bitmap) {
        val contextReference = WeakReference(context)
        launch(Dispatchers.IO) {
            try {
                // If the context has already been collected, the coroutine ends quietly and writes
                // nothing.
                val context1 = contextReference.get() ?: return@launch

                val imagesDir = File(context1.filesDir.toString() + "/ImagesGenerated")
                if (!imagesDir.isDirectory) {
                    imagesDir.mkdirs()
                }

                val fileName = PdfGenerateImage.generateUniqueString(4) + ".jpg"
                val imageFile = File(imagesDir, fileName)
                // use closes the stream even if compress throws, so a failed write leaves no open
                // handle.
                FileOutputStream(imageFile).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                }

                // The fields are assigned only after the stream has been closed, so none of them
                // ever points to a partly written file.
                imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(context1, "com.ixtafen.quicksketchdrawplus.provider", imageFile)
                } else {
                    Uri.fromFile(imageFile)
                }
                imageName = fileName
                imageTime = System.currentTimeMillis()
                // Date.toString gives the platform's fixed "EEE MMM dd HH:mm:ss zzz yyyy" layout.
                // That text is what gets stored with the record.
                imageTimeText = Date(imageTime).toString()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows a short snackbar anchored to linearlayout_fragment_layout in the activity, and does
     * nothing if that view is missing. The background tint comes from the stored theme:
     * NIGHT_MODE, NIGHT_MODE_AMOLED, or the default color for every other value. The context
     * argument is used only for preferences and colors.
     */
    fun showSnackbar(context: Context?, snackTitle:String) {
        try {
            val linearlayout: LinearLayout? =
                activity?.findViewById(R.id.linearlayout_fragment_layout)

            if (linearlayout != null) {

                val snackbar = Snackbar.make(linearlayout!!, snackTitle, Snackbar.LENGTH_SHORT)

                val snackbarView: View = snackbar.view

                //Load current mode
                var curTheme =  AppPreferences.getString(context!!, "Current_Theme");

                var curModeForSnackbar = 0

                if(curTheme=="NIGHT_MODE")
                {
                    curModeForSnackbar = 1
                }

                if(curTheme=="NIGHT_MODE_AMOLED")
                {
                    curModeForSnackbar = 2
                }

                try{
                    var snackSetBackgroundColor = 0
                    if(curModeForSnackbar == 1) {
                        snackSetBackgroundColor = ContextCompat.getColor(context, R.color.mySnackbarBackgroundColorNightMode)
                    }
                    else if(curModeForSnackbar == 2) {
                        snackSetBackgroundColor = ContextCompat.getColor(context, R.color.mySnackbarBackgroundColorAMOLEDNightMode)
                    }
                    else {
                        snackSetBackgroundColor = ContextCompat.getColor(context, R.color.mySnackbarBackgroundColor)
                    }


                    // A failure to resolve or apply the tint is printed, and the snackbar is still
                    // shown with the library's default background.
                    snackbar.setBackgroundTint(snackSetBackgroundColor)

                }catch (e:java.lang.Exception){
                    e.printStackTrace()
                }

                // activity!! throws if the fragment is detached, and the outer catch prints that.
                if(!activity!!.isFinishing) {
                    snackbar.show()
                }

                // The text is centered after show. The snackbar keeps this same TextView, so the
                // change still takes effect.
                val textView =
                    snackbarView.findViewById<View>(R.id.snackbar_text) as TextView


                textView.gravity = Gravity.CENTER_HORIZONTAL

            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Forwards to drawView. It does nothing if the layout has no drawView.
     */
    private fun onUndoClick(view: View) {
        this@FragmentSketchImage.binding.content.drawView?.undo()
    }

    /**
     * Forwards redo to drawView, with the same null handling as undo.
     */
    private fun onRedoClick(view: View) {
        this@FragmentSketchImage.binding.content.drawView?.redo()
    }

    /**
     * Forwards to drawView.clearCanvas. Tool settings such as color, width and opacity are left as
     * they are.
     */
    private fun onClearCanvasClick(view: View) {
        this@FragmentSketchImage.binding.content.drawView?.clearCanvas()
    }

    /**
     * While the eraser is on, the pencil paints in backgroundColor at opacity 100. Turning it off
     * restores strokeColor and opacity. Neither setting is overwritten by the toggle, so the
     * pencil settings come back unchanged.
     */
    private fun onEraserClick(view: View) {
        if (eraserEnabled) {
            eraserEnabled = false
            binding.content.drawView?.setColor(strokeColor)
            binding.content.eraserButton.isSelected = false
            binding.content.drawView?.setAlpha(opacity)
            binding.content.eraserLabel?.visibility =  View.GONE
        } else {
            eraserEnabled = true
            binding.content.drawView?.setColor(backgroundColor)
            binding.content.eraserButton.isSelected = true
            binding.content.drawView?.setAlpha(100)
            binding.content.eraserLabel?.visibility =  View.VISIBLE

        }
    }

    /**
     * Every receiverless launch in this class runs in MainScope's context through this delegation.
     */
    override val coroutineContext: CoroutineContext get() = scopeDelegate.coroutineContext

    /**
     * Inserts a history row on IO, then shows the confirmation on the main thread. Because the
     * database is reached by a safe call, a null database skips the insert but the snackbar still
     * appears. An exception from saveImage skips the snackbar and is printed.
     */
    fun saveImageRecord(
        context:Context,
        imageName:String,
        imageUri:String,
        imageTimeText: String,
        imageTime: Long
    ) {
        launch(Dispatchers.IO) {
            try {
                database?.saveImage(imageName, imageUri, imageTimeText, imageTime)
                withContext(Dispatchers.Main) {
                    showSnackbar(context, "Saved the sketch to the app storage.")
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getDatabase(): HistoryDatabase? {
        return database
    }

    /**
     * Called from onViewCreated with a new HistoryDatabase each time the view is created. It
     * replaces the field without closing any previous instance.
     */
    fun setDatabase(
        database: HistoryDatabase?
    ) {
        this.database = database
    }

    /**
     * Required by ContentCallback. Nothing happens here, so the lock icons only update when the
     * export dialog is rebuilt or the save button is clicked.
     */
    override fun onBillingStateChanged() {

    }

    /**
     * Handles the JPEG save picker started with requestCode. On RESULT_OK it copies the bytes at
     * imageUri into the chosen document and reports the path. RESULT_CANCELED shows a snackbar,
     * and any other code is ignored.
     */
    override fun onActivityResult(aRequestCode: Int, aResultCode: Int, result: Intent?) {
        if (aRequestCode
            == this.requestCode
        ) {
            when (aResultCode) {
                Activity.RESULT_OK -> {

                    var inStream: BufferedInputStream? = null
                    var pathOnly: String? = null
                    try {
                        val imgUri:Uri? = result?.getData()
                        // outputStream is null when the picker returned no URI. Wrapping and
                        // writing it then fails, and the generic error snackbar below handles
                        // that.
                        val outputStream = if (imgUri != null) context?.contentResolver?.openOutputStream(imgUri) else null
                        var outStream: BufferedOutputStream? = null

                        try {
                            try {
                                val inputStream =
                                    context?.contentResolver?.openInputStream(imageUri)

                                inStream = BufferedInputStream(inputStream)
                                outStream = BufferedOutputStream(outputStream)

                                val buffer = ByteArray(1024)

                                var length = inStream.read(buffer)
                                // Copies until read returns -1. For example, a 3000-byte JPEG is
                                // read as 1024, 1024 and 952.
                                while (length != -1) {
                                    outStream.write(buffer, 0, length)
                                    length = inStream.read(buffer)
                                }


                                // pathOnly stays null when the URI has no path, and the message
                                // then shows "null".
                                if (imgUri != null) {
                                    imgUri.path?.let {
                                        pathOnly = PdfGenerateImage.getReadablePath(
                                            it
                                        )
                                    }
                                }

                                showSnackbar(context!!, "Saved the image at " + pathOnly + ".")

                            } catch (e: IOException) {
                                e.printStackTrace()
                                // Only I/O failures reach this message. Other exceptions, such as
                                // a null stream, fall through to the outer handler's message.
                                showSnackbar(context!!, "Error! Unable to saved the image.")
                            } finally {
                                // Closing the buffered wrapper flushes it and closes the stream
                                // beneath. The raw stream is closed directly only when the wrapper
                                // was never created.
                                try {
                                    inStream?.close()
                                    (outStream ?: outputStream)?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            // Non-I/O failures, for example imageUri still being Uri.EMPTY, get
                            // this generic retry message.
                            showSnackbar(context!!, "Unable to save the image. Please try again.")
                            e.printStackTrace()
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                }

                Activity.RESULT_CANCELED -> {


                    showSnackbar(requireContext(), "You have cancelled the internal storage path selection process, please try again. ")

                }

            }
        }
    }

    /**
     * Wires the fragment to the activity, opens the database, applies saved tool settings and
     * attaches every toolbar listener. The isAdded check skips all of this for a fragment that is
     * not attached.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isAdded) {
            // The fragment's own context field is assigned here. Every dialog builder uses
            // context!! on it, so those dialogs depend on this line running first.
            context = activity

            try {
                (activity as MainActivity).setContentCallback(this)
                // A new HistoryDatabase is opened each time the view is created, matching the
                // close in onDestroyView.
                setDatabase(HistoryDatabase(requireContext()))
            }catch (e:java.lang.Exception){
                e.printStackTrace()
            }

            installedFromStore = AppPreferences.getString(context!!, "APP_INSTALLED_FROM_GOOGLE_PLAY")
            // The key is removed unless the purchase state is PURCHASED and installedFromStore is
            // exactly "True"; either condition failing removes it.
            if (AppPreferences.getString(context!!, "INAPP_PURCHASE") != "PURCHASED" || installedFromStore != "True") {
                AppPreferences.remove(context!!, "REMAINING_BENCHMARK_TESTS")
            }

            // Restores the values that onSaveInstanceState wrote and pushes them into drawView.
            // Bundle getters return 0 for a missing key, so an absent CUR_WIDTH would give width
            // 0.0f.
            if (savedInstanceState != null) {
                Log.d("frg1", "frg saved instance state is not null restoring values ")
                try {
                    strokeColor = savedInstanceState.getInt("CUR_STROKE_COLOR")
                    backgroundColor = savedInstanceState.getInt("CUR_BACKGROUND")
                    strokeWidth = savedInstanceState.getFloat("CUR_WIDTH")
                    opacity = savedInstanceState.getInt("CUR_OPACITY")
                    savedInstanceState.getSerializable("PATHS_HASHMAP")

                    binding.content.drawView?.setBackgroundColor(backgroundColor)
                    binding.content.drawView?.setAlpha(opacity)
                    binding.content.drawView?.setColor(strokeColor)
                    binding.content.drawView?.setStrokeWidth(strokeWidth)
                    binding.content.drawView?.invalidate()
                    binding.content.drawView?.background
                }catch (e:java.lang.Exception){
                    e.printStackTrace()
                }
            }

            // Each toolbar button forwards to its handler. Safe calls skip buttons the layout
            // lacks, while TooltipCompat receives the same view directly.
            binding.content.undoButton?.setOnClickListener { onUndoClick(it) }
            TooltipCompat.setTooltipText(binding.content.undoButton, "Undo tool. Undo last action.")

            binding.content.redoButton?.setOnClickListener { onRedoClick(it) }
            TooltipCompat.setTooltipText(binding.content.redoButton, "Redo tool. Redo last action.")

            binding.content.clearButton?.setOnClickListener { onClearCanvasClick(it) }
            TooltipCompat.setTooltipText(binding.content.clearButton, "Clear all tool. Clears the canvas.")

            binding.content.eraserButton?.setOnClickListener { onEraserClick(it) }
            TooltipCompat.setTooltipText(binding.content.eraserButton, "Eraser tool. Erase part of the sketch.")

            binding.content.backgroundColorButton?.setOnClickListener { onBackgroundColorClick(it) }
            TooltipCompat.setTooltipText(binding.content.backgroundColorButton, "Background color. Set the canvas color.")

            binding.content.pencilColorButton?.setOnClickListener { onPencilColorClick(it) }
            TooltipCompat.setTooltipText(binding.content.pencilColorButton, "Pencil color. Set the pencil color.")

            TooltipCompat.setTooltipText(binding.content.opacityButton, "Pencil Opacity. Sets the opacity of the pencil tool.")
            binding.content.opacityButton?.setOnClickListener { onPencilOpacityClick(it) }

            TooltipCompat.setTooltipText(binding.content.widthButton, "Pencil width. Sets the width of the pencil tool.")
            binding.content.widthButton?.setOnClickListener { onPencilWidthClick(it) }

            TooltipCompat.setTooltipText(binding.content.saveButton, "Save Sketch. Save/export the sketch to phone storage.")
            binding.content.saveButton?.setOnClickListener { onSaveSketchClick(it) }
        }
    }
}
