/*
 * Hosts the app's drawer navigation, swapping screens into the mainActivityFragment container and
 * recording the current drawer screen in the shared FragmentState so that back presses and
 * activity recreation can return to it. onCreate picks a theme from stored preferences before
 * super.onCreate, then sets up the drawer, a Play Billing client whose setup callback queries
 * owned purchases, the first fragment, and, for Play installs with a network, a flexible in-app
 * update check. Purchase data arrives from the billing listener or from purchase queries, passes
 * signature verification, and then goes through acknowledgement into the purchase-state logic.
 * That logic writes INAPP_PURCHASE and PRODUCT_PURCHASED_AND_PENDING to AppPreferences, mirrors
 * them in purchaseState, refreshes the drawer item and notifies the registered ContentCallback.
 * String flags such as "True", "FALSE", "Yes", "No" and "NULL" (read as unset) in AppPreferences
 * carry state between these paths and across restarts.
 */
package com.ixtafen.quicksketchdrawplus

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.DynamicColors
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.gms.tasks.Task
import about.AboutFragment
import about.FragmentSketchImage
import about.HelpFragment
import about.SavedImagesHistoryFragment
import about.SettingsFragment
import callbacks.ContentCallback
import callbacks.ScreenHost
import device.AppPreferences
import device.DeviceInfo
import device.MainFragmentListener
import device.PurchaseVerifier
import editor.FragmentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.CoroutineContext

/**
 * As the CoroutineScope for code that launches coroutines on this activity, it hands out the
 * context of its own MainScope, so that work runs on the main dispatcher.
 */
class MainActivity : AppCompatActivity(), MainFragmentListener, NavigationView.OnNavigationItemSelectedListener, ScreenHost, CoroutineScope {

    /**
     * Assigned to this activity in onCreate before the billing client is built, so the billing
     * callbacks that write preferences through it can't run before it is set.
     */
    private lateinit var appContext: Context

    /**
     * Both drawer fields stay null until onCreate finds the views, so every use goes through a
     * safe call.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null
    private var drawerLayout: DrawerLayout? = null

    /**
     * Theme key read from Current_Theme in onCreate and possibly rewritten by the system-theme
     * logic there. Near the end of onCreate it also chooses the drawer background colour.
     */
    private var currentTheme = ""
    /**
     * True from onCreate until the first onPause. onResume re-queries purchases only when this is
     * false, so the first resume after creation skips the query, which the billing setup callback
     * does instead, and every later resume runs it.
     */
    private var activityActive = true
    /**
     * Copy of APP_INSTALLED_FROM_GOOGLE_PLAY ("True" or "FALSE"), loaded in onCreate. It gates
     * purchase handling, product-detail requests and the update check, and stays "" before that
     * point, which every check treats as a non-Play install.
     */
    private var installedFromPlay = ""
    /**
     * Loaded from ACTIVITY_RECREATED_THEME_CHANGED at the end of onCreate. A value of "Yes" makes
     * the first back press on a screen with stack status -1 return to the sketch screen instead of
     * starting the exit prompt.
     */
    private var recreatedThemeFlag = ""

    private var appUpdateManager: AppUpdateManager? = null
    private var appUpdateTask: Task<AppUpdateInfo>? = null
    private var installStateListener: InstallStateUpdatedListener? = null
    /**
     * Passed to startUpdateFlowForResult; onActivityResult only reacts to results that carry this
     * same code.
     */
    private var updateRequestCode = 11245

    private var updateInProgress = false
    /**
     * Each fragment transaction in this class that places a screen in the container sets this to
     * whether that screen is the sketch screen.
     */
    private var sketchFragmentShown = true

    private var backHandler: Handler? = null
    /**
     * True for up to 1500 ms after the first back press on the sketch screen. A second press while
     * it is true finishes the activity.
     */
    private var exitPending = false
    /**
     * Posted with a 1500 ms delay on each exit-path back press so that the exit prompt expires.
     */
    private val exitResetRunnable = Runnable { clearExitPending() }

    /**
     * Each new instance, including one created by recreation, replaces the shared stack before
     * onCreate runs. Because of this, a saved screen survives recreation only through the Bundle
     * written in onSaveInstanceState.
     */
    init {
        stackFragments = FragmentState()
    }

    /**
     * Set by a fragment through setContentCallback and told about billing changes once the pro
     * version is unlocked. Null means nobody is listening, and the notification is skipped.
     */
    private var contentCallback: ContentCallback? = null

    /**
     * The getter is evaluated on each access, so it can refer to coroutineScope even though that
     * property is declared below it.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    private val coroutineScope = MainScope()

    /**
     * Built in onCreate and set to null in onDestroy, but only when the client reports it is
     * ready.
     */
    private var billingClient: BillingClient? = null

    /**
     * Receives every purchase update from the billing client, including the result of a purchase
     * flow launched from the pro dialog. Each purchase is checked against its signature. A
     * verified purchase whose first SKU is the pro product is acknowledged; a purchase that fails
     * the check resets the stored state to NOT_PURCHASED whatever its SKU. verifySignature turns
     * only IOException into false, so any other exception from it leaves this method.
     */
    private fun handlePurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {

        val responseCode = billingResult.responseCode
        when {
            responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                for (purchase in purchases) {
                    val originalJson = purchase.originalJson
                    val signature = purchase.signature
                    if(verifySignature(originalJson,signature)){
                        // Only the first SKU of a purchase is compared, so a purchase that lists
                        // the pro product in a later position is not acknowledged here.
                        if(purchase.skus[0] =="pro_version_quicksketchplus") {
                            acknowledgePurchase(purchase)
                        }
                    }else{
                        Log.d("iap1", "Got a purchase but signature is bad. Skipping...")
                        AppPreferences.putString(appContext,"INAPP_PURCHASE","NOT_PURCHASED");
                        purchaseState = "NOT_PURCHASED"
                    }
                }
            }
            // A cancelled purchase flow or unavailable billing leaves the stored purchase state
            // unchanged and shows nothing.
            responseCode == BillingClient.BillingResponseCode.USER_CANCELED ||
                    responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
            }
            // Restores an owned item. On a Play install each verified pro purchase in the list is
            // acknowledged again; on any other install the state is reset to NOT_PURCHASED. A null
            // purchase list on a Play install shows the snackbar but changes nothing.
            responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.e("iap1", "billingclient init item already owned")
                if(installedFromPlay == "True") {
                    Log.d("iap1", "Item already owned, restore the iap")
                    showSnackbar("You have already purchased the item");
                    purchases?.apply {
                        for (purchase in purchases) {
                            val originalJson = purchase.originalJson
                            val signature = purchase.signature
                            if(verifySignature(originalJson,signature)){
                                Log.d("iap1", "Got a verified purchase")
                                if(purchase.skus[0] =="pro_version_quicksketchplus") {
                                    acknowledgePurchase(purchase)
                                }
                            }else{
                                Log.d("iap1", "Got a purchase but signature is bad. Skipping...")
                                // Unlike the OK branch above, a bad signature resets the state
                                // only when the purchase's first SKU is the pro product.
                                if(purchase.skus[0] =="pro_version_quicksketchplus") {
                                    AppPreferences.putString(appContext,"INAPP_PURCHASE","NOT_PURCHASED");
                                    purchaseState = "NOT_PURCHASED"
                                }
                            }
                        }
                    }
                }else{
                    // Installs from outside Google Play are never unlocked by this branch, even
                    // when the store reports the item as owned.
                    purchaseState = "NOT_PURCHASED"
                    AppPreferences.putString(appContext,"INAPP_PURCHASE","NOT_PURCHASED");
                }
            }
            responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                showSnackbar("IAP Billing is currently unsupported on your wearable! Update or install Google Play.");
            }
            responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                showSnackbar("Your data is turned off. Switch on your data or connect to Wifi and try again.")
            }
            else -> {
                showSnackbar("IAP error");
            }
        }

    }

    /**
     * Registered as the install-state listener just before the flexible update flow starts. Once
     * the download reports DOWNLOADED, completeUpdate asks Play to install it, which restarts the
     * app. The listener is then removed so later state changes are ignored.
     */
    private fun onInstallStateChanged(installState: InstallState) {
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            Log.d("appupdate1", "app update downloaded");
            appUpdateManager?.completeUpdate()
            try {
                installStateListener?.run {
                    appUpdateManager?.unregisterListener(this);
                }
            }catch (e: Exception){
                Log.d(
                    "Exception ",
                    "Handled"
                )
            }

        }
    }

    /**
     * Runs when appUpdateTask completes and reads the result from that same task. Reading the
     * result of a failed task throws, which the catch block logs. An update is started only when
     * it is available and flexible updates are allowed for it; otherwise updateInProgress is
     * cleared. For example, UPDATE_AVAILABLE with FLEXIBLE allowed registers the listener and
     * opens the Play update UI.
     */
    private fun checkUpdateAvailability(it: Task<AppUpdateInfo>) {
        try {
            Log.d("appupdate1", "Intitialised");
            Log.d(
                "appupdate1",
                "update availability" + appUpdateTask?.result?.updateAvailability()
            );
            val isUpdateAvailable =
                appUpdateTask?.result?.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            if (isUpdateAvailable && appUpdateTask?.result?.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)!!) {
                // The listener is registered before the flow starts so that a fast download's
                // DOWNLOADED state is not missed. The `!!` relies on onCreate having created the
                // listener before it attached this callback.
                appUpdateManager?.registerListener(installStateListener!!)
                Log.d(
                    "appupdate1",
                    "update process inside block"
                )
                updateInProgress = true;
                appUpdateManager?.startUpdateFlowForResult(
                    // Pass the intent that is returned by 'getAppUpdateInfo()'.
                    appUpdateTask!!.result,
                    AppUpdateType.FLEXIBLE,
                    // The current activity making the update request.
                    this,
                    // Include a request code to later monitor this update request.
                    updateRequestCode
                )
            } else {
                updateInProgress = false;
            }
        } catch (e: Exception) {
            e.printStackTrace();
            Log.d(
                "exception",
                "handled app update"
            );
        }
    }

    /**
     * Set to true only when billing setup returns OK, so it reflects a successful billing
     * connection rather than live network state; onBillingServiceDisconnected does not change it.
     * It gates restore and product-detail requests.
     */
    private var networkConnected = false;
    /**
     * In-memory mirror of INAPP_PURCHASE, written together with the preference on every state
     * change. It is "" until a purchase path runs.
     */
    private var purchaseState = "";


    /**
     * Called from billing callbacks, which may not run on the UI thread, so each UI step goes
     * through runOnUiThread. On a background thread the step is only posted and the surrounding
     * try catches posting errors only; on the UI thread it runs at once and the try catches its
     * failures.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshProStatusUi() {
        try {
            runOnUiThread {
                refreshProNavItem();
            }
            try {
                runOnUiThread { showProUnlockedMessage() }
            }catch (e: Exception){
                e.printStackTrace();
            }
            try {
                runOnUiThread { notifyContentCallback() }
            }catch (e: Exception){
                e.printStackTrace();
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Kept as a separate step so it can be posted to the UI thread by itself.
     */
    private fun refreshProNavItem(){
        updateProNavItem()
    }

    private fun showProUnlockedMessage(){
        showSnackbar("You have unlocked the pro version. ")
    }

    /**
     * Lets the fragment that registered the callback react to the unlock. Does nothing when no
     * callback is set.
     */
    private fun notifyContentCallback(){
        contentCallback?.let {
            it.onBillingStateChanged();

        }
    }

    /**
     * Queries the purchases the store reports as owned and re-applies their state. It runs after
     * billing setup succeeds and on each later resume. Verified pro purchases are collected and
     * acknowledged together after the loop, while unverified ones reset the state to
     * NOT_PURCHASED. A non-OK response changes nothing, and an empty OK list leaves the stored
     * state as it was, because acknowledgePurchases then has nothing to process.
     */
    private fun queryInAppPurchases() {
        try {
            val purchaseListTemp: MutableList<Purchase> = ArrayList()
            val listener = PurchasesResponseListener { billingResult, listTemp ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    try {
                        for (nonConsumablePurchase in listTemp) {
                            if (nonConsumablePurchase == null) {
                                if ((nonConsumablePurchase as Purchase).skus[0] == "pro_version_quicksketchplus") {
                                    purchaseState = "NOT_PURCHASED";
                                    AppPreferences.putString(
                                        appContext,
                                        "INAPP_PURCHASE",
                                        "NOT_PURCHASED"
                                    );
                                }
                                continue
                            }
                            // Purchase JSON and signature are the inputs verifySignature checks
                            // together. A mismatch between them marks the purchase as untrusted.
                            val originalJson = nonConsumablePurchase.originalJson
                            val signature = nonConsumablePurchase.signature
                            if (verifySignature(originalJson, signature)) {
                                try {
                                    Log.d("iap1", "iap");
                                } catch (e: Exception) {
                                    Log.d(
                                        "Exception",
                                        "Handled"
                                    );
                                }
                                if (nonConsumablePurchase.skus[0] == "pro_version_quicksketchplus") {
                                    purchaseListTemp.add(nonConsumablePurchase);
                                }
                            } else {
                                if (nonConsumablePurchase.skus[0] == "pro_version_quicksketchplus") {
                                    purchaseState = "NOT_PURCHASED";
                                    AppPreferences.putString(
                                        appContext,
                                        "INAPP_PURCHASE",
                                        "NOT_PURCHASED"
                                    );
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Runs even if the loop above threw part way, acknowledging whatever had been
                    // collected up to that point.
                    try {
                        acknowledgePurchases(purchaseListTemp)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // "inapp" is the one-time product type (BillingClient.SkuType.INAPP), so subscriptions
            // are not part of this query.
            billingClient?.queryPurchasesAsync("inapp", listener)
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * Restore path started from settings through restorePurchases. It does the same query and
     * verification as queryInAppPurchases, but it first requires a successful billing connection
     * and reports the outcome to the user. An ERROR response shows the connectivity message; other
     * non-OK codes show nothing.
     */
    private fun restorePurchasesFromSettings() {
        try {
            if (networkConnected) {
                Log.d("iap1", "restore pruchases from settings button");
                val purchaseListTemp: MutableList<Purchase> = ArrayList()
                val listener = PurchasesResponseListener { billingResult, listTemp ->
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            try {
                                for (nonConsumablePurchase in listTemp) {
                                    if (nonConsumablePurchase == null) {
                                        if ((nonConsumablePurchase as Purchase).skus[0] == "pro_version_quicksketchplus") {
                                            purchaseState = "NOT_PURCHASED";
                                            AppPreferences.putString(
                                                appContext,
                                                "INAPP_PURCHASE",
                                                "NOT_PURCHASED"
                                            );
                                        }
                                        continue
                                    }
                                    val originalJson = nonConsumablePurchase.originalJson
                                    val signature = nonConsumablePurchase.signature
                                    if (verifySignature(originalJson, signature)) {
                                        if (nonConsumablePurchase.skus[0] == "pro_version_quicksketchplus") {
                                            purchaseListTemp.add(nonConsumablePurchase);
                                        }
                                    } else {
                                        if (nonConsumablePurchase.skus[0] == "pro_version_quicksketchplus") {
                                            purchaseState = "NOT_PURCHASED";
                                            AppPreferences.putString(
                                                appContext,
                                                "INAPP_PURCHASE",
                                                "NOT_PURCHASED"
                                            );
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            try {
                                acknowledgePurchases(purchaseListTemp);
                                // Shown once acknowledgePurchases returns, including when no
                                // verified pro purchase was found, so the message does not itself
                                // mean anything was unlocked.
                                showSnackbar("Purchases restored");
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // ERROR is the only failure code that produces a message here.
                        BillingClient.BillingResponseCode.ERROR -> {
                            showSnackbar("No network connectivity! Connect to internet and try again!");
                        }
                        else -> {

                        }
                    }
                }
                billingClient?.queryPurchasesAsync("inapp", listener);

            }else{
                showSnackbar("No network connectivity! Connect to internet and try again!");
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to PurchaseVerifier with the embedded key string, the raw purchase JSON and its
     * signature. Only IOException becomes false; any other exception propagates to the caller.
     */
    private fun verifySignature(purchaseData: String, signature: String): Boolean {
        return try {
            PurchaseVerifier.verifyPurchase(
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg3NXZq6PNCqhK05MMrBM9qjKXmFQahEByIqJ6c92LH8qRqfUT721zZ63/590m3aGKrDvEdvdK/Vmcjjt71mzocqpyqpLzc3RWta6lmC336hoWImUxo4AhUiyd2f3y91SM21f1juTaz93T+THaZbZaJMkwNoQ4y3zk6xSBEuRApH2kGKEgD7V2nv5QFduyxwdEvMom/ljBpzgGWeYI0Mnqnw9qa5c3tbepiijdXf1+sPXXB4FUyvMC+ea2mNRXeF5hPUOoiW6O6w9scuCM9bOajXnEdVNGBQRqIqlYfwvTQzh/VAsaeOYfxQXVkHIGyAJYuIc0hC5M2t3QHFVyUaxmQIDAQAB",
                purchaseData,
                signature
            )
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Processes purchases collected by the query paths. While IS_PURCHASE_ACKNOWLEDGED is "FALSE",
     * each purchase is acknowledged with the store first. handlePurchase runs only after the store
     * returns OK, and then the flag is set to "True". Once the flag is "True", handlePurchase runs
     * at once with no store call. For example, on the first query after install the flag is
     * "FALSE", so unlocking waits for the asynchronous acknowledgement; on later resumes the state
     * is applied directly.
     */
    private fun acknowledgePurchases(purchaseList: List<Purchase>) {
        try {
            Log.d("Acknowledge1", "called ");
            for (nonConsumablePurchase in purchaseList) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(nonConsumablePurchase.purchaseToken)
                    .build()
                try {
                    //acknowledge only while the purchase is not yet marked as acknowledged
                    if(AppPreferences.getString(appContext,"IS_PURCHASE_ACKNOWLEDGED") == "FALSE"){
                        // The callback runs asynchronously, so this loop may finish before any
                        // acknowledgement result arrives.
                        billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                Log.d(
                                    "iap1",
                                    "acknowledge NonConsumable PurchasesAsync response is " + billingResult.debugMessage
                                );
                            } else {
                                handlePurchase(nonConsumablePurchase);
                                AppPreferences.putString(
                                    appContext,
                                    "IS_PURCHASE_ACKNOWLEDGED",
                                    "True"
                                )
                            }
                        }
                    }else{
                        handlePurchase(nonConsumablePurchase);
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Acknowledges one purchase from handlePurchasesUpdated without checking
     * IS_PURCHASE_ACKNOWLEDGED first. On an OK result it sets that flag and applies the purchase
     * state itself, following the same steps as handlePurchase. Unlike handlePurchase, it makes no
     * change for non-Play installs, and a failed acknowledgement is only logged.
     */
    private fun acknowledgePurchase(nonConsumablePurchase: Purchase) {
        try {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(nonConsumablePurchase.purchaseToken)
                .build()
            try {
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.d("iap1", "acknowledge NonConsumable PurchasesAsync response is " + billingResult.debugMessage);
                    }else{
                            Log.d("iap1", "acknowledging of purchases successful");
                            AppPreferences.putString(appContext, "IS_PURCHASE_ACKNOWLEDGED", "True");
                            if(installedFromPlay == "True") {
                                if (nonConsumablePurchase.skus[0] == "pro_version_quicksketchplus") {
                                    // Holds the raw purchaseState integer from the purchase JSON.
                                    // If parsing fails it stays 0, and the branches below then
                                    // rely on the Purchase object's own state.
                                    var purchaseStatePurchased = 0;
                                    try{
                                        val jsonobj =
                                            JSONObject(nonConsumablePurchase.originalJson)
                                        purchaseStatePurchased = jsonobj.getInt("purchaseState");
                                    }catch (e: Exception){
                                        Log.d("Exception Handled", "Handled");
                                    }
                                    when {
                                        purchaseStatePurchased == 1 -> {
                                            purchaseState = "NOT_PURCHASED"
                                            AppPreferences.putString(
                                                appContext,
                                                "INAPP_PURCHASE",
                                                "NOT_PURCHASED"
                                            );
                                            // A purchase that was pending and is now settled one
                                            // way or the other is no longer pending, so the flag
                                            // is cleared.
                                            if (AppPreferences.getString(appContext, "PRODUCT_PURCHASED_AND_PENDING") == "True") {
                                                AppPreferences.putString(
                                                    appContext,
                                                    "PRODUCT_PURCHASED_AND_PENDING",
                                                    "FALSE"
                                                )
                                            }
                                        }
                                        nonConsumablePurchase.purchaseState == 1 -> {
                                            Log.d(
                                                "iap1",
                                                "Restore purchase sucessful normal"
                                            )
                                            if (AppPreferences.getString(appContext, "PRODUCT_PURCHASED_AND_PENDING") == "True") {
                                                AppPreferences.putString(
                                                    appContext,
                                                    "PRODUCT_PURCHASED_AND_PENDING",
                                                    "FALSE"
                                                )
                                            }
                                            // The memory field and the preference are written
                                            // together so both report PURCHASED before the UI
                                            // refresh reads them.
                                            purchaseState = "PURCHASED"
                                            AppPreferences.putString(appContext, "INAPP_PURCHASE", "PURCHASED");
                                            refreshProStatusUi();
                                        }
                                        // A pending purchase stays NOT_PURCHASED. The pending flag
                                        // makes the upgrade drawer item show the pending message
                                        // instead of the dialog.
                                        nonConsumablePurchase.purchaseState == 2 -> {
                                            try {
                                                // Posted to the UI thread because this
                                                // acknowledgement callback may run on another
                                                // thread.
                                                runOnUiThread { showPurchasePendingSnackbar() };
                                            }catch (e: Exception){
                                                e.printStackTrace();
                                            }
                                            AppPreferences.putString(
                                                appContext,
                                                "PRODUCT_PURCHASED_AND_PENDING",
                                                "True"
                                            )
                                        }
                                    }
                                }

                            }

                        }
                    }
                } catch(e: Exception){
                    e.printStackTrace()
                }


        } catch (e: Exception) {
            e.printStackTrace();
            Log.d(
                "Exception",
                "Handled"
            );
        }
    }

    private fun showPurchasePendingSnackbar() {
        showSnackbar("Your purchase is pending. You'll be notified once when the purchase is complete.")
    }

    /**
     * Called from onCreate for the black night theme only, after setContentView, so that nav_view
     * can be found.
     */
    private fun setNavBackgroundBlack() {
        //Application Navigation drawer items overridden to suit the theme colors
        val navigationView: NavigationView =  findViewById(R.id.nav_view)
        try {
            val navBackGroundColor: Int = Color.parseColor("#000000")
            Log.d("Navigation1: ", "nav color $navBackGroundColor")
            navigationView.setBackgroundColor(navBackGroundColor)
        } catch (e: Exception) {
            Log.d(
                "Exception handled",
                "Exception Handled"
            )
        }
    }

    /**
     * Used for the blue, gray, orange and pink night themes.
     */
    private fun setNavBackgroundDark() {
        val navigationView: NavigationView =  findViewById(R.id.nav_view)
        try {
            val navBackGroundColor: Int = Color.parseColor("#1f2c34")
            Log.d("Navigation1: ", "nav color $navBackGroundColor")
            navigationView.setBackgroundColor(navBackGroundColor)
        } catch (e: Exception) {
            Log.d(
                "Exception handled",
                "Exception Handled"
            )
        }
    }

    /**
     * Replaces the upgrade item's title and icon once the pro version is unlocked. The text and
     * icon are not restored if the state later returns to NOT_PURCHASED in this session.
     */
    private fun updateProNavItem(){
        try {

            val navigationView:NavigationView=  findViewById(R.id.nav_view);
            val menuitemsNav = navigationView.menu
            val proNavItem = menuitemsNav.findItem(R.id.upgrade_to_pro_nav)
            proNavItem.title = "Pro Version"
            proNavItem.setIcon(R.drawable.ic_pro_version_nav);
        }catch (e: Exception){
            e.printStackTrace();
            Log.d(
                "Exception handled",
                "Exception Handled in changing nav bar"
            );
        }
    }

    /**
     * Applies one purchase's state to preferences and memory; both acknowledgement paths in
     * acknowledgePurchases call it. The branch order is the same as in acknowledgePurchase: a raw
     * JSON purchaseState of 1 resets, a Purchase state of 1 unlocks, and 2 marks the purchase
     * pending. Non-Play installs are always reset to NOT_PURCHASED, whatever the purchase.
     */
    private fun handlePurchase(nonConsumablePurchase: Purchase) {
        try {
            if(installedFromPlay == "True") {
                if (nonConsumablePurchase.skus[0] == "pro_version_quicksketchplus") {
                    // Stays 0 if the JSON can't be parsed, which skips the reset branch.
                    var purchaseStatePurchased = 0;
                    try{
                        val jsonobj =
                            JSONObject(nonConsumablePurchase.originalJson)
                        purchaseStatePurchased = jsonobj.getInt("purchaseState");
                    }catch (e: Exception){
                        e.printStackTrace();
                    }
                    when {
                        purchaseStatePurchased == 1 -> {
                            //set inapp purchase to false again
                            purchaseState = "NOT_PURCHASED"
                            AppPreferences.putString(appContext, "INAPP_PURCHASE", "NOT_PURCHASED")
                            if (AppPreferences.getString(
                                    appContext,
                                    "PRODUCT_PURCHASED_AND_PENDING"
                                ) == "True"
                            ) {
                                AppPreferences.putString(
                                    appContext,
                                    "PRODUCT_PURCHASED_AND_PENDING",
                                    "FALSE"
                                )
                            }
                        }
                        nonConsumablePurchase.purchaseState == 1 -> {
                            Log.d(
                                "iap1",
                                "Restoring of purchases after acknowledge sucessful normal"
                            )
                            if (AppPreferences.getString(
                                    appContext,
                                    "PRODUCT_PURCHASED_AND_PENDING"
                                ) == "True"
                            ) {
                                AppPreferences.putString(
                                    appContext,
                                    "PRODUCT_PURCHASED_AND_PENDING",
                                    "FALSE"
                                )
                            }
                            purchaseState = "PURCHASED"
                            AppPreferences.putString(appContext, "INAPP_PURCHASE", "PURCHASED")
                            // Updates the drawer item, shows the unlock message and notifies the
                            // content callback.
                            refreshProStatusUi();
                        }
                        nonConsumablePurchase.purchaseState == 2 -> {
                            Log.d("iap1", "Purchase Pending")
                            try {
                                runOnUiThread { showPurchasePendingMessage() };
                            } catch (e: Exception) {
                                e.printStackTrace();
                            }
                            AppPreferences.putString(
                                appContext,
                                "PRODUCT_PURCHASED_AND_PENDING",
                                "True"
                            )
                        }
                    }
                }
            }else{
                // A purchase seen on a build that isn't a Play install never unlocks pro; the
                // stored state is overwritten here.
                purchaseState = "NOT_PURCHASED"
                AppPreferences.putString(appContext,"INAPP_PURCHASE","NOT_PURCHASED");
            }
        }catch (e: Exception){
            Log.d("Exception Handled","Handled");
        }

    }

    private fun showPurchasePendingMessage() {
        showSnackbar("Your purchase is pending. You'll be notified once when the purchase is complete.")
    }

    /**
     * Asks Play for the pro product's details; the response launches the purchase flow. Without a
     * successful billing connection or a Play install it silently does nothing, so the dialog's
     * upgrade button then has no visible effect.
     */
    private fun requestProductDetails() {
        //Get the product details from Play Store
        if (networkConnected && installedFromPlay == "True") {
            val skuList = ArrayList<String>()
            skuList.add("pro_version_quicksketchplus");
            val params = SkuDetailsParams.newBuilder()

            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                onProductDetailsResponse(billingResult, skuDetailsList)
            }
        }
    }

    /**
     * The response code is not checked. The first SkuDetails entry is used directly, so a null or
     * empty list throws, and the catch below ends the attempt without a message.
     * launchBillingFlow's return value is only logged; the real outcome arrives later in
     * handlePurchasesUpdated.
     */
    private fun onProductDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        try {
            val flowParams =
                BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList?.get(0) as SkuDetails)
                    .build()

            Log.d(
                "Response1",
                "response code " + billingClient?.launchBillingFlow(this, flowParams)
            );
        }catch (e: Exception){
            Log.d("came1","came here");
            e.printStackTrace();
        }
    }

    /**
     * Kept in a field so that the dialog's own buttons and onStop can dismiss it.
     */
    private var proDialog: AlertDialog? = null

    /**
     * Builds a fresh dialog from pro_version_dialog on each call and replaces the previous
     * reference. It cannot be dismissed by tapping outside, so the user must choose cancel or
     * upgrade. It is not shown while the activity is finishing, which avoids showing a window for
     * an activity that is going away.
     */
    private fun showProDialog() {
        //Dialog to buy pro version
        val builder = AlertDialog.Builder(appContext,R.style.ThemeDialogAlertCurvedStyle)
        val inflater: LayoutInflater =
            LayoutInflater.from(appContext)

// Inflate and set the layout for the dialog
// Pass null as the parent view because its going in the dialog layout
        val v: View = inflater.inflate(R.layout.pro_version_dialog, null)
        builder.setView(v)

        val fullVersionButton: MaterialButton = v.findViewById(R.id.dialog_upgradetopro_probenefits);
        val cancelButton: MaterialButton = v.findViewById(R.id.dialog_cancel_probenefits);

        cancelButton.setOnClickListener { onProDialogCancel(it) }

        fullVersionButton.setOnClickListener { onProDialogUpgrade(it) }

        proDialog = builder.create()


        proDialog?.setCanceledOnTouchOutside(false)

        try {
            if(!isFinishing){
                proDialog?.show();
            }
        }catch (e: Exception){
            Log.d("Exception Handled","Handled");
        }

    }

    private fun onProDialogCancel(v: View) {
        proDialog?.dismiss();
    }

    /**
     * The dialog is dismissed before the product request starts, so the Play purchase sheet is not
     * shown on top of it.
     */
    private fun onProDialogUpgrade(v: View) {
        proDialog?.dismiss();
        try{
            requestProductDetails();
            Log.d("c1","Came here on button press");
        }catch (e: Exception){
            Log.d("Exception Handled","Handled");
        }

    }

    /**
     * Run by exitResetRunnable 1500 ms after an exit-path back press, which closes the
     * double-press window.
     */
    private fun clearExitPending() {
        exitPending = false
    }

    /**
     * Passing null removes the current listener; only one callback is held at a time.
     */
    fun setContentCallback(c: ContentCallback?) {
        contentCallback = c
    }

    /**
     * Shows a short snackbar anchored to linearlayout_fragment_layout. If that view is missing the
     * `!!` throws, and a null message does the same through message!!. Both end in the outer
     * catch, so no snackbar appears. If tinting fails, the default colour is kept.
     */
    fun showSnackbar(message: String?) {
        try {
            val mLinearLayout = findViewById<View>(R.id.linearlayout_fragment_layout)!! as LinearLayout
            if (null != mLinearLayout) {

                val mSnack: Snackbar = Snackbar.make(mLinearLayout, message!!, Snackbar.LENGTH_SHORT)
                val view = mSnack.view
                // customizing the snack bar
                try {
                    mSnack.setBackgroundTint(
                        ContextCompat.getColor(appContext, R.color.mySnackbarBackgroundColor)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Skipped while finishing, though the text is still centred on the snackbar view
                // afterwards.
                if(!isFinishing){
                    mSnack.show()
                }

                // center the snack bar message text
                val textView = view.findViewById<View>(R.id.snackbar_text) as TextView
                textView.gravity = Gravity.CENTER_HORIZONTAL
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The theme has to be chosen and set before super.onCreate and setContentView so that the
     * views are inflated with it. Billing, navigation and fragments are set up only after the
     * layout exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {       //*****NOTE: FRAGMENT LIFE CYCLE IS SAME AS ACTIVITY LIFE CYCLE BUT USE CAREFULLLY BECAUSE FRAGMENTS CAN BE STACKED IN MEMORY WITHOUT PASSING FULL LIFE CYCLE HENCE THIS CAN CAUSE PROBLEMS IF WE PERFORM FRAGMENT OPERATIONS INSIDE HERE!!

        // Values the checks below compare with: the install source on every start, the unpaid
        // defaults only where nothing is stored yet.
        AppPreferences.putString(this, "APP_INSTALLED_FROM_GOOGLE_PLAY", if (DeviceInfo.isInstalledFromStore(this)) "True" else "FALSE")
        for ((key, value) in arrayOf("INAPP_PURCHASE" to "NOT_PURCHASED", "IS_PURCHASE_ACKNOWLEDGED" to "FALSE", "MATCH_SYSTEM_THEME" to "FALSE")) {
            if (AppPreferences.getString(this, key) == "NULL") AppPreferences.putString(this, key, value)
        }

        //apply app theme
        currentTheme = AppPreferences.getString(
            this,
            "Current_Theme"
        );

        try{
            val matchSystemTheme = AppPreferences.getString(this,"MATCH_SYSTEM_THEME") == "True";

            // Matching the system theme is honoured only on Android 10 or later and only when the
            // user has turned it on; otherwise the stored theme is used unchanged.
            if(DeviceInfo.isAndroid10OrLater() && matchSystemTheme){
                //if the system theme is matched, switch to the dynamic theme or the night theme
                val config = resources.configuration
                // uiMode carries several fields, so the night bits are masked out before the
                // comparison. For example, a night-yes value with other bits set still matches
                // UI_MODE_NIGHT_YES.
                val isDarkModeActive = (config.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

                // Lists the stored keys counted as dark, so that a light system theme can switch
                // back from them.
                val isDarkThemeSet = currentTheme == "NIGHT_MODE" ||
                        currentTheme == "NIGHT_MODE_AMOLED" ||
                        currentTheme == "NIGHT_BLUE_MODE" ||
                        currentTheme == "NIGHT_GRAY_MODE" ||
                        currentTheme == "NIGHT_PINK_MODE" ||
                        currentTheme == "NIGHT_ORANGE_MODE" ;

                val isDynamicTheme = DeviceInfo.isAndroid12OrLater();

                try {
                    //use the dynamic theme where supported, else the night theme while the system
                    //is dark and the last light theme picked while it is light
                    if (isDynamicTheme) {
                        AppPreferences.putString(
                            this,
                            "Current_Theme",
                            "MATERIAL_DYNAMIC_THEME"
                        );
                        currentTheme = "MATERIAL_DYNAMIC_THEME"
                    } else if (isDarkModeActive) {
                        AppPreferences.putString(
                            this,
                            "Current_Theme",
                            "NIGHT_MODE"
                        );
                        currentTheme = "NIGHT_MODE"
                    } else if (isDarkThemeSet) {
                        // For example, with Current_Theme NIGHT_BLUE_MODE and a light system on
                        // Android 11, the key stored in Previous_Theme comes back. If
                        // Previous_Theme was never stored, "NULL" is read, and the mapping below
                        // turns it into COSMIC_INDIGO.
                        currentTheme = AppPreferences.getString(this, "Previous_Theme")
                        AppPreferences.putString(this, "Current_Theme", currentTheme)
                    }
                } catch (e: Exception) {
                    Log.d("Exception", "Handled in splash");
                }
            }
        }catch (e: Exception){
            Log.d("Exception", "Handled in theme setting splash");
        }
        var appTheme: Int? = null;

        // Maps a stored key to a style. Keys not listed, such as NIGHT_MODE_AMOLED,
        // NIGHT_PINK_MODE and NIGHT_ORANGE_MODE, leave appTheme null, so the activity keeps the
        // theme it already has; their drawer colour is still set later in onCreate.
        when(currentTheme) {
            "FIRE_RED" -> appTheme = R.style.AppThemeRed
            "DEEP_PURPLE" -> appTheme = R.style.AppThemePurple
            "ROCKET_GREY" -> appTheme = R.style.AppThemeGrey
            "COSMIC_INDIGO" -> appTheme = R.style.AppThemeIndigo
            "CALM_TEAL" -> appTheme = R.style.AppThemeTeal
            "HORIZON_BLUE" -> appTheme = R.style.AppThemeBlue
            "DEEP_PINK" -> appTheme = R.style.AppThemePink
            "SOLAR_ORANGE" -> appTheme = R.style.AppThemeOrange
            "NIGHT_MODE" -> appTheme = R.style.AppThemeNight
            "NIGHT_BLUE_MODE" -> appTheme = R.style.AppThemeNightBlue
            "NIGHT_GRAY_MODE" -> appTheme = R.style.AppThemeNightGray
            "MATERIAL_DYNAMIC_THEME" -> appTheme = R.style.AppThemeDynamicCustom
            "NULL" -> {
                // A first launch with no stored theme persists COSMIC_INDIGO, so later launches
                // read a real key.
                AppPreferences.putString(
                    this,
                    "Current_Theme",
                    "COSMIC_INDIGO"
                )
                appTheme = R.style.AppThemeIndigo
            }
        }

        if (appTheme != null) {
            setTheme(appTheme);
        }

        try{
            // Dynamic colours are applied on Android 12 or later only, and before super.onCreate
            // so they overlay the theme set above.
            if (currentTheme == "MATERIAL_DYNAMIC_THEME") {
                if (DeviceInfo.isAndroid12OrLater()) {
                    DynamicColors.applyToActivityIfAvailable(this)
                }
            }
        }catch (e: Exception){
            e.printStackTrace();
        }



        // Runs only after the theme choice above, because the theme must already be in place when
        // the activity's views are created.
        super.onCreate(savedInstanceState)
        try {
            // The screen stays on while this activity is shown.
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (e: java.lang.Exception){
            e.printStackTrace();
        }
        //saved instance check;
        Log.d("Savedinstance1", if (savedInstanceState == null)
            " null saved instance state"
        else
            " Saved instance state has info")
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_main)


        // Reset on each creation so the first onResume does not run a duplicate purchase query.
        activityActive = true;

        try {
            // Must be assigned before the billing client is built, because its callbacks write
            // preferences through appContext.
            appContext = this;
            // Read back from the value written at the top of onCreate.
            installedFromPlay =
                AppPreferences.getString(this, "APP_INSTALLED_FROM_GOOGLE_PLAY");

            var toolbar: Toolbar = findViewById(R.id.toolbar)
            drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
            setSupportActionBar(toolbar)
            // Replaces the shared stack again; a recreated activity's screen is rebuilt from the
            // Bundle further down.
            stackFragments = FragmentState();
            exitPending = false;
            // Links the toolbar's hamburger button to the drawer; syncState sets the icon to match
            // whether the drawer is open.
            drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            drawerLayout?.addDrawerListener(drawerToggle!!)
            drawerToggle?.syncState();
            var navigationView:NavigationView =  findViewById<View>(R.id.nav_view)!! as NavigationView;
            navigationView.setNavigationItemSelectedListener(this);

            //if in-app
            billingClient = BillingClient.newBuilder(appContext)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    handlePurchasesUpdated(
                        billingResult,
                        purchases
                    )
                }
                .enablePendingPurchases()
                .build()

            // Connects asynchronously. Only an OK setup marks billing as connected and queries
            // owned purchases. A failed setup leaves restore and upgrade disabled for this
            // instance, and a disconnect is only logged, with no reconnect.
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Log.d("billing1", " " + billingResult + " " + billingResult.responseCode)
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d("iap1", "inside onBillingSetupFinished")
                        networkConnected = true
                        queryInAppPurchases()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.d("iap1", "inside billing disconnected")
                }
            })


        }catch (e1: Exception){
            e1.printStackTrace();
        }

        var fragmentCreateSuccess = false
        // A value of "Yes" means the activity should reopen on Settings. Each branch that acts on
        // it writes it back to "No", so the redirect happens once.
        val themeChangedActioned = AppPreferences.getString(this, "THEME_CHANGED_ACTION");
        recreatedThemeFlag = " ";
        // A fresh start with no saved state: the container is empty, so one fragment is added
        // directly.
        if (savedInstanceState == null) {
            // "No", "NULL" (never stored) and any other value open the sketch screen; only "Yes"
            // opens Settings.
            when (themeChangedActioned) {
                "No", "NULL" -> {
                    Log.d("theme123 ", "case2")
                    try {
                        val fm = supportFragmentManager
                        val fragtoUse = FragmentSketchImage();
                        // Records that this creation is not a theme recreation, so the first back
                        // press does not take the redirect path.
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "No"
                        )

                        val fragmentTransaction: FragmentTransaction =
                            fm.beginTransaction();
                        fragmentTransaction.add(
                            R.id.mainActivityFragment,
                            fragtoUse,
                            "Fragment_Replace_BenchmarkView"
                        );
                        sketchFragmentShown = true;
                        // No back-stack entry is added, so the system back stack never holds these
                        // screens; onBackPressed uses stackFragments instead.
                        fragmentTransaction.disallowAddToBackStack();
                        fragmentTransaction.commit()
                    } catch (e: Exception) {
                        Log.d(
                            "Exception Handled",
                            "Handled"
                        );
                    }
                }
                "Yes" -> {
                    Log.d("theme123 ", "case1")
                    try {
                        val fm = supportFragmentManager
                        val fragtoUse = SettingsFragment();
                        AppPreferences.putString(appContext, "THEME_CHANGED_ACTION", "No")
                        // Tells the back-press logic that this creation followed a theme change,
                        // so the first back press returns to the sketch screen.
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "Yes"
                        );
                        sketchFragmentShown = false;
                        val fragmentTransaction: FragmentTransaction =
                            fm.beginTransaction();
                        fragmentTransaction.add(
                            R.id.mainActivityFragment,
                            fragtoUse,
                            "Fragment_Replace_Settings"
                        );
                        fragmentTransaction.disallowAddToBackStack();
                        fragmentTransaction.commit()
                    } catch (e: Exception) {
                        Log.d(
                            "Exception Handled",
                            "Handled"
                        );
                    }
                }

                else -> {
                    Log.d("theme123 ", "case3")
                    try {
                        val fm = supportFragmentManager
                        val fragtoUse = FragmentSketchImage();
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "No"
                        )

                        val fragmentTransaction: FragmentTransaction =
                            fm.beginTransaction();
                        fragmentTransaction.add(
                            R.id.mainActivityFragment,
                            fragtoUse,
                            "Fragment_Replace_BenchmarkView"
                        );
                        sketchFragmentShown = true;
                        fragmentTransaction.disallowAddToBackStack();
                        fragmentTransaction.commit()
                    } catch (e: Exception) {
                        Log.d(
                            "Exception Handled",
                            "Handled"
                        );
                    }
                }
            }


        } else {
            // Restores the stack from the Bundle. Only status 0, a recorded drawer screen, brings
            // back the stored tag; any other status keeps the empty stack made earlier in
            // onCreate. For example, a saved status of 0 with "Fragment_Replace_Help" reopens
            // Help.
            var savedStatus = savedInstanceState.getInt("SAVED_INSTANCE_FRAGMENT_TOP_INT");
            if (savedStatus == 0) {
                stackFragments.assign(
                    savedStatus,
                    savedInstanceState.getString("SAVED_INSTANCE_FRAGMENT_STK_STR")!!
                );
            }

            //restore the value into our class variable
            var fragstk = stackFragments;
            Log.d("Savedinstance1", " Restored values : " + fragstk.getStatus() + " " + fragstk.getFragment());
            var fm = supportFragmentManager;

            when {
                // A pending theme change takes priority over the saved screen: the stack is
                // dropped and Settings is shown.
                themeChangedActioned == "Yes" -> {
                    Log.d("Savedinstance1", "Inside theme created");
                    stackFragments = FragmentState()
                    try {
                        AppPreferences.putString(
                            appContext,
                            "THEME_CHANGED_ACTION",
                            "No"
                        );
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "Yes"
                        )
                        // After recreation the FragmentManager restores fragments by itself, so a
                        // new one is added only when the tagged fragment is absent; adding it
                        // again would stack a second copy in the container.
                        fragmentCreateSuccess =
                            (fm.findFragmentByTag("Fragment_Replace_Settings") as SettingsFragment? != null);
                        sketchFragmentShown = false;
                        if (!fragmentCreateSuccess) {
                            val fragtoUse = SettingsFragment();
                            val fragmentTransaction: FragmentTransaction =
                                fm.beginTransaction();
                            fragmentTransaction.add(
                                R.id.mainActivityFragment,
                                fragtoUse,
                                "Fragment_Replace_Settings"
                            );
                            fragmentTransaction.disallowAddToBackStack();
                            fragmentTransaction.commit()
                        }
                    } catch (e: Exception) {
                        Log.d(
                            "Exception Handled",
                            "Handled"
                        );
                    }

                }
                // Chooses the screen from the restored tag. When that fragment already exists,
                // return@run leaves the block before the shared commit at the end, so nothing is
                // added twice.
                fragstk.getStatus() == 0 -> run {
                    Log.d("Savedinstance1", "Went inside block1");
                    var fragmentTransaction: FragmentTransaction;
                    if (fragstk.getValues()[0] == "Fragment_Replace_Settings") {
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "No"
                        );
                        fragmentCreateSuccess =
                            (fm.findFragmentByTag("Fragment_Replace_Settings") as SettingsFragment? != null);
                        sketchFragmentShown = false;
                        if (!fragmentCreateSuccess) {
                            val fragtoUse = SettingsFragment();
                            fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.add(
                                R.id.mainActivityFragment,
                                fragtoUse,
                                "Fragment_Replace_Settings"
                            );
                        } else {
                            return@run;
                        }
                    } else if (fragstk.getValues()[0] == "Fragment_Replace_About") {
                        sketchFragmentShown = false;
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "No"
                        )
                        fragmentCreateSuccess =
                            (fm.findFragmentByTag("Fragment_Replace_About") as AboutFragment? != null);
                        if (!fragmentCreateSuccess) {
                            val fragtoUse = AboutFragment();
                            fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.add(
                                R.id.mainActivityFragment,
                                fragtoUse,
                                "Fragment_Replace_About"
                            );
                        } else {
                            return@run;
                        }
                    } else if (fragstk.getValues()[0] == "Fragment_Replace_BenchmarkHistoryView") {
                        sketchFragmentShown = false;
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "No"
                        )
                        fragmentCreateSuccess =
                            (fm.findFragmentByTag("Fragment_Replace_BenchmarkHistoryView") as SavedImagesHistoryFragment? != null);
                        if (!fragmentCreateSuccess) {
                            val fragtoUse = SavedImagesHistoryFragment();
                            fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.add(
                                R.id.mainActivityFragment,
                                fragtoUse,
                                "Fragment_Replace_BenchmarkHistoryView"
                            );
                        } else {
                            return@run;
                        }
                    } else if (fragstk.getValues()[0] == "Fragment_Replace_Help") {
                        sketchFragmentShown = false;
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "No"
                        )
                        fragmentCreateSuccess =
                            (fm.findFragmentByTag("Fragment_Replace_Help") as HelpFragment? != null);
                        if (!fragmentCreateSuccess) {
                            val fragtoUse = HelpFragment();
                            fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.add(
                                R.id.mainActivityFragment,
                                fragtoUse,
                                "Fragment_Replace_Help"
                            );
                        } else {
                            return@run;
                        }
                    }else {
                        AppPreferences.putString(
                            appContext,
                            "ACTIVITY_RECREATED_THEME_CHANGED",
                            "No"
                        )
                        fragmentCreateSuccess =
                            (fm.findFragmentByTag("Fragment_Replace_BenchmarkView") as FragmentSketchImage? != null);
                        sketchFragmentShown = true;
                        if (!fragmentCreateSuccess) {
                            val fragtoUse = FragmentSketchImage();
                            fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.add(
                                R.id.mainActivityFragment,
                                fragtoUse,
                                "Fragment_Replace_BenchmarkView"
                            );
                        } else {
                            return@run;
                        }
                    }
                    // Reached only when one of the branches above began a transaction for a
                    // missing fragment.
                    fragmentTransaction.disallowAddToBackStack();
                    fragmentTransaction.commit()
                }
                else -> try {
                    AppPreferences.putString(
                        appContext,
                        "ACTIVITY_RECREATED_THEME_CHANGED",
                        "No"
                    )

                    fragmentCreateSuccess =
                        (fm.findFragmentByTag("Fragment_Replace_BenchmarkView") as FragmentSketchImage? != null);

                    sketchFragmentShown = true;
                    if (!fragmentCreateSuccess) {
                        val fragtoUse = FragmentSketchImage();
                        val fragmentTransaction: FragmentTransaction =
                            fm.beginTransaction();
                        fragmentTransaction.add(
                            R.id.mainActivityFragment,
                            fragtoUse,
                            "Fragment_Replace_BenchmarkView"
                        );
                        fragmentTransaction.disallowAddToBackStack();
                        fragmentTransaction.commit()
                    }
                } catch (e: Exception) {
                    Log.d(
                        "Exception Handled",
                        "Handled"
                    )
                }
            }
        }

        // The drawer background is set only for the night themes listed here; every other theme
        // keeps the layout's colour.
        try {
            if(currentTheme == "NIGHT_MODE_AMOLED"){
                //Black theme
                setNavBackgroundBlack();
            }
            else if(currentTheme == "NIGHT_BLUE_MODE" || currentTheme == "NIGHT_GRAY_MODE" || currentTheme == "NIGHT_ORANGE_MODE" || currentTheme == "NIGHT_PINK_MODE"){
                //Dark blue theme
                setNavBackgroundDark();
            }
        } catch (e: Exception) {
            Log.d(
                "Exception Handled",
                "Handled"
            )
        }
        Log.d("Savedinstance1", "OnCreate is called")

        // Read last, after whichever branch above wrote ACTIVITY_RECREATED_THEME_CHANGED during
        // this creation.
        recreatedThemeFlag =
            AppPreferences.getString(appContext, "ACTIVITY_RECREATED_THEME_CHANGED");

        // The update check runs only for Play installs and only when the device reports a network
        // connection at creation time.
        if(DeviceInfo.isNetworkConnected(appContext)) {
            if (installedFromPlay == "True") {
                appUpdateManager = AppUpdateManagerFactory.create(appContext)
                appUpdateTask = appUpdateManager?.appUpdateInfo
                // The listener is created before the task callback can run, because
                // checkUpdateAvailability registers it with `!!`.
                installStateListener =
                    InstallStateUpdatedListener { installState -> onInstallStateChanged(installState) }
                appUpdateTask?.addOnCompleteListener { task -> checkUpdateAvailability(task) }
            }
        }

    }

    /**
     * Changes only the in-memory flag, so the stored ACTIVITY_RECREATED_THEME_CHANGED value is
     * left as it is, and the back-press redirect will not fire for this instance.
     */
    override fun clearRecreatedFlag() {
        recreatedThemeFlag = "No"
    }

    override fun restorePurchases() {
        restorePurchasesFromSettings();
    }

    /**
     * Starts the product-detail request, which, if it succeeds, launches the purchase flow for the
     * pro product; failures are only logged.
     */
    override fun restoreProPurchases() {
        try {
            requestProductDetails();
        }catch (e: Exception){
            e.printStackTrace();
        }
    }

    /**
     * Handles every drawer item. Screen items clear a previously recorded screen and record the
     * new one before replacing the container, so back presses and recreation know which screen is
     * open. Items that open other apps or dialogs leave the stack and the container unchanged. The
     * drawer is closed afterwards in every case.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        val stack: FragmentState = stackFragments

        when (menuItem.itemId) {
            R.id.fr_sketch_an_image_option -> {
                //Only one drawer item is kept at a time, so the fragment stack is cleared before switching
                try {
                    // Choosing the sketch screen only clears the stack and records nothing, so a
                    // back press there goes to the exit path.
                    if (stack.getStatus() == 0) {
                        stack.clear()
                    }

                }catch (e: Exception){
                    Log.d("Exception", "Handled");
                }

                sketchFragmentShown = true;
                try {
                    val fm = supportFragmentManager
                    val fragtoUse = FragmentSketchImage();
                    val fragmentTransaction: FragmentTransaction = fm.beginTransaction();
                    //set fragment animation
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_fade_in,0);
                    // replace removes whatever screen is in the container, so only one top-level
                    // screen exists at a time.
                    fragmentTransaction.replace(
                        R.id.mainActivityFragment,
                        fragtoUse,
                        "Fragment_Replace_BenchmarkView"
                    );
                    fragmentTransaction.disallowAddToBackStack();
                    fragmentTransaction.commit()

                } catch (e: Exception) {
                    Log.d(
                        "Exception Handled",
                        "Handled"
                    );
                }
            }

            R.id.About_Nav_fr8 -> {

                if (stack.getStatus() == 0) {
                    stack.clear()
                }

                // Recorded before the transaction, so onSaveInstanceState saves this screen even
                // if the commit below fails.
                stack.setFragment("Fragment_Replace_About");

                sketchFragmentShown = false;
                try {
                    val fm = supportFragmentManager
                    val fragtoUse = AboutFragment();
                    val fragmentTransaction: FragmentTransaction = fm.beginTransaction();
                    //set fragment animation
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_fade_in,0);
                    fragmentTransaction.replace(
                        R.id.mainActivityFragment,
                        fragtoUse,
                        "Fragment_Replace_About"
                    );
                    fragmentTransaction.disallowAddToBackStack();
                    fragmentTransaction.commit()

                } catch (e: Exception) {
                    Log.d(
                        "Exception Handled",
                        "Handled"
                    );
                }
            }
            R.id.fr_settings -> {
                if (stack.getStatus() == 0) {
                    stack.clear()
                }
                stack.setFragment("Fragment_Replace_Settings");
                sketchFragmentShown = false;
                try {
                    val fm = supportFragmentManager
                    val fragtoUse = SettingsFragment();
                    val fragmentTransaction: FragmentTransaction = fm.beginTransaction();
                    //set fragment animation
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_fade_in,0);
                    fragmentTransaction.replace(
                        R.id.mainActivityFragment,
                        fragtoUse,
                        "Fragment_Replace_Settings"
                    );
                    fragmentTransaction.disallowAddToBackStack();
                    fragmentTransaction.commit()

                } catch (e: Exception) {
                    Log.d(
                        "Exception Handled",
                        "Handled"
                    );
                }
            }
            R.id.upgrade_to_pro_nav -> {
                // Three outcomes are possible: not purchased and not pending opens the purchase
                // dialog; not purchased but pending shows the pending message; any other stored
                // value is treated as already purchased.
                if(AppPreferences.getString(this,"INAPP_PURCHASE") == "NOT_PURCHASED") {
                    if (AppPreferences.getString(appContext, "PRODUCT_PURCHASED_AND_PENDING") != "True") {
                        showProDialog();
                    } else {
                        showSnackbar("Your purchase is pending. You'll be notified once when the purchase is complete.");
                    }
                }else{
                    showSnackbar("You're on Pro Version! You won't see ads anymore. Thank you for your purchase.")
                }

            }
            R.id.help_nav_fr -> {
                if (stack.getStatus() == 0) {
                    stack.clear()
                }
                stack.setFragment("Fragment_Replace_Help");
                sketchFragmentShown = false;
                try {
                    val fm = supportFragmentManager
                    val fragtoUse = HelpFragment();
                    val fragmentTransaction: FragmentTransaction = fm.beginTransaction();
                    //set fragment animation
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_fade_in,0);
                    fragmentTransaction.replace(
                        R.id.mainActivityFragment,
                        fragtoUse,
                        "Fragment_Replace_Help"
                    );
                    fragmentTransaction.disallowAddToBackStack();
                    fragmentTransaction.commit()

                } catch (e: Exception) {
                    Log.d(
                        "Exception Handled",
                        "Handled"
                    );
                }
            }
            R.id.rateus_nav -> {
                val uri: Uri = Uri.parse("market://details?id=$packageName")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                try {
                    // The rated flag is written before the store is opened, so it stays set even
                    // when no market app can handle the link.
                    AppPreferences.putString(appContext, "RATE_DIALOG_RATED", "True");
                    startActivity(goToMarket);
                } catch (e: ActivityNotFoundException) {
                    showSnackbar("Unable to find Market App");
                }
            }
            R.id.share_nav -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                // The shared text carries a market link built from this app's package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out Quick Sketch Plus  at: " + Uri.parse("market://details?id=$packageName"))
                sendIntent.type = "text/plain"
                try {
                    startActivity(sendIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.other_Apps_Nav -> {
                // Opens the developer's store page in whatever app handles the link.
                val uri: Uri = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    showSnackbar("Unable to find Market App");
                }
            }
            R.id.close_nav -> {
                try {
                    // Finishes only this activity, without the double-press prompt.
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.fr_benchmark_saved_images_info -> {
                if (stack.getStatus() == 0) {
                    stack.clear()
                }
                stack.setFragment("Fragment_Replace_BenchmarkHistoryView");

                sketchFragmentShown = false;
                try {
                    val fm = supportFragmentManager
                    val fragtoUse = SavedImagesHistoryFragment();
                    val fragmentTransaction: FragmentTransaction = fm.beginTransaction();
                    //set fragment animation
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_fade_in,0);
                    fragmentTransaction.replace(
                        R.id.mainActivityFragment,
                        fragtoUse,
                        "Fragment_Replace_BenchmarkHistoryView"
                    );
                    fragmentTransaction.disallowAddToBackStack();
                    fragmentTransaction.commit()

                } catch (e: Exception) {
                    Log.d(
                        "Exception Handled",
                        "Handled"
                    );
                }
            }

        }

        // Runs after every item, including the upgrade item and the external links.
        try {
            //Close the drawer after every drawer button selection
            drawerLayout?.closeDrawer(GravityCompat.START)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // Returning true marks the chosen item as selected in the drawer.
        return true
    }



    /**
     * Handles only the result of the flexible update request. A cancelled update shows a warning
     * and removes the install listener, while RESULT_OK only confirms the update is under way. Any
     * other non-OK code, such as an update failure, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == updateRequestCode){
            if (resultCode != RESULT_OK) {
                if(resultCode == RESULT_CANCELED){
                    showSnackbar("App update cancelled. We highly recommend that you update the app to the latest version.");
                    try {
                        installStateListener?.run {
                            appUpdateManager?.unregisterListener(this);
                        }
                    }catch (e: Exception){
                        Log.d(
                            "Exception ",
                            "Handled"
                        )
                    }
                }
            }else{
                showSnackbar("App update in progress");
            }
        }
    }

    /**
     * Order matters. An open drawer is closed first. Next, status 0 (a drawer screen is recorded)
     * returns to the sketch screen. Next, status -1 right after a theme recreate returns to the
     * sketch screen once. Only after those does the double-press exit path run. A status other than 0
     * or -1 only posts the reset and does nothing else.
     */
    override fun onBackPressed() {
        // Reads the shared stack that the drawer handler and onCreate keep up to date.
        var stack: FragmentState = stackFragments
        Log.d("Onbackpressed1", " " + stack.getStatus());
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            if (stack.getStatus() == 0) {
                // Clearing the recorded screen means that, once the sketch screen is back, the
                // next press reaches the exit path.
                stack.clear()

                sketchFragmentShown = true
                //create fragment transaction for the respective fragment
                val fragtoUse = FragmentSketchImage();
                var fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction();
                // Only an exit animation is set, so the outgoing screen fades while the sketch
                // screen appears at once.
                fragmentTransaction.setCustomAnimations(
                    0,
                    R.animator.fragment_exit_fade_out
                );

                fragmentTransaction.replace(
                    R.id.mainActivityFragment,
                    fragtoUse,
                    "Fragment_Replace_BenchmarkView"
                );
                fragmentTransaction.disallowAddToBackStack();
                fragmentTransaction.commit()
                // Returns before the exit logic, so this press never counts toward the
                // double-press exit.
                return;

            } else if(stack.getStatus() == -1) { // No fragments present check the theme changed action so that we can replace fragments based on it
                // Relies on recreatedThemeFlag being "Yes", which onCreate loads only after a
                // theme-change recreation opened Settings.
                if(recreatedThemeFlag == "Yes"){
                    Log.d("insidethis1new", "insidethis");
                    sketchFragmentShown = true
                    //create fragment transaction for the respective fragment
                    val fragtoUse = FragmentSketchImage();
                    var fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction();
                    //set fragment animation
                    fragmentTransaction.setCustomAnimations(
                        R.animator.fragment_enter_fade_in,
                        0
                    )

                    fragmentTransaction.replace(
                        R.id.mainActivityFragment,
                        fragtoUse,
                        "Fragment_Replace_BenchmarkView"
                    );
                    fragmentTransaction.disallowAddToBackStack();
                    fragmentTransaction.commit()
                    // The flag is reset so this redirect happens only once per theme recreate. The
                    // next back press on the sketch screen takes the exit path.
                    recreatedThemeFlag = "No";//reset the flag
                    return;
                }
            }


            //Here we can write code to close the application safely so no other activity can here
            backHandler = Handler()
            backHandler!!.postDelayed(exitResetRunnable, 1500)
            // Only status -1 takes the exit path; any other status just posts the reset and does
            // nothing more.
            if (stack.getStatus() == -1) { // No buttons press
                if (exitPending) {
                    super.onBackPressed()
                } else {
                    showSnackbar("Please press BACK again to exit")
                    exitPending = true
                }
            }
        }
    }

    override fun onResume() {
        super.onResume();
        if(!activityActive){
            Log.d("Restore1","Query restore purchases called in OnResume");
            // Re-reads owned purchases when the app returns from the background, for example after
            // a purchase completed outside the app.
            queryInAppPurchases();


        }
    }

    override fun onPause() {
        super.onPause();
        // From here on, every onResume re-queries purchases, because only onCreate sets this back
        // to true.
        activityActive = false;
    }

    /**
     * Ends the billing connection only when the client reports it is ready; a client that never
     * connected keeps its reference. The update listener is removed so it does not outlive this
     * activity.
     */
    override fun onDestroy() {
        try{
            billingClient?.apply {
                if (isReady) {
                    billingClient?.endConnection()
                    billingClient = null
                }
            }
            try {
                appUpdateManager?.run {
                    installStateListener?.run {
                        appUpdateManager?.unregisterListener(this);
                    }
                }
            }catch (e: Exception){
                Log.d(
                    "Exception ",
                    "Handled"
                )
            }
        }catch (e: Exception){
            e.printStackTrace();
        }
        super.onDestroy()
    }

    /**
     * Saves the stack status and the recorded tag. onCreate restores the tag only when the saved
     * status is 0.
     */
    override fun onSaveInstanceState(saveInstanceState: Bundle) {
        Log.d("Savedinstance1", "OnSavedinstancestate is called");
        var stack: FragmentState = stackFragments;
        //status flag of fragment stack status at time of instance creation
        saveInstanceState.putInt("SAVED_INSTANCE_FRAGMENT_TOP_INT",stack.getStatus());
        saveInstanceState.putString("SAVED_INSTANCE_FRAGMENT_STK_STR", stack.getFragment());
        Log.d("Savedinstance1", " Saved values : " + stack.getStatus() + " " + stack.getFragment());

        super.onSaveInstanceState(saveInstanceState);
    }

    /**
     * Dismisses the purchase dialog when the activity is no longer visible, so the dialog is not
     * left attached to a stopped activity.
     */
    override fun onStop() {
        Log.d("Activity1", "onStop Invoked")
        try{
            proDialog?.dismiss();
        }catch (e: Exception){
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Both the instance initializer and onCreate assign a new FragmentState, so each new instance
     * starts with a fresh stack; the screen carries over recreation only through the saved Bundle.
     */
    companion object {

        //fragment stack shared across activity instances
        lateinit var stackFragments: FragmentState

    }
}
