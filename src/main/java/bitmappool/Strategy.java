/*
 * Contract for bitmap pooling strategies: storing, exact lookup, eviction, size measurement and
 * key strings for logging.
 */
package bitmappool;

import android.graphics.Bitmap;

interface Strategy
{
	void put(Bitmap bitmap)
	;
	Bitmap get(int width, int height, Bitmap.Config config)
	;
	Bitmap removeLast()
	;
	int getSize(Bitmap bitmap)
	;
	
	String getKey(int width, int height, Bitmap.Config config)
	;
	
	String getBitmapKey(Bitmap bitmap)
	;
}
