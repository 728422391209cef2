/*
 * Starts MainActivity through its whole lifecycle under Robolectric and drains the main looper. It
 * then checks that the mainActivityFragment container holds a FragmentSketchImage. The fragment
 * class name and the drawer item titles are printed, not asserted.
 */
package com.ixtafen.quicksketchdrawplus

import about.FragmentSketchImage
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsSketchScreenAndDrawer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks queued on the main thread, so posted fragment work has finished before
        // the container is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.mainActivityFragment)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        println("Screen: " + fragment?.javaClass?.simpleName)
        for (i in 0 until menu.size()) println("Drawer item: " + menu.getItem(i).title)
        assertTrue(fragment is FragmentSketchImage)
    }
}
