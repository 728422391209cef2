/*
 * Lists saved sketch images from a history database in a RecyclerView and lets the user delete one
 * image or clear them all. onCreateView inflates the binding, then onViewCreated opens the
 * database, shows the progress layout, wires the clear button and calls loadImages. loadImages
 * reads rows on Dispatchers.Default and switches to the main thread to attach the adapter or show
 * the empty text. Single deletes arrive through onDeleteImage from the adapter, and clear-all
 * arrives through a confirmation dialog; both remove database rows and files under filesDir/images
 * in the background, then update the adapter and show a themed Snackbar. The fields database,
 * adapter, imageList and binding are shared between these background coroutines and the UI thread,
 * and onDestroyView closes the database in the background and nulls the binding.
 */
package about

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.ixtafen.quicksketchdrawplus.R
import device.AppPreferences
import app.savedimages.ImageHistoryAdapter
import history.HistoryDatabase
import history.HistoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.listeners.ImageActionListener
import databinding.SavedImagesHistoryBinding
import java.io.File
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext

/**
 * Passes itself to ImageHistoryAdapter as the ImageActionListener and acts as its own
 * CoroutineScope, so every launch here runs in the scope built from MainScope.
 */
class SavedImagesHistoryFragment : Fragment(), ImageActionListener,
    CoroutineScope {
    /**
     * Holds the host activity from onViewCreated onward and is null before that; the dialog, clear
     * and snackbar paths dereference it with !!.
     */
    private var context: Context? = null
    private var progressDialog: AlertDialog? = null

    private var database: HistoryDatabase? = null
    /**
     * The rows from the last read in loadImages, written on a background thread; it keeps its old
     * value when database is null.
     */
    private var imageList: List<HistoryItem?>? = null
    /**
     * Replaced by each loadImages run and null until the first run builds it;
     * onClearHistoryClicked reads it with !!, so the load must have finished before that click.
     */
    private var adapter: ImageHistoryAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Kept as a field so the cancel and confirm handlers can dismiss the same dialog they were
     * attached to.
     */
    private var deleteDialog: AlertDialog? = null

    /**
     * Set in onCreateView and cleared at the end of onDestroyView; each binding!! here assumes the
     * view still exists.
     */
    private var binding: SavedImagesHistoryBinding? = null


    /**
     * MainScope combines a SupervisorJob with Dispatchers.Main, so a failing child does not cancel
     * the others, and a launch with no dispatcher runs on the UI thread.
     */
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Null and false both hide the layout; only true shows it.
     */
    private fun setProgressVisible(progress: Boolean?) {

        val isProgress: Boolean = (progress == true)

        if (isProgress) {
            binding!!.progressLayout?.visibility = View.VISIBLE
        } else {
            binding!!.progressLayout?.visibility = View.GONE
        }
        // View binding makes progressLayout nullable when some layout variant lacks it, and in
        // that case the method does nothing.
        val progressLayout: LinearLayout = binding!!.progressLayout ?: return
        progressLayout.visibility = if (isProgress) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing when the adapter is empty; otherwise it builds a confirmation dialog from a
     * custom layout.
     */
    private fun onClearHistoryClicked(clickedView: View) {
        if (adapter!!.itemCount > 0) {
            val dialogContext = context
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(
                dialogContext!!, R.style.ThemeDialogAlertCurvedStyle
            )

            val dvLayoutInflater =
                LayoutInflater.from(context)
            // Inflates with a null parent because the AlertDialog hosts the view.
            val dialogView: View =
                dvLayoutInflater.inflate(R.layout.historyclearconfirmationdialog, null)
            dialogBuilder.setView(dialogView)

            val clearAllButton: Button =
                dialogView.findViewById<View>(R.id.clear_dataBenchmarkBHistoryBtn) as Button

            val cancelButton: Button =
                dialogView.findViewById<View>(R.id.cancel_dialog_clearBenchmarkBHistorydataBtn) as Button

            cancelButton.setOnClickListener { view -> onCancelDialogClicked(view) }
            clearAllButton.setOnClickListener { view -> onConfirmClearClicked(view) }

            // Turning off cancel-on-outside-touch means stray taps cannot dismiss the dialog; the
            // two buttons close it.
            deleteDialog = dialogBuilder.create()
            if (deleteDialog != null) {
                deleteDialog!!.setCanceledOnTouchOutside(false)
            }

            // requireActivity throws when the fragment is detached, and the catch logs that case
            // instead of crashing.
            try {
                if (!requireActivity().isFinishing()) {
                    deleteDialog?.show()
                }
            } catch (e: Exception) {
                Log.d("Exception Handled", "Handled")
            }
        }
    }

    private fun onCancelDialogClicked(view: View?) {
        deleteDialog?.dismiss()
    }

    /**
     * Dismisses the dialog first, then starts the background clear.
     */
    private fun onConfirmClearClicked(view: View?) {
        deleteDialog?.dismiss()
        deleteAllImages(context!!)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns early when the fragment is not attached, so context stays null.
        if (!isAdded) {
            return
        }
        context = activity

        try {
            // A new HistoryDatabase is opened for each view creation; onDestroyView closes it.
            database = HistoryDatabase(requireContext())
            layoutManager = LinearLayoutManager(context)
            // The progress layout stays visible until the main-thread block in loadImages hides
            // it.
            setProgressVisible(true)

            binding!!.clearHistoryButton.setOnClickListener { clickedView -> onClearHistoryClicked(clickedView) }
            loadImages(context!!)


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Reads the history off the main thread, builds a new adapter, then applies it and sets view
     * visibility on the UI thread.
     */
    fun loadImages(con: Context) {
        launch(Dispatchers.Default) {
            // Retrieve stuff in background
            try {
                // The WeakReference is read back at once while con is still strongly held, so
                // get() returns con.
                val context = (WeakReference(con).get())!!

                if (database != null) {
                    imageList = database?.history
                }

                if (imageList != null) {
                    // Gives the adapter its own ArrayList instead of imageList itself; a null list
                    // yields an empty adapter.
                    val adapterItems = ArrayList<HistoryItem?>()
                    adapterItems.addAll(imageList!!)
                    adapter = ImageHistoryAdapter(context, adapterItems, this@SavedImagesHistoryFragment)
                } else {
                    val adapterItems = ArrayList<HistoryItem?>()
                    adapter = ImageHistoryAdapter(context, adapterItems, this@SavedImagesHistoryFragment)
                }

                withContext(Dispatchers.Main) {
                    // back on ui thread
                    binding!!.recyclerView?.layoutManager = layoutManager
                    Log.d("response1", "adapter itemcount : " + adapter?.itemCount)
                    // With zero rows, the empty text shows and the recycler is hidden; with rows,
                    // the adapter is attached and the controls and clear button become visible.
                    if ((adapter?.itemCount)!! > 0) {
                        binding!!.recyclerView?.adapter = adapter
                        binding!!.historyControls.visibility = View.VISIBLE
                        binding!!.clearHistoryButton.visibility = View.VISIBLE
                    } else {
                        binding!!.emptyText?.visibility = View.VISIBLE
                        binding!!.recyclerView?.visibility = View.GONE
                    }

                    setProgressVisible(false)
                    // Pull-to-refresh is switched off after every load.
                    binding!!.swipeRefreshLayout?.isEnabled = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Removes every image file and history row in the background, then empties the adapter and
     * updates the visibility of views.
     */
    fun deleteAllImages(appContext: Context) {
        launch(Dispatchers.Default) {
            val reference = WeakReference(appContext)

            try {
                val referencedContext = reference.get()

                try {
                    // Each row's file goes too, from the folder that deleteImage removes one from.
                    database?.history?.forEach { File(referencedContext?.getFilesDir().toString() + "/images/" + it.name).delete() }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Uses its own try block, so a failure while deleting files still lets the rows be
                // cleared.
                try {
                    database?.clearHistory()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                withContext(Dispatchers.Main) {
                    // back on ui thread
                    if (!requireActivity().isFinishing()) {
                        progressDialog?.dismiss()
                    }

                    try {
                        // clearAll empties the adapter's items, and notifyDataSetChanged redraws
                        // the list.
                        adapter?.clearAll()
                        adapter?.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Uses the fragment's context field, not appContext, for colours and theme
                    // lookup.
                    showSnackbar("Cleared entire sketchbook", context!!)

                    // After the clear, the empty text shows and the clear button and controls
                    // hide; the recycler keeps its visibility.
                    binding!!.emptyText?.visibility = View.VISIBLE
                    binding!!.clearHistoryButton.visibility = View.GONE
                    binding!!.historyControls.visibility = View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Removes one database row and its file in separate try blocks, so either step can fail alone;
     * for x.png the file is filesDir/images/x.png.
     */
    fun deleteImage(appContext: Context, nameOfImage: String) {
        launch(Dispatchers.Default) {
            val reference = WeakReference(appContext)

            try {
                val referencedContext = reference.get()

                try {
                    database?.deleteImage(nameOfImage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // delete the image file
                try {
                    val imagesDir = File(referencedContext?.getFilesDir().toString() + "/images")

                    val imageFile =
                        File(imagesDir.path + "/" + nameOfImage)

                    // A missing file is skipped silently and nothing is logged.
                    if (imageFile.exists()) {
                        imageFile.delete()
                        try {
                            Log.d("imgoper1", "image deleted from : " + imageFile.getPath())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                withContext(Dispatchers.Main) {
                    // back on ui thread
                    if (!requireActivity().isFinishing()) {
                        progressDialog?.dismiss()
                    }

                    try {
                        // Removes the entry by name and redraws, which keeps the list in step with
                        // the deleted row.
                        adapter?.removeImage(nameOfImage)
                        adapter?.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                    showSnackbar("Deleted image from sketchbook", context!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reached through the adapter; calls are ignored while context is still null, that is, before
     * onViewCreated.
     */
    override fun onDeleteImage(imageName: String) {
        if (context != null) {
            deleteImage(context!!, imageName)
        }
    }


    /**
     * Anchors a short Snackbar on the activity's linearlayout_fragment_layout and tints it from
     * the Current_Theme preference: NIGHT_MODE gives 1, NIGHT_MODE_AMOLED gives 2, and any other
     * value gives 0, the default colour.
     */
    fun showSnackbar(message: String?, context: Context) {
        try {
            val hostActivity = activity
            // When the activity or view is missing, !! throws and the outer catch ends the method,
            // so no snackbar appears.
            val linearLayout =
                hostActivity?.findViewById<LinearLayout>(R.id.linearlayout_fragment_layout)!!
            if (linearLayout != null) {
                val snack: Snackbar = Snackbar.make(linearLayout, message!!, Snackbar.LENGTH_SHORT)
                val snackview = snack.view

                val theme = AppPreferences.getString(context, "Current_Theme")
                var j: Int = 0
                if (theme == "NIGHT_MODE") {
                    j = 1
                } else if (theme == "NIGHT_MODE_AMOLED") {
                    j = 2
                }

                // If the tint lookup fails, the error is logged and the snackbar still shows with
                // its default colour.
                try {
                    snack.setBackgroundTint(
                        when (j) {
                            1 -> ContextCompat.getColor(context, R.color.mySnackbarBackgroundColorNightMode)
                            2 -> ContextCompat.getColor(context, R.color.mySnackbarBackgroundColorAMOLEDNightMode)
                            else -> ContextCompat.getColor(context, R.color.mySnackbarBackgroundColor)
                        }
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                if (false == activity!!.isFinishing()) {
                    snack.show()
                }


                // Centres the message text horizontally after show, on the same snackbar view.
                val snacktextview = snackview.findViewById<View>(R.id.snackbar_text) as TextView

                snacktextview.setGravity(Gravity.CENTER_HORIZONTAL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The container supplies layout params, and attaching is left to the fragment manager.
        binding = SavedImagesHistoryBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        Log.d("Filemanager12 ", "Ondestory called")

        // Dismisses a progress dialog that is still showing before the view goes away.
        try {
            if (progressDialog != null) {
                if (progressDialog?.isShowing()!!) {
                    progressDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            // Closes the database in a background coroutine; the scope is not cancelled here, so
            // the close still runs after the view is gone.
            launch(Dispatchers.Default) {
                // Close the database in background
                try {
                    if (database != null) {
                        database?.close()
                        Log.d("db1", "Closed database saved articles")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        super.onDestroyView()
        // Main-thread blocks that run after this point hit binding!! and end in their own catch
        // blocks.
        binding = null
    }

}
