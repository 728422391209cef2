/*
 * Runs the benchmark fragment's two background tasks inside a real activity under Robolectric and
 * checks what they leave behind. The first task should leave a PNG under filesDir/images, with its
 * name, content URI, time and time text recorded on the fragment. The second should leave history
 * rows written through a database that the fragment keeps between saves. Each test gets a fresh
 * activity and fragment from attach, then passes the task to runTask. runTask blocks on the
 * coroutine in a worker thread while the test thread keeps draining the paused main looper.
 */
package about

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.ixtafen.quicksketchdrawplus.MainActivity
import com.ixtafen.quicksketchdrawplus.R
import history.HistoryDatabase
import java.io.File
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BenchmarkFragment's GenerateImageInCacheTask and SaveImageToDbTask, run in a MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BenchmarkTasksTest {
    private lateinit var activity: MainActivity
    private lateinit var fragment: BenchmarkFragment

    @Before
    fun attach() {
        // setup() takes the activity through create, start and resume, so the fragment container
        // exists before the transaction commits.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fragment = BenchmarkFragment()
        // commitNow attaches the fragment synchronously, so it has a host and context before any
        // task calls back into it.
        activity.supportFragmentManager.beginTransaction().add(R.id.mainActivityFragment, fragment).commitNow()
    }

    /**
     * The tasks end in withContext(Dispatchers.Main), which would deadlock a runBlocking on the
     * paused main looper; so they run on a worker while the main looper is idled (bounded wait).
     */
    private fun runTask(task: suspend () -> Unit) {
        var failure: Throwable? = null
        // The worker catches everything and stores it, because a throw that escapes a plain thread
        // ends only that thread and would not fail the test.
        val worker = thread { try { runBlocking { task() } } catch (t: Throwable) { failure = t } }
        // The wait is capped at 20 000 ms from now.
        val deadline = System.currentTimeMillis() + 20_000
        // Each pass runs whatever the task has posted to the main looper, then waits at most 10 ms
        // for the worker to end.
        while (worker.isAlive && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
        // The timeout is checked before the stored failure, so a hang is reported as "task did not
        // finish" and not as a later error.
        assertFalse("task did not finish", worker.isAlive)
        failure?.let { throw it }
    }

    @Test
    fun generateImageInCacheTaskWritesAPngUnderImagesAndRecordsItOnTheFragment() {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // before and after bracket the run, so the recorded time must fall inside the interval the
        // task actually ran in.
        val before = System.currentTimeMillis()
        runTask { BenchmarkFragment.GenerateImageInCacheTask(WeakReference(activity), bitmap, fragment).run() }
        val after = System.currentTimeMillis()

        val files = File(activity.filesDir, "images").listFiles().orEmpty()
        assertEquals(1, files.size)
        val file = files[0]
        val time = fragment.getImageTimeOf()!!
        assertTrue(time in before..after)
        // The file name is three lowercase letters or digits, then the recorded millisecond time,
        // then .png; for a time of 1234 it would look like "k7q1234.png".
        assertTrue(file.name, file.name.matches(Regex("[a-z0-9]{3}$time\\.png")))
        val header = file.readBytes().copyOf(8)
        // These are the eight bytes of the standard PNG file signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10), header)

        assertEquals(file.name, fragment.getImageNameOf())
        val uri = fragment.getImageUriOf()
        assertEquals("content", uri.scheme)
        assertEquals("com.ixtafen.quicksketchdrawplus.provider", uri.authority)
        // The URI path is compared with its leading slash removed, so "/images/x.png" matches
        // "images/x.png".
        assertEquals("images/${file.name}", uri.path!!.removePrefix("/"))
        // The time text must equal the default-locale date-time formatting of the same millisecond
        // value.
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(time), fragment.getImageTimeTextOf())
    }

    @Test
    fun saveImageToDbTaskStoresAHistoryRowAndKeepsTheDatabaseForLaterSaves() {
        val context = activity.applicationContext
        runTask { BenchmarkFragment.SaveImageToDbTask("ab1.jpg", "content://x/images/ab1.jpg", "1 Jan", 10L, context, fragment).run() }
        // After the first save, the fragment holds a database object.
        val database = fragment.getDatabase()
        assertNotNull(database)
        runTask { BenchmarkFragment.SaveImageToDbTask("cd2.jpg", "content://x/images/cd2.jpg", "2 Jan", 20L, context, fragment).run() }
        // The second save reuses that same instance and does not open another.
        assertSame(database, fragment.getDatabase())

        // A separate HistoryDatabase reads the rows back and is closed by use; both saves appear
        // in insertion order with name, uri and time text.
        val rows = HistoryDatabase(context).use { db -> db.history.map { listOf(it.name, it.uri, it.time) } }
        assertEquals(listOf(listOf("ab1.jpg", "content://x/images/ab1.jpg", "1 Jan"),
            listOf("cd2.jpg", "content://x/images/cd2.jpg", "2 Jan")), rows)
    }
}
