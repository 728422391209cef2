/*
 * Presents an about screen: onCreateView inflates the layout, and onViewCreated fills the footer
 * text, loads the logo with Glide and binds each button to a companion helper that receives the
 * fragment itself. The helpers either replace this fragment with FragmentSketchImage or launch an
 * ACTION_VIEW intent for a browser or market app, and rating also stores a flag in AppPreferences.
 * appContext is the shared state: onViewCreated sets it to the host activity, and rateApp and
 * showEasterEgg dereference it with !!, so they rely on that having run first. showSnackbar tints
 * its snackbar from the stored theme name.
 */
package about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.ixtafen.quicksketchdrawplus.MainActivity
import com.ixtafen.quicksketchdrawplus.R
import device.AppPreferences

class AboutFragment : Fragment() {
    /**
     * Adds nothing to the bundle; it only logs after the default state has been saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            Log.d("Onsaved","saved");
        } catch (exception: Exception) {
            Log.d("Exception","Handled")
        }
    }

    /**
     * Host activity captured in onViewCreated; it stays null if the view is created while the
     * fragment is not added.
     */
    private var appContext: Context? = null

    companion object
    {
        // Back action: clears MainActivity.stackFragments when its status is 0, then swaps a new
        // FragmentSketchImage in place of this fragment; any failure in the transaction is only
        // logged.
        private fun openSketchFragment(aboutFragment: AboutFragment, view: View)
        {
            if (MainActivity.stackFragments.status == 0) {
                MainActivity.stackFragments.clear()
            }
            try {
                val fm = aboutFragment.requireActivity()
                    .supportFragmentManager
                val ft = fm.beginTransaction()
                // No enter animation (0), while the outgoing fragment fades out.
                ft.setCustomAnimations(
                    0, R.animator.fragment_exit_fade_out
                )

                ft.replace(
                    R.id.mainActivityFragment,
                    FragmentSketchImage(), "Fragment_Replace_BenchmarkView"
                )
                // No back stack entry is recorded, so popping the stack cannot bring this screen
                // back.
                ft.disallowAddToBackStack()
                ft.commit()
            } catch (e: Exception) {
                Log.d("ExceptionHandled","Exception Handled")
            }
        }

        private fun openDeveloperPage(aboutFragment: AboutFragment, view: View)
        {
            try {
                // Opens the developer's store listing in whatever app handles the URL; if none
                // does, the exception is only logged.
                val launchBrowser = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                )
                aboutFragment.startActivity(launchBrowser)
            } catch (exception: Exception) {
                Log.d("Exception Handled","Exception Handled")
            }
        }

        private fun openWebsite(aboutFragment: AboutFragment, view: View)
        {
            val websiteURL =
                "https://app-site.example/home"
            val launchBrowser = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(websiteURL)
            )
            try {
                aboutFragment.startActivity(launchBrowser)
            } catch (exception: Exception) {
                Log.d("Exception Handled","Exception Handled")
            }
        }

        private fun rateApp(aboutFragment: AboutFragment, view: View)
        {
            try {
                // Builds a market: URI from the running package name, so the listing opened is
                // this app's own.
                val rateUri = Uri.parse("market://details?id=" + aboutFragment.requireActivity().packageName)
                val rateIntent = Intent(Intent.ACTION_VIEW, rateUri)
                // The rated flag is written before the intent starts, so it is stored even when no
                // market app is found and the catch shows a snackbar instead.
                AppPreferences.putString(
                    aboutFragment.appContext!!,
                    "RATE_DIALOG_RATED",
                    "True"
                )
                aboutFragment.startActivity(rateIntent)
            } catch (exception: ActivityNotFoundException) {
                aboutFragment.showSnackbar(
                    "Unable to find Market App",
                    aboutFragment.appContext!!
                )
            }
        }

        // Long-press handler: shows a toast and returns false, so the long click is reported as
        // not consumed.
        private fun showEasterEgg(aboutFragment: AboutFragment, view: View): Boolean
        {
            try {
                Toast.makeText(
                    aboutFragment.appContext!!,
                    "Congratulations! You have found an Easter Egg.",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (exception: Exception) {
                Log.d("Exception Handled", "Exception Handled")
            }
            return false
        }
    }

    /**
     * Shows a short snackbar anchored on the activity's linearlayout_fragment_layout view; a
     * missing view, null text or null activity makes a !! throw, which the outer catch turns into
     * a printed stack trace with no snackbar. The theme name picks the tint: for example
     * NIGHT_MODE_AMOLED maps to 2 and the AMOLED colour, and any other value maps to 0 and the day
     * colour.
     */
    fun showSnackbar(
        text: String?,
        context: Context
    ) {
        try {
            val view : LinearLayout? =
                activity?.findViewById(R.id.linearlayout_fragment_layout)
            val snackbar =
                Snackbar.make(view!!, text!!, Snackbar.LENGTH_SHORT)
            val snackbarView = snackbar.view
            val themeName: String =
                AppPreferences.getString(context, "Current_Theme")
            // 0: day mode, 1: night mode, 2: AMOLED night mode
            val theme = if (themeName == "NIGHT_MODE") {
                1
            } else if (themeName == "NIGHT_MODE_AMOLED") {
                2
            } else {
                0
            }
            try {
                when (theme) {
                    1 -> snackbar.setBackgroundTint(
                        ContextCompat.getColor(
                            context,
                            R.color.mySnackbarBackgroundColorNightMode
                        )
                    )
                    2 -> snackbar.setBackgroundTint(
                        ContextCompat.getColor(
                            context,
                            R.color.mySnackbarBackgroundColorAMOLEDNightMode
                        )
                    )
                    else -> snackbar.setBackgroundTint(
                        ContextCompat.getColor(
                            context,
                            R.color.mySnackbarBackgroundColor
                        )
                    )
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            // The snackbar is shown only while the activity is not finishing; the text is centered
            // afterwards on the already created view.
            if (!activity?.isFinishing!!) {
                snackbar.show()
            }
            val textView: TextView = snackbarView.findViewById(R.id.snackbar_text)
            textView.gravity = Gravity.CENTER_HORIZONTAL
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ender: TextView = view.findViewById(R.id.about_Ender)
        val logo: ImageView = view.findViewById(R.id.splash_logo_About_Fragment)
        val backButton: Button = view.findViewById(R.id.about_back_Button)
        val otherApps: Button = view.findViewById(R.id.other_Apps)
        val rateApp: Button = view.findViewById(R.id.rate_App_About)
        val privacyPolicy: Button = view.findViewById(R.id.about_privacy_Policy)

        // Views are looked up first, but nothing is bound and appContext stays unset if the
        // fragment is no longer attached.
        if (!this.isAdded) {
            return
        }
        appContext = activity
        // API 24 and later pass FROM_HTML_MODE_LEGACY; older releases use the one-argument form,
        // both turning the HTML character entity into a Spanned.
        val emoji: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml("&#x2665", Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml("&#x2665")
        }

        ender.text = "Made with $emoji for Android."
        AppPreferences.getString(appContext!!, "Current_Theme")
        // A Glide failure is only logged, leaving the ImageView as the layout defined it.
        try {
            Glide.with(appContext!!)
                .load(R.drawable.splash_without_shadow)

                .into(logo)
        } catch (e: Exception) {
            Log.d("Glide", e.toString())
        }
        // Each listener passes this fragment to a static companion helper, which reaches the
        // activity and appContext through it.
        backButton.setOnClickListener { view -> openSketchFragment(this, view) }
        otherApps.setOnClickListener { view -> openDeveloperPage(this, view) }
        privacyPolicy.setOnClickListener { view -> openWebsite(this, view) }
        rateApp.setOnClickListener { view -> rateApp(this, view) }
        ender.setOnLongClickListener { view -> showEasterEgg(this, view) }
    }
}
