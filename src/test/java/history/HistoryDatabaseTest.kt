/*
 * Exercises HistoryDatabase on a real SQLite file in the Robolectric application context. Each
 * test opens a fresh helper and closes it afterwards. The tests save rows and compare what history
 * returns as (name, uri, time) triples. Reading through a second helper shows that rows reached
 * the database file. The cases covered are listing order, deleting by name, clearing, and the
 * state after a failed save.
 */
package history

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The saved-image history table (save, list, delete one, clear). */
@RunWith(RobolectricTestRunner::class)
class HistoryDatabaseTest {
    private lateinit var context: Context
    private lateinit var db: HistoryDatabase

    @Before
    fun open() {
        context = RuntimeEnvironment.getApplication()
        db = HistoryDatabase(context)
    }

    @After
    fun close() = db.close()

    /**
     * Reduces each entry to name, uri and time, so whole lists compare with assertEquals; the last
     * saveImage argument is not part of the comparison.
     */
    private fun rows(d: HistoryDatabase = db) = d.history.map { Triple(it.name, it.uri, it.time) }

    @Test
    fun emptyTableGivesEmptyListAndSavedRowsAreListedWithNameUriAndTime() {
        assertTrue(db.history.isEmpty())

        db.saveImage("abc1.jpg", "content://p/images/abc1.jpg", "1 Jan 2024", 1000L)
        db.saveImage("def2.jpg", "content://p/images/def2.jpg", "2 Jan 2024", 2000L)

        val expected = listOf(
            Triple("abc1.jpg", "content://p/images/abc1.jpg", "1 Jan 2024"),
            Triple("def2.jpg", "content://p/images/def2.jpg", "2 Jan 2024"),
        )
        // Rows are listed in the order they were saved.
        assertEquals(expected, rows())
        // The rows are in the database file, not in the helper: a new helper sees them, and the
        // helper stays usable after closeDatabase().
        HistoryDatabase(context).use { assertEquals(expected, rows(it)) }
        // After closeDatabase the same helper still saves and lists: the 2 earlier rows plus this
        // one give 3.
        db.closeDatabase()
        db.saveImage("ghi3.jpg", "u3", "t3", 3000L)
        assertEquals(3, db.history.size)
    }

    @Test
    fun deleteImageRemovesOnlyThatNamesRowsEvenWithAQuoteAndClearRemovesAll() {
        db.saveImage("keep.jpg", "u1", "t1", 1L)
        // The apostrophe checks that a name containing a quote is matched exactly when deleting.
        db.saveImage("it's.jpg", "u2", "t2", 2L)
        db.saveImage("it's.jpg", "u3", "t3", 3L) // same name again: a second row
        db.saveImage("other.jpg", "u4", "t4", 4L)

        db.deleteImage("it's.jpg")
        // Both it's.jpg rows are removed, and keep.jpg and other.jpg remain in their saved order.
        assertEquals(listOf(Triple("keep.jpg", "u1", "t1"), Triple("other.jpg", "u4", "t4")), rows())

        // A name with no rows deletes nothing, leaving 2.
        db.deleteImage("missing.jpg")
        assertEquals(2, db.history.size)

        db.clearHistory()
        assertTrue(db.history.isEmpty())
        // The table still accepts saves after clearHistory.
        db.saveImage("after.jpg", "u5", "t5", 5L)
        assertEquals(listOf(Triple("after.jpg", "u5", "t5")), rows())
    }

    @Test
    fun aFailedSaveLeavesNoTransactionOpenAndLaterSavesAreCommitted() {
        // The null third argument makes this save fail, and it must not leave the writable
        // database inside a transaction.
        db.saveImage("bad.jpg", "u1", null, 1L)
        assertFalse(db.writableDatabase.inTransaction())
        db.saveImage("good.jpg", "u2", "t2", 2L)
        // Through a second helper only good.jpg is present: the later save was committed and the
        // failed one stored nothing.
        HistoryDatabase(context).use { assertEquals(listOf(Triple("good.jpg", "u2", "t2")), rows(it)) }
    }
}
