/*
 * Builds the settings screen: it binds its views, reads stored preferences into fields and routes
 * each button, switch and dialog event to a private handler in the companion object, which
 * receives the fragment explicitly. Theme choice, the match-system-theme flag, the benchmark file
 * count and purchase state are all kept as strings or ints in AppPreferences. The theme dialog and
 * the pro dialog share one dialog field, and pendingAction records which one is open.
 * onSaveInstanceState stores that as a bundle flag so onViewCreated can reopen the same dialog
 * after the fragment is recreated. Leaving the screen always swaps in FragmentSketchImage.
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
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ixtafen.quicksketchdrawplus.MainActivity
import com.ixtafen.quicksketchdrawplus.R
import databinding.SettingsBinding
import device.AppPreferences
import device.DeviceInfo
import device.MainFragmentListener
import callbacks.ScreenHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

// Coroutine scope of this fragment, delegated to MainScope
class SettingsFragment : Fragment(), CoroutineScope by MainScope() {

	/**
	 * Handlers sit here and take the SettingsFragment as a parameter, so they reach its private
	 * fields through that instance rather than through an implicit receiver.
	 */
	companion object {

		/**
		 * Both branches end in the same replace transaction. The first branch runs only when the
		 * stack status is -1 and a theme-change recreate flag is stored as "Yes". It clears that
		 * flag first, both in preferences and on the host activity.
		 */
		private fun onBackButtonClicked(fragment: SettingsFragment, view: View) {
			// appContext is set only in onViewCreated while the fragment is added, so this handler
			// relies on that having run.
			val recreatedThemeChanged = AppPreferences.getString(fragment.appContext!!, "ACTIVITY_RECREATED_THEME_CHANGED")
			// Example: with status -1 and the flag "Yes", the flag is reset to "No" before
			// leaving. With status -1 and the flag "No", the else branch runs and leaves the stack
			// untouched, because only status 0 clears it.
			if (MainActivity.stackFragments.getStatus() == -1 && recreatedThemeChanged == "Yes") {
				AppPreferences.putString(fragment.appContext!!, "ACTIVITY_RECREATED_THEME_CHANGED", "No")
				try {
					if (fragment.activity != null) {
						(fragment.activity as ScreenHost).clearRecreatedFlag()
					}
				} catch (e: Exception) {
					Log.d("Variables Exception", "Variables reset Exception")
				}
				Log.d("insidethis1new", "insidethis")
				try {
					// commitAllowingStateLoss lets the replace go through even after the activity
					// has saved its state. The exception handler covers requireActivity throwing
					// when the fragment is detached.
					val fragmentTransaction = fragment.requireActivity().supportFragmentManager.beginTransaction()
					fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_fade_in, 0)
					fragmentTransaction.replace(R.id.mainActivityFragment, FragmentSketchImage(), "Fragment_Replace_BenchmarkView")
					fragmentTransaction.commitAllowingStateLoss()
				} catch (e: Exception) {
					Log.d("ExceptionHandled", "exception handled")
				}

			}

			else {
				// At index 0 the fragment stack is reset before returning to the sketch screen.
				if (MainActivity.stackFragments.getStatus() == 0) {
					MainActivity.stackFragments.clear()
				}
				try {
					val fragmentTransaction = fragment.requireActivity().supportFragmentManager.beginTransaction()
					fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_fade_in, 0)
					fragmentTransaction.replace(R.id.mainActivityFragment, FragmentSketchImage(), "Fragment_Replace_BenchmarkView")
					fragmentTransaction.commitAllowingStateLoss()
				} catch (e: Exception) {
					Log.d("ExceptionHandled", "exception handled")
				}

			}

		}

		/**
		 * The flag is set before the dialog is shown, so onSaveInstanceState can tell which dialog
		 * is open.
		 */
		private fun onThemeButtonClicked(fragment: SettingsFragment, view: View) {
			fragment.pendingAction = "THEME_CHANGE"
			fragment.showThemeDialog()
		}

		/**
		 * Exactly one radio button is read, in the order listed. Each day theme writes both
		 * Current_Theme and Previous_Theme. The three night themes write only Current_Theme, so
		 * Previous_Theme keeps the last day theme. If nothing is checked, no theme key changes,
		 * but the flags below are still written and the activity is still recreated.
		 */
		private fun onThemeDialogOk(blue: RadioButton, settings: SettingsFragment, red: RadioButton, gray: RadioButton,
		                           purple: RadioButton, teal: RadioButton, indigo: RadioButton, pink: RadioButton, orange: RadioButton,
		                           nightMode: RadioButton, blueNight: RadioButton, grayNight: RadioButton, dynamicTheme: RadioButton,
		                           view: View) {

			if (blue.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "HORIZON_BLUE")
				AppPreferences.putString(settings.appContext!!, "Previous_Theme", "HORIZON_BLUE")
				settings.themeStatusText?.text = "Inactive"
			}

			else if (red.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "FIRE_RED")
				AppPreferences.putString(settings.appContext!!, "Previous_Theme", "FIRE_RED")
				settings.themeStatusText?.text = "Inactive"
			}

			else if (gray.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "ROCKET_GREY")
				AppPreferences.putString(settings.appContext!!, "Previous_Theme", "ROCKET_GREY")
				settings.themeStatusText?.text = "Inactive"
			}

			else if (purple.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "DEEP_PURPLE")
				AppPreferences.putString(settings.appContext!!, "Previous_Theme", "DEEP_PURPLE")
				settings.themeStatusText?.text = "Inactive"
			}

			else if (teal.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "CALM_TEAL")
				AppPreferences.putString(settings.appContext!!, "Previous_Theme", "CALM_TEAL")
				settings.themeStatusText?.text = "Inactive"
			}

			else if (indigo.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "COSMIC_INDIGO")
				AppPreferences.putString(settings.appContext!!, "Previous_Theme", "COSMIC_INDIGO")
				settings.themeStatusText?.text = "Inactive"
			}

			else if (pink.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "DEEP_PINK")
				AppPreferences.putString(settings.appContext!!, "Previous_Theme", "DEEP_PINK")
				settings.themeStatusText?.text = "Inactive"
			}

			else if (orange.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "SOLAR_ORANGE")
				AppPreferences.putString(settings.appContext!!, "Previous_Theme", "SOLAR_ORANGE")
				settings.themeStatusText?.text = "Inactive"
			}

			else if (nightMode.isChecked) {
				// Any night theme marks the status text "Active", which matches the check
				// onViewCreated uses for the same three values.
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "NIGHT_MODE")
				settings.themeStatusText?.text = "Active"
			}

			else if (blueNight.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "NIGHT_BLUE_MODE")
				settings.themeStatusText?.text = "Active"
			}

			else if (grayNight.isChecked) {
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "NIGHT_GRAY_MODE")
				settings.themeStatusText?.text = "Active"
			}

			else if (dynamicTheme.isChecked) {
				// The dynamic theme updates only the stored theme and leaves the status text as it
				// was.
				AppPreferences.putString(settings.appContext!!, "Current_Theme", "MATERIAL_DYNAMIC_THEME")
			}

			// The dialog is dismissed before recreate(). Otherwise it would still be showing when
			// onSaveInstanceState runs and would reopen after the rebuild.
			settings.dialog?.dismiss()

			// These flags are written before recreate() so they are already stored when the
			// activity is rebuilt. Choosing a theme by hand always switches MATCH_SYSTEM_THEME
			// off.
			AppPreferences.putString(settings.appContext!!, "THEME_CHANGED_ACTION", "Yes")

			AppPreferences.putString(settings.appContext!!, "MATCH_SYSTEM_THEME", "FALSE")

			// The activity null check and the catch keep a detached fragment from throwing out of
			// the click listener.
			try {
				if (settings.activity != null) {
					settings.requireActivity().recreate()
				}
			} catch (e: Exception) {
				Log.d("Exception", "Exception Handled")
			}

		}

		/**
		 * If the host activity does not implement MainFragmentListener, the cast fails and the
		 * exception is logged rather than crashing.
		 */
		private fun onRestoreIapClicked(fragment: SettingsFragment, view: View) {
			try {
				if (fragment.activity != null) {
					(fragment.activity as MainFragmentListener).restorePurchases()
				}
			} catch (e: Exception) {
				e.printStackTrace()
				Log.d("IAP Exception", "IAP Exception")
			}

		}

		/**
		 * Acts only when the stored purchase state is exactly "NOT_PURCHASED". It re-reads the
		 * pending flag from preferences, so a pending purchase shows a snackbar instead of
		 * starting a new purchase flow.
		 */
		private fun onRemoveAdsDialogUpgrade(fragment: SettingsFragment, view: View) {
			if (AppPreferences.getString(fragment.appContext!!, "INAPP_PURCHASE") == "NOT_PURCHASED") {
				try {
					fragment.purchasePending = AppPreferences.getString(
							fragment.appContext!!,
							"PRODUCT_PURCHASED_AND_PENDING") == "True"
				} catch (e: Exception) {
					e.printStackTrace()
				}

				try {
					// If reading the flag above threw, purchasePending keeps its earlier value,
					// which starts as false.
					if (fragment.purchasePending!!) {
						fragment.showSnackbar("Your purchase is pending. You'll be notified once when the purchase is complete.",
								fragment.appContext!!)
					} else {
						if (fragment.activity != null) {
							(fragment.activity as MainFragmentListener).restoreProPurchases()

						}
					}
				} catch (e: Exception) {
					Log.d("IAP Exception", "IAP Exception")
				}

			}
		}

		/**
		 * Setting pendingAction to a blank string stops onSaveInstanceState from storing either
		 * dialog flag.
		 */
		private fun onThemeDialogCancel(fragment: SettingsFragment, view: View) {
			fragment.dialog?.dismiss()
			fragment.pendingAction = " "
		}

		/**
		 * isPressed limits these writes to changes made by the user's touch, not to checked states
		 * set in code.
		 */
		private fun onMatchSystemThemeToggled(fragment: SettingsFragment, buttonView: CompoundButton, isChecked: Boolean) {
			if (buttonView.isPressed) {
				if (isChecked) {
					// A write happens only when the stored value is the exact opposite string. For
					// example, if MATCH_SYSTEM_THEME holds neither "FALSE" nor "True", toggling
					// the switch changes nothing in preferences or in matchSystemThemeValue.
					if (AppPreferences.getString(fragment.appContext!!, "MATCH_SYSTEM_THEME") == "FALSE") {
						AppPreferences.putString(fragment.appContext!!, "MATCH_SYSTEM_THEME", "True")
						fragment.matchSystemThemeValue = "True"
					}
				} else if (!isChecked) {
					if (AppPreferences.getString(fragment.appContext!!, "MATCH_SYSTEM_THEME") == "True") {
						AppPreferences.putString(fragment.appContext!!, "MATCH_SYSTEM_THEME", "FALSE")
						fragment.matchSystemThemeValue = "FALSE"
					}
				}
			}
		}

		/**
		 * The pending flag is re-read on each click, so a purchase that completed elsewhere is
		 * seen here without reopening the screen.
		 */
		private fun onRemoveAdsClicked(fragment: SettingsFragment, view: View) {
			try {
				fragment.purchasePending = AppPreferences.getString(
						fragment.appContext!!,
						"PRODUCT_PURCHASED_AND_PENDING") == "True"
			} catch (e: Exception) {
				e.printStackTrace()
			}

			// A pending purchase shows the snackbar message. Otherwise the pro dialog opens, and
			// that dialog sets pendingAction itself.
			if (fragment.purchasePending!!) {
				fragment.showSnackbar("Your purchase is pending. You'll be notified once when the purchase is complete.",
						fragment.appContext!!)
			} else {
				fragment.showProDialog()
			}
		}

		/**
		 * Same reset as the theme cancel, because both dialogs share the dialog and pendingAction
		 * fields.
		 */
		private fun onProDialogCancel(fragment: SettingsFragment, view: View) {
			fragment.dialog?.dismiss()
			fragment.pendingAction = " "
		}

		/**
		 * Same press-and-exact-string rule as the match-system-theme handler, applied to
		 * SAVE_BENCHMARK_HISTORY with the values "True" and "FALSE".
		 */
		private fun onSaveHistoryToggled(fragment: SettingsFragment, buttonView: CompoundButton, isChecked: Boolean) {
			if (buttonView.isPressed) {
				if (isChecked) {
					if (AppPreferences.getString(fragment.appContext!!, "SAVE_BENCHMARK_HISTORY") == "FALSE") {
						AppPreferences.putString(fragment.appContext!!, "SAVE_BENCHMARK_HISTORY", "True")
						fragment.saveHistoryValue = "True"
					}
				} else if (!isChecked) {
					if (AppPreferences.getString(fragment.appContext!!, "SAVE_BENCHMARK_HISTORY") == "True") {
						AppPreferences.putString(fragment.appContext!!, "SAVE_BENCHMARK_HISTORY", "FALSE")
						fragment.saveHistoryValue = "FALSE"
					}
				}
			}
		}

		/**
		 * Dismisses the dialog before anything else, so it closes even when the purchase is
		 * already recorded and nothing more happens.
		 */
		private fun onProDialogUpgrade(fragment: SettingsFragment, view: View) {
			fragment.dialog?.dismiss()

			if (AppPreferences.getString(fragment.appContext!!, "INAPP_PURCHASE") == "NOT_PURCHASED") {
				try {
					if (fragment.activity != null) {
						(fragment.activity as MainFragmentListener).restoreProPurchases()
					}
				} catch (e: Exception) {
					Log.d("IAP Exception", "IAP Exception")
				}

			}
		}

	}

	// ViewBinding
	private var _binding: SettingsBinding? = null
	/**
	 * Valid only between onCreateView and onDestroyView, because _binding is null outside that
	 * window.
	 */
	private val binding get() = _binding!!

	/**
	 * Set to the host activity in onViewCreated and used as the Context for every preference read
	 * and write.
	 */
	private var appContext: Context? = null

	/**
	 * Compared with "True". Together with INAPP_PURCHASE, it decides whether pro features show as
	 * owned.
	 */
	private var installedFromPlay : String? = ""

	/**
	 * Holds whichever dialog was created last, theme or pro. The save and destroy callbacks only
	 * check this field.
	 */
	private var dialog: AlertDialog? = null
	/**
	 * Read by showThemeDialog to pre-check a radio button and pick the lock icon, so onViewCreated
	 * must run before the dialog opens.
	 */
	private var currentTheme: String? = null
	private var purchasePending: Boolean? = false
	/**
	 * Holds "THEME_CHANGE", "REMOVE_ADS" or a single space. It is read only together with
	 * dialog.isShowing when state is saved.
	 */
	private var pendingAction: String? = null

	private var backButton: Button? = null
	private var removeAdsButton: Button? = null

	private var matchSystemSwitch: SwitchMaterial? = null
	/**
	 * Mirrors the stored MATCH_SYSTEM_THEME string and is updated only when the toggle handler
	 * writes preferences.
	 */
	private var matchSystemThemeValue: String? = null
	private var saveHistorySwitch : SwitchMaterial? = null
	private var saveHistoryValue: String? = null
	private var benchmarkSeekBar: SeekBar? = null
	private var iapStatusText: TextView? = null
	private var themeStatusText: TextView? = null
	private var restoreIapButton: Button? = null
	private var themeButton: Button? = null

	@SuppressLint("SetTextI18n")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

		super.onViewCreated(view, savedInstanceState)

		backButton = view.findViewById<View>(R.id.settings_Back_Button) as Button
		themeButton = view.findViewById<View>(R.id.theme_Settings_TextView) as Button
		themeStatusText = view.findViewById<View>(R.id.text_NightMode) as TextView
		restoreIapButton = view.findViewById<View>(R.id.settings_Restore_IAP) as Button
		removeAdsButton = view.findViewById<View>(R.id.remove_Ads_Settings) as Button
		iapStatusText = view.findViewById<View>(R.id.text_IAP_Purchased) as TextView

		matchSystemSwitch = view.findViewById<View>(R.id.switch_match_system_theme) as com.google.android.material.switchmaterial.SwitchMaterial

		// Starts as a blank string, so no dialog flag is saved until a dialog sets its own action.
		pendingAction = " "

		// All preference reads and listeners depend on the activity being available, so nothing
		// below runs if the fragment is not added.
		val isFragmentAttached = this.isAdded

		if (isFragmentAttached) {
			appContext = activity

			installedFromPlay = AppPreferences.getString(appContext!!, "APP_INSTALLED_FROM_GOOGLE_PLAY")

			saveHistoryValue = AppPreferences.getString(appContext!!, "SAVE_BENCHMARK_HISTORY")

			val benchmarkSettingsCount = AppPreferences.getInt(appContext!!, "BENCHMARK_SETTINGS_FILE_COUNT")

			// Maps the stored count to a bar position: 5000 to 0, 10000 to 1, 15000 to 2. Any
			// other count leaves the progress unchanged.
			when (benchmarkSettingsCount) {
				5000 -> benchmarkSeekBar?.progress = 0

				10000 -> benchmarkSeekBar?.progress = 1

				15000 -> benchmarkSeekBar?.progress = 2
			}

			benchmarkSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

				override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

					// Only user drags write a count. Progress set in code above does not trigger a
					// write, so it never shows a snackbar. Each position writes the inverse of the
					// mapping above, for example 1 writes 10000.
					if (fromUser) {
						when (progress) {
							0 -> {
								AppPreferences.putInt(appContext!!, "BENCHMARK_SETTINGS_FILE_COUNT", 5000)
								showSnackbar("Low preset (5K .txt files)", appContext!!)
							}

							1 -> {
								AppPreferences.putInt(appContext!!, "BENCHMARK_SETTINGS_FILE_COUNT", 10000)
								showSnackbar("Default preset (10K .txt files)", appContext!!)
							}

							2 -> {
								AppPreferences.putInt(appContext!!, "BENCHMARK_SETTINGS_FILE_COUNT", 15000)
								showSnackbar( "High preset (15K .txt files)", appContext!!)
							}
						}
					}
				}

				override fun onStartTrackingTouch(seekBar: SeekBar) {
				}

				override fun onStopTrackingTouch(seekBar: SeekBar) {
				}
			})

			// The checked state is set before the listener is attached, so restoring it cannot
			// trigger a write.
			saveHistorySwitch?.isChecked = saveHistoryValue == "True"

			saveHistorySwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
				onSaveHistoryToggled(this, buttonView, isChecked)
			}

			backButton?.setOnClickListener(View.OnClickListener { view -> onBackButtonClicked(this, view) })

			// Loaded here and re-read in onResume and by each purchase handler.
			purchasePending = AppPreferences.getString(
					appContext!!,
					"PRODUCT_PURCHASED_AND_PENDING") == "True"

			restoreIapButton?.setOnClickListener { view -> onRestoreIapClicked(this, view) }

			// The button is hidden only when the purchase is recorded and the install flag is
			// "True". If either check fails, the button stays and the status text keeps its layout
			// value.
			if (AppPreferences.getString(appContext!!, "INAPP_PURCHASE") == "PURCHASED" && installedFromPlay == "True") {
				removeAdsButton?.visibility = View.GONE
				iapStatusText?.text = "Yes"
			}

			removeAdsButton?.setOnClickListener(View.OnClickListener { view -> onRemoveAdsClicked(this, view) })

			// The status text shows "Active" for exactly the three night themes. Every other
			// stored value, including a missing one, shows "Inactive".
			currentTheme = AppPreferences.getString(appContext!!, "Current_Theme")

			if (currentTheme == "NIGHT_MODE" || currentTheme == "NIGHT_BLUE_MODE" || currentTheme == "NIGHT_GRAY_MODE") {
				themeStatusText?.text = "Active"
			}
			else {
				themeStatusText?.text = "Inactive"
			}

			themeButton?.setOnClickListener(View.OnClickListener { view -> onThemeButtonClicked(this, view) })

			matchSystemThemeValue = AppPreferences.getString(appContext!!, "MATCH_SYSTEM_THEME")

			Log.d("matchSystemThemeStr1", "match system theme :$matchSystemThemeValue")

			// Only the exact string "True" checks the switch, which matches the values written by
			// the toggle handler.
			matchSystemSwitch?.isChecked = matchSystemThemeValue == "True"

			matchSystemSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
				onMatchSystemThemeToggled(this, buttonView, isChecked)
			}

			// Reopen the dialog that was showing before the fragment was recreated
			if (savedInstanceState != null) {
				// Only one dialog reopens. The theme flag is checked first, though
				// onSaveInstanceState writes at most one of the two.
				try {
					val themeDialogOpen = savedInstanceState.getString("THEME_CHANGE")
					val proDialogOpen = savedInstanceState.getString("REMOVE_ADS")

					Log.d("savedinstanceAppManager", "Not null")

					if (themeDialogOpen != null && themeDialogOpen == "TRUE") {
						pendingAction = "THEME_CHANGE"
						showThemeDialog()
					}

					else if (proDialogOpen != null && proDialogOpen == "TRUE") {
						showProDialog()
					}
				} catch (e: Exception) {
					Log.d("Exception", "Handled")
				}

			}

		}

	}

	/**
	 * Inflates the theme picker, locks the two accented night modes unless pro is owned,
	 * pre-checks the current theme and wires OK and Cancel. The resulting dialog is stored in the
	 * shared field.
	 */
	@SuppressLint("SetTextI18n")
	private fun showThemeDialog() {
		val builder = AlertDialog.Builder(appContext!!, R.style.ThemeDialogAlertCurvedStyle)
		val view = LayoutInflater.from(appContext).inflate(R.layout.settings_theme_alertdialog, null)
		builder.setView(view)
		val blueButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Blue) as RadioButton
		val redButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Red) as RadioButton
		val grayButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Gray) as RadioButton
		val purpleButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Purple) as RadioButton
		val tealButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Teal) as RadioButton
		val orangeButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Orange) as RadioButton
		val pinkButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Pink) as RadioButton
		val indigoButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Indigo) as RadioButton
		val nightButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Night) as RadioButton
		val nightBlueButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Night_Blue) as RadioButton
		val nightGrayButton: RadioButton = view.findViewById<View>(R.id.radiotheme_Night_Gray) as RadioButton
		val dynamicThemeButton: RadioButton = view.findViewById<View>(R.id.radiotheme_material_dynamictheme) as RadioButton

		// The dynamic-theme option is made visible only when DeviceInfo.isAndroid12OrLater()
		// returns true. Otherwise it keeps the visibility set in the layout.
		if (DeviceInfo.isAndroid12OrLater()) {
			dynamicThemeButton.visibility = View.VISIBLE
		}

		val dialog_ok_button = view.findViewById<View>(R.id.dialog_ok_themes) as Button
		val dialog_cancel_button = view.findViewById<View>(R.id.dialog_cancel_themes) as Button
		val buttonRemoveAds = view.findViewById<View>(R.id.dialog_remove_ads_theme_Dialog) as Button

		// Pro state needs both the purchase record and the install flag. It unlocks the two
		// accented night radios and hides the upgrade button inside the dialog.
		if (AppPreferences.getString(appContext!!, "INAPP_PURCHASE") == "PURCHASED" && installedFromPlay == "True") {

			nightGrayButton.isEnabled = true
			nightGrayButton.isChecked = false
			nightBlueButton.isEnabled = true
			nightBlueButton.isChecked = false
			buttonRemoveAds.visibility = View.GONE
		} else {

			// Disabled radios cannot be chosen, so onThemeDialogOk can only store those two themes
			// when pro is owned. The later check from currentTheme can still mark one as selected.
			nightGrayButton.isEnabled = false
			nightGrayButton.isChecked = false
			nightBlueButton.isEnabled = false
			nightBlueButton.isChecked = false
			nightBlueButton.text = "Accented Blue Night Mode (Unlocked by upgrading to pro version)"
			nightGrayButton.text = "Accented Grey Night Mode (Unlocked by upgrading to pro version)"
			buttonRemoveAds.visibility = View.VISIBLE

			try {
				// The lock icon is the dark version while any night variant is active and the
				// light version otherwise, presumably to contrast with the dialog background.
				if (currentTheme == "NIGHT_MODE_AMOLED"
						|| currentTheme == "NIGHT_MODE"
						|| currentTheme == "NIGHT_PINK_MODE"
						|| currentTheme == "NIGHT_ORANGE_MODE"
						|| currentTheme == "NIGHT_BLUE_MODE"
						|| currentTheme == "NIGHT_GRAY_MODE") {

					nightBlueButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(appContext!!, R.drawable.ic_lock_dark), null)
					nightGrayButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(appContext!!, R.drawable.ic_lock_dark), null)

				} else {
					nightBlueButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(appContext!!, R.drawable.ic_lock_light), null)
					nightGrayButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(appContext!!, R.drawable.ic_lock_light), null)
				}
			} catch (e: Exception) {
				Log.d("Exception Handled", "Handled")
			}


			buttonRemoveAds.setOnClickListener(View.OnClickListener { view -> onRemoveAdsDialogUpgrade(this, view) })
		}

		// Pre-checks the stored theme. A stored "NULL" string selects teal. Any value not listed
		// leaves every radio unchecked.
		when (currentTheme) {

			"NIGHT_MODE" -> nightButton.isChecked = true

			"NIGHT_BLUE_MODE" -> nightBlueButton.isChecked = true

			"NIGHT_GRAY_MODE" -> nightGrayButton.isChecked = true

			"HORIZON_BLUE" -> blueButton.isChecked = true

			"NULL" -> tealButton.isChecked = true

			"SOLAR_ORANGE" -> orangeButton.isChecked = true

			"DEEP_PINK" -> pinkButton.isChecked = true

			"FIRE_RED" -> redButton.isChecked = true

			"ROCKET_GREY" -> grayButton.isChecked = true

			"DEEP_PURPLE" -> purpleButton.isChecked = true

			"CALM_TEAL" -> tealButton.isChecked = true

			"COSMIC_INDIGO" -> indigoButton.isChecked = true

			"MATERIAL_DYNAMIC_THEME" -> dynamicThemeButton.isChecked = true
		}

		// The same button instances are passed to the handler, which reads their checked state
		// only when OK is pressed.
		dialog_ok_button.setOnClickListener(View.OnClickListener { view ->
			onThemeDialogOk(blueButton, this, redButton, grayButton, purpleButton, tealButton, indigoButton, pinkButton, orangeButton, nightButton, nightBlueButton, nightGrayButton, dynamicThemeButton, view)
		})

		dialog_cancel_button.setOnClickListener(View.OnClickListener { view -> onThemeDialogCancel(this, view) })

		// Replaces the shared dialog field, so the save and destroy callbacks act on this dialog
		// from now on.
		dialog = builder.create()

		// The dialog is not shown while the activity is finishing. requireActivity throws when the
		// fragment is detached, and the catch absorbs that.
		try {
			if (!requireActivity().isFinishing) {
				dialog?.show()
			}

		} catch (e: Exception) {
			Log.d("Exception Handled", "Handled")
		}

	}

	/**
	 * Builds the upgrade dialog. Tapping outside does not close it, so it closes only through its
	 * two buttons.
	 */
	private fun showProDialog() {
		val builder = AlertDialog.Builder(appContext!!, R.style.ThemeDialogAlertCurvedStyle)
		val factory = LayoutInflater.from(appContext)
		val view = factory.inflate(R.layout.pro_version_dialog, null)
		builder.setView(view)

		val dialog_ok_button = view.findViewById<View>(R.id.dialog_upgradetopro_probenefits) as Button
		val dialog_cancel_button = view.findViewById<View>(R.id.dialog_cancel_probenefits) as Button

		dialog_cancel_button.setOnClickListener(View.OnClickListener { view -> onProDialogCancel(this, view) })

		// The pro dialog marks itself, so a caller such as the onViewCreated restore path does not
		// need to set this.
		pendingAction = "REMOVE_ADS"

		dialog_ok_button.setOnClickListener(View.OnClickListener { view -> onProDialogUpgrade(this, view) })

		dialog = builder.create()

		dialog?.setCanceledOnTouchOutside(false)
		try {
			if (!requireActivity().isFinishing) {
				dialog?.show()
			}

		} catch (e: Exception) {
			Log.d("Exception Handled", "Handled")
		}

	}

	/**
	 * Shows a short snackbar on the activity's layout with linearlayout_fragment_layout, tinted
	 * for the stored theme. Any failure, such as the layout being absent, is caught and printed.
	 */
	fun showSnackbar(message: String?, context: Context) {
		try {
			val layout: LinearLayout = activity?.findViewById<LinearLayout>(R.id.linearlayout_fragment_layout)!!
			if (layout != null) {
				val snack = Snackbar.make(layout, message!!, Snackbar.LENGTH_SHORT)
				val view: View = snack.view
				// Only NIGHT_MODE and NIGHT_MODE_AMOLED get their own tints. Every other theme,
				// including the accented night modes, uses the default snackbar color.
				val currentThemeStr = AppPreferences.getString(context, "Current_Theme")
				var i = 0
				if (currentThemeStr == "NIGHT_MODE") {
					i = 1
				} else if (currentThemeStr == "NIGHT_MODE_AMOLED") {
					i = 2
				}
				try {
					snack.setBackgroundTint(
							when (i) {
								1 -> ContextCompat.getColor(context, R.color.mySnackbarBackgroundColorNightMode)
								2 -> ContextCompat.getColor(context, R.color.mySnackbarBackgroundColorAMOLEDNightMode)
								else -> ContextCompat.getColor(context, R.color.mySnackbarBackgroundColor)
							}
					)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				// The snackbar is shown only while the activity is not finishing. The text is
				// centered after show(), and that still applies because the view is the same one.
				val isActivityFinishingOrDestroyed = activity?.isFinishing

				if (!isActivityFinishingOrDestroyed!!) {
					snack.show()
				}

				val textView = view.findViewById<View>(R.id.snackbar_text) as TextView
				textView.gravity = Gravity.CENTER_HORIZONTAL
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	/**
	 * The binding is created here and cleared in onDestroyView.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View {

		_binding = SettingsBinding.inflate(inflater, container, false)
		return binding.root

	}

	/**
	 * Refreshes the pending flag when the screen returns, for example after leaving the app during
	 * a purchase. A null appContext is caught and the old value is kept.
	 */
	override fun onResume() {
		super.onResume()
		try {
			purchasePending = AppPreferences.getString(appContext!!, "PRODUCT_PURCHASED_AND_PENDING") == "True"
		} catch (e: Exception) {
			Log.d("Exception Handled", "Handled")
		}
	}

	/**
	 * A flag is saved only for a dialog that is still showing, keyed by pendingAction.
	 * onViewCreated reads these keys back to reopen it.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		try {
			// A dismissed dialog or a blank pendingAction writes nothing, so no dialog reopens
			// after recreation.
			if (dialog != null) {
				if (dialog!!.isShowing) {
					if (pendingAction == "THEME_CHANGE") {
						outState.putString("THEME_CHANGE", "TRUE")
					} else if (pendingAction == "REMOVE_ADS") {
						outState.putString("REMOVE_ADS", "TRUE")
					}
				}
			}
		} catch (ex: Exception) {
			Log.d("Exception", "Handled")
		}
	}

	/**
	 * The dialog is closed before the view goes away so it does not outlive the fragment's view.
	 */
	override fun onDestroyView() {

		try {
			if (dialog != null) {
				if (dialog!!.isShowing) {
					dialog!!.dismiss()
				}
			}
		} catch (e: Exception) {
			Log.d("Exception Handled", "Handled")
		}

		// The binding is cleared after super so binding is not used past this point.
		super.onDestroyView()
		_binding = null
	}

}
