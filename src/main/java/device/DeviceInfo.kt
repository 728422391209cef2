/*
 * Gathers stateless device and install checks in one object; each check catches its own exceptions
 * and falls back to false, null or a placeholder string, so callers get a value rather than an
 * exception. Network state comes from ConnectivityManager, emulator detection from Build
 * identifiers, version checks from SDK_INT and RELEASE, and store detection from the installer
 * package name.
 */
package device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.util.Log

object DeviceInfo {
    private fun getActiveNetworkInfo(context: Context?): NetworkInfo? {
        var activeNetworkInfo: NetworkInfo? = null
        try {
            // A null context makes the cast to ConnectivityManager throw, which is caught, so null
            // is returned.
            activeNetworkInfo = (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return activeNetworkInfo
    }

    fun getPackageName(context: Context?): String {
        var packageName = " "
        try {
            // A null context yields the string "null" via toString; the single-space default
            // appears only if reading packageName throws.
            packageName = context?.packageName.toString()
        } catch (e: Exception) {
        }
        return packageName
    }

    fun isNetworkConnected(context: Context?): Boolean {
        val networkInfo: NetworkInfo? = getActiveNetworkInfo(context)
        // False when there is no active network or the lookup failed.
        return (networkInfo != null && networkInfo.isConnected)
    }

    @Suppress("deprecation")
    fun isEmulator(): Boolean {
        try {
            val fingerprint = Build.FINGERPRINT
            val model = Build.MODEL
            if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown") || model.contains(
                    "google_sdk"
                )
                || model.contains("Emulator") || model.contains("Android SDK built for x86") || Build.MANUFACTURER.contains(
                    "Genymotion"
                )
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk" == Build.PRODUCT
            ) {
                return true
            }
        } catch (exception: Exception) {
            Log.d("Exception Handled", "Handled")
        }
        return false
    }

    fun isAndroid10OrLater(): Boolean {
        val sdkInt = Build.VERSION.SDK_INT //API LEVEL
        // RELEASE must parse as a whole number: "11" parses, while a dotted value such as "8.1.0"
        // falls back to 0 and makes the result false; both API level Q (29) and the parsed release
        // must pass, so SDK_INT 30 with RELEASE "11" gives true.
        val androidVersion: Int = try {
            Build.VERSION.RELEASE.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

        return sdkInt >= Build.VERSION_CODES.Q && androidVersion >= 10
    }

    fun isAndroid12OrLater(): Boolean {
        val sdkInt = Build.VERSION.SDK_INT //API LEVEL
        try {
            Build.VERSION.RELEASE.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only SDK_INT decides the result; S is API level 31.
        return sdkInt >= Build.VERSION_CODES.S
    }

    @Suppress("deprecation")
    fun isFirebaseTestLab(context: Context?): Boolean {
        // True only when the system setting reads exactly "true"; an absent setting or any
        // exception gives false.
        return try {
            val testLabSetting = Settings.System.getString(
                context?.contentResolver,
                "firebase.test.lab"
            )
            "true" == testLabSetting
        } catch (e: Exception) {
            false
        }
    }

    fun isInstalledFromStore(context: Context?): Boolean {
        val listOfKnownInstallers: MutableList<String> = ArrayList()
        listOfKnownInstallers.add("com.android.vending")
        listOfKnownInstallers.add("com.google.android.feedback")

        try {
            // A null context makes !! throw inside the try, giving false.
            val packageManager = context!!.packageManager
            val packageName = context.getPackageName()
            val installer: CharSequence? =
                if (packageName != null && packageManager != null) packageManager.getInstallerPackageName(
                    packageName
                ) else null
            if ((installer != null) && (installer.length > 0)) {
                //Iterate through the stores collection and check if it matches the installer.
                run {
                    var i = 0
                    while (i < listOfKnownInstallers.size) {
                        // Matches when the known name contains the installer string, so an
                        // installer that is a substring of a listed name also counts, e.g.
                        // "com.android" against "com.android.vending".
                        if (listOfKnownInstallers[i].contains(installer)) {
                            return true
                        }
                        i++
                    }
                    return false
                }
            }
        } catch (e: Exception) {
        }
        return false
    }
}
