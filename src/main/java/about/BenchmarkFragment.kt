/*
 * Creates and stores images for the fragment, tracking the most recent image's name, URI and
 * timestamp in fields that the nested task classes read and write. GenerateImageInCacheTask writes
 * a bitmap to a PNG under the app's files directory and records the result back on the fragment.
 * SaveImageToDbTask then saves a record through HistoryDatabase, creating that database first if
 * needed, and confirms with a snackbar on the main thread. CreateDocumentLauncher separately
 * starts a create-document request through the fragment's launcher.
 */
package about

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.ixtafen.quicksketchdrawplus.R
import editor.FileEntry
import history.HistoryDatabase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pdf.PdfGenerateImage

class BenchmarkFragment : Fragment() {
    /**
     * Lateinit, so calling getSaveFileLauncher before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var saveFileLauncher: ActivityResultLauncher<Intent>

    fun getSaveFileLauncher(): ActivityResultLauncher<Intent> {
        return saveFileLauncher
    }


    /**
     * Null until setDatabase is called; SaveImageToDbTask creates and stores one when it finds
     * none usable.
     */
    private var database: HistoryDatabase? = null

    fun setDatabase(database:HistoryDatabase){
        this.database=database
    }

    fun getDatabase():HistoryDatabase?{
        return this.database
    }

    /**
     * These defaults (empty name, Uri.EMPTY, null time) remain until GenerateImageInCacheTask
     * overwrites them after a successful compress.
     */
    private var imageNameValue = ""
    private var imageUriValue = Uri.EMPTY
    private var imageTimeValue: Long? = null

    private var imageTimeTextValue: String? = null
    fun getImageNameOf(): String {
        return imageNameValue
    }

    fun getImageUriOf(): Uri {
        return imageUriValue
    }

    fun getImageTimeOf(): Long? {
        return imageTimeValue
    }

    fun getImageTimeTextOf(): String? {
        return imageTimeTextValue
    }

    fun setImageNameValue(imageNameValue: String) {
        this.imageNameValue = imageNameValue
    }

    fun setImageUriValue(imageUriValue: Uri) {
        this.imageUriValue = imageUriValue
    }

    fun setImageTimeValue(imageTimeValue: Long) {
        this.imageTimeValue = imageTimeValue
    }

    fun setImageTimeTextValue(imageTimeTextValue: String) {
        this.imageTimeTextValue = imageTimeTextValue
    }

    /**
     * Holds the fragment and launches the request through its launcher, so the fragment's launcher
     * must already be registered.
     */
    class CreateDocumentLauncher(private val benchmarkFragment: BenchmarkFragment) {
        fun run() {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Suggests a file name built from PdfGenerateImage.generateUniqueString(4) with a .pdf
            // suffix. The user can still rename it in the picker.
            intent.putExtra(Intent.EXTRA_TITLE,"${PdfGenerateImage.generateUniqueString(4)}.pdf")
            benchmarkFragment.getSaveFileLauncher().launch(intent)
        }
    }

    /**
     * Expects to run in a coroutine. Failures are printed and mark the local entry disabled rather
     * than being thrown to the caller.
     */
    class GenerateImageInCacheTask(private val weakReference: WeakReference<Context>,

                                   private val bitmap: Bitmap,private val benchmarkFragment: BenchmarkFragment) {

        suspend fun run(){

            val tempContext = weakReference.get()
                val entry = FileEntry("", false)
                // The same timestamp goes into the file name and into the fragment's stored time,
                // so the two always match.
                val timeStamp = System.currentTimeMillis()
                try {
                    val newFileDirectory = File("${tempContext?.filesDir}/images")
                    if (!newFileDirectory.isDirectory) {
                        newFileDirectory.mkdirs()
                    }
                    // Names the file as a three-character unique prefix, then the timestamp in
                    // milliseconds, then .png.
                    val file = File("${newFileDirectory.path}/${PdfGenerateImage.generateUniqueString(3)}$timeStamp.png")
                    // Deletes any file with this name so the createNewFile call below starts from
                    // an empty file.
                    if (file.exists()) {
                        file.delete()
                    }
                    val tempDestFile: File = file
                    Log.d("file1", "tempDestFile : " + tempDestFile.path)
                    var fileCreated = false
                    if (!tempDestFile.exists()) {
                        try {
                            Log.d("file123", "came into this, created the file")
                            // createNewFile returns false rather than throwing when the file
                            // already exists. Even if this step fails, the FileOutputStream below
                            // creates the file.
                            fileCreated = tempDestFile.createNewFile()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    entry.setPath(tempDestFile.path)
                    Log.d("file123", "file created : " + fileCreated)
                    Log.d("file123", "file path : " + tempDestFile.path)
                    // This is opened outside the inner try, so if it throws, the outer catch
                    // handles it and the finally block never runs.
                    val fos = FileOutputStream(file)
                    try {
                        // PNG is lossless, so Android ignores the quality argument of 100.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            benchmarkFragment.context?.let {
                                FileProvider.getUriForFile(it,

                                    "com.ixtafen.quicksketchdrawplus.provider", file)
                            }!!
                        } else {
                            Uri.fromFile(file)
                        }
                        benchmarkFragment.setImageUriValue(uri)
                        benchmarkFragment.setImageNameValue(file.name)
                        benchmarkFragment.setImageTimeValue(timeStamp)
                        val time = benchmarkFragment.getImageTimeOf()

                        if (time != null) {
                            // Formats the stored time with the default locale's date and time
                            // style.
                            benchmarkFragment.setImageTimeTextValue(DateFormat.getDateTimeInstance().format(time))
                        }
                        Log.d("file123", "file saved successfully")

                    } catch (e: IOException) {
                        e.printStackTrace()
                        entry.setEnabled(false)
                    } finally {
                        // Flushes and closes the stream whether or not the compress succeeded.
                        try {
                            fos.flush()
                            fos.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                    entry.setEnabled(false)


            }
            withContext(Dispatchers.Main) {
            }
        }
    }

    class SaveImageToDbTask(private val imageName:String,private val imagePath:String,private val imageTimeText:String,private val timeMillis:Long,private val appContext: Context,
                            private val benchmarkFragment: BenchmarkFragment) {
        // Stores the image record in the database, then confirms on the main thread.

        suspend fun run(){
            try {
                val context = WeakReference(appContext).get()
                // Reuses the fragment's database unless it is null or reports a context status of
                // "NULL".
                if(benchmarkFragment.getDatabase()!=null && benchmarkFragment.getDatabase()?.getContextStatus()!="NULL") {
                    benchmarkFragment.getDatabase()
                        ?.saveImage(imageName,imagePath,imageTimeText,timeMillis)

                }else{
                    // Stores the new database on the fragment so later saves reuse it.
                    benchmarkFragment.setDatabase( HistoryDatabase(context))
                    benchmarkFragment.getDatabase()
                        ?.saveImage(imageName,imagePath,imageTimeText,timeMillis)

                }
                // The snackbar touches views, so it is posted on the main dispatcher. An exception
                // thrown before this point skips it.
                withContext(Dispatchers.Main){
                    benchmarkFragment.showSnackbar(appContext, "Saved image to app's internal storage.")
                }
            }catch (e:Exception){
                e.printStackTrace()
            }

        }

    }

    /**
     * requireView and requireActivity throw IllegalStateException when the fragment has no view or
     * is detached. The snackbar is anchored to main_edit_tool so it appears above that view.
     */
    fun showSnackbar(context: Context,snackText:String){
        val snackbar= Snackbar.make(context, requireView(), snackText, Snackbar.LENGTH_SHORT)
        snackbar.setAnchorView(requireActivity().findViewById<View>(R.id.main_edit_tool))
        // The handler is empty, so tapping OKAY only dismisses the snackbar.
        snackbar.setAction("OKAY") { v ->

        }
        snackbar.show()
    }
}
