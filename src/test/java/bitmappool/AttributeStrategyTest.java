/*
 * Checks a bitmap pool strategy that sorts pooled bitmaps into groups by exact width, height and
 * config. It hands a bitmap out only on an exact match and evicts from the least recently used
 * group. Each test creates real bitmaps under Robolectric, puts them into the strategy and reads
 * them back through get, removeLast and toString. That printout lists groups from most to least
 * recently used, each with its bitmap count. The last test works the key pool on its own to show
 * that freed keys are handed out again and that at most 20 are kept.
 */
package bitmappool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** bitmappool.AttributeStrategy over LinkedGroupMap and KeyPoolBase. */
@RunWith(RobolectricTestRunner.class)
public class AttributeStrategyTest
{
	/**
	 * JUnit makes a new test instance for each test method, so every test starts with an empty
	 * strategy.
	 */
	private final AttributeStrategy strategy = new AttributeStrategy();

	/**
	 * Real bitmaps are used so the strategy reads size and config from the objects it stores.
	 */
	private static Bitmap bitmap(int w, int h, Config config)
	{
		return Bitmap.createBitmap(w, h, config);
	}

	@Test
	public void getMatchesExactSizeAndConfigOnlyAndTakesTheBitmapOut()
	{
		Bitmap argb = bitmap(100, 50, Config.ARGB_8888);
		Bitmap rgb = bitmap(100, 50, Config.RGB_565);
		Bitmap large = bitmap(200, 100, Config.ARGB_8888);
		strategy.put(argb);
		strategy.put(rgb);
		strategy.put(large);

		assertNull(strategy.get(100, 50, Config.ALPHA_8));   // other config
		assertNull(strategy.get(100, 51, Config.ARGB_8888)); // other size
		assertNull(strategy.get(50, 25, Config.ARGB_8888));  // a larger one is never handed out
		assertNull(strategy.get(50, 100, Config.ARGB_8888)); // width/height not swapped

		// Each bitmap lands in the group for its own width, height and config, and comes back only
		// for that exact triple.
		assertSame(argb, strategy.get(100, 50, Config.ARGB_8888));
		assertNull(strategy.get(100, 50, Config.ARGB_8888)); // it left the pool
		assertSame(rgb, strategy.get(100, 50, Config.RGB_565));
		assertSame(large, strategy.get(200, 100, Config.ARGB_8888));

		// Byte size comes from Glide's Util: width * height * bytes per pixel.
		assertEquals(100 * 50 * 4, strategy.getSize(argb));
		// RGB_565 uses 2 bytes per pixel, so the same 100x50 size gives 10000 bytes against 20000
		// for ARGB_8888.
		assertEquals(100 * 50 * 2, strategy.getSize(rgb));
	}

	@Test
	public void removeLastTakesFromTheLeastRecentlyUsedGroupAndGetMakesAGroupMostRecent()
	{
		// b1 is put first, so its 20x20 group prints ahead of the 10x10 group, and the two 10x10
		// bitmaps share one group, shown as :2.
		Bitmap b1 = bitmap(20, 20, Config.ARGB_8888);
		Bitmap a1 = bitmap(10, 10, Config.ARGB_8888);
		Bitmap a2 = bitmap(10, 10, Config.ARGB_8888);
		strategy.put(b1);
		strategy.put(a1);
		strategy.put(a2);
		assertEquals("AttributeStrategy:\n  GroupedLinkedMap( {[20x20], ARGB_8888:1}, {[10x10], ARGB_8888:2} )",
				strategy.toString());

		// Group 10x10 was put last, so it is least recently used; get() moves it to the front.
		assertSame(a2, strategy.get(10, 10, Config.ARGB_8888));
		assertEquals("AttributeStrategy:\n  GroupedLinkedMap( {[10x10], ARGB_8888:1}, {[20x20], ARGB_8888:1} )",
				strategy.toString());

		// removeLast takes from the back of the order, which is now the 20x20 group because get
		// moved 10x10 to the front.
		assertSame(b1, strategy.removeLast());
		// get returned a2, the one put last, so a1 is the only bitmap left in the 10x10 group.
		assertSame(a1, strategy.removeLast());
		assertNull(strategy.removeLast());
		// Both groups were emptied and dropped on the way.
		assertEquals("AttributeStrategy:\n  GroupedLinkedMap(  )", strategy.toString());
	}

	@Test
	public void removeLastSkipsAndDropsEmptyGroups()
	{
		Bitmap kept = bitmap(30, 30, Config.RGB_565);
		Bitmap small = bitmap(7, 7, Config.ARGB_8888);
		strategy.put(kept);
		strategy.put(small);
		// A miss still records an (empty) group for the looked-up size, as the most recent one.
		assertNull(strategy.get(5, 5, Config.ARGB_8888));

		// The empty 5x5 group is most recent and 30x30 sits ahead of 7x7, so scanning from the
		// back finds small first, and its group stays with count 0.
		assertSame(small, strategy.removeLast());
		assertEquals("AttributeStrategy:\n  GroupedLinkedMap( {[5x5], ARGB_8888:0}, {[30x30], RGB_565:1}, {[7x7], ARGB_8888:0} )",
				strategy.toString());
		assertSame(kept, strategy.removeLast()); // the emptied 7x7 group is dropped on the way
		assertEquals("AttributeStrategy:\n  GroupedLinkedMap( {[5x5], ARGB_8888:0}, {[30x30], RGB_565:0} )",
				strategy.toString());
		// Only empty groups are left, so removeLast drops them all and returns null.
		assertNull(strategy.removeLast());
		assertEquals("AttributeStrategy:\n  GroupedLinkedMap(  )", strategy.toString());

		// A dropped size can be pooled and found again.
		Bitmap again = bitmap(5, 5, Config.ARGB_8888);
		strategy.put(again);
		assertSame(again, strategy.get(5, 5, Config.ARGB_8888));
	}

	@Test
	public void freedKeysAreReusedWithNewValuesAndThePoolKeepsAtMost20()
	{
		// The pool is used apart from the strategy, so every key it hands out is under the test's
		// control.
		AttributeStrategy.KeyPool pool = new AttributeStrategy.KeyPool();
		AttributeStrategy.Key first = pool.getKey(1, 2, Config.ARGB_8888);
		// free returns the key to the pool, and the next getKey hands back that same object with
		// the new width, height and config written into it.
		first.free();
		AttributeStrategy.Key reused = pool.getKey(3, 4, Config.RGB_565);
		assertSame(first, reused);
		assertEquals("[3x4], RGB_565", reused.toString());

		// Identity set: keys count as the same only when they are the same object, not when their
		// width, height and config are equal.
		Set<AttributeStrategy.Key> offered = Collections.newSetFromMap(new IdentityHashMap<>());
		for (int i = 0; i < 25; i++)
		{
			// The one freed key was taken again above, so the pool is empty and all 25 keys are
			// new objects.
			offered.add(pool.getKey(i, i, Config.ARGB_8888));
		}
		for (AttributeStrategy.Key key : offered)
		{
			// Freeing 25 keys into a pool that keeps at most 20 leaves 5 of them outside the pool.
			key.free();
		}
		int pooled = 0;
		for (int i = 0; i < 25; i++)
		{
			// The first 20 calls draw pooled keys from the offered set, and the last 5 find the
			// pool empty and make new keys that are not counted.
			if (offered.contains(pool.getKey(0, 0, Config.ALPHA_8)))
			{
				pooled++;
			}
		}
		assertEquals(20, pooled);
	}
}
