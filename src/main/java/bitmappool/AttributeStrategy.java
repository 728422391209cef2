/*
 * Pools bitmaps by exact width, height and config. put files a bitmap under a Key built from its
 * attributes, and get looks one up under a Key built from the requested values, so a bitmap is
 * found only when all three match. Keys come from KeyPool, which hands out reused Key objects.
 * Eviction goes through removeLast, and the string methods share one format for logging.
 */
package bitmappool;

import android.graphics.Bitmap;

class AttributeStrategy implements Strategy 
{
	
	private final KeyPool keyPool = new KeyPool();
	
	private final LinkedGroupMap<Key, Bitmap> cache = new LinkedGroupMap<Key, Bitmap>();
	/**
	 * Formats as "[width x height], config"; for example 100, 50 and ARGB_8888 give "[100x50],
	 * ARGB_8888".
	 */
	static String describe(int width, int height, Bitmap.Config config) 
	{
        return "[" + width + "x" + height + "], " + config;
    }
	
	private static String describe(Bitmap bitmap) 
	{
			return describe(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }
	
	
    @Override
    public void put(Bitmap bitmap) 
	{
		final Key key = keyPool.getKey(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        cache.put(key, bitmap);
    }
	
    @Override
	public Bitmap get(int width, int height, Bitmap.Config config) 
    {
		final Key key = keyPool.getKey(width, height, config);
        return cache.get(key);
    }
	
    @Override
    public Bitmap removeLast() 
	{
        return cache.removeLast();
    }
	
    @Override
    public int getSize(Bitmap bitmap) 
	{
        // The byte size comes from Glide's utility rather than from the key's dimensions.
        return com.bumptech.glide.util.Util.getBitmapByteSize(bitmap);
    }
	
    @Override
    public String getKey(int width, int height, Bitmap.Config config) 
	{
        return describe(width, height, config);
    }
	
    @Override
    public String getBitmapKey(Bitmap bitmap) 
	{
        return describe(bitmap);
    }
	
    @Override
    public String toString() {
		return "AttributeStrategy:\n  " + cache;
    }
	static class KeyPool extends KeyPoolBase<Key> 
	{
		Key getKey(int width, int height, Bitmap.Config config) 
		{
			// A reused Key still holds its old values, so init must run before the key is used in
			// the map.
			Key result = get();
			result.init(width, height, config);
			return result;
		}
  
		@Override
		protected Key create() 
		{
			return new Key(this);
		}
	}
	
	
	static class Key implements Poolable
	{
		private int width,height; private final KeyPool pool;
		
		private Bitmap.Config config;
		
		public Key(KeyPool pool)
		{
			this.pool = pool;
		}
		
		public void init(int width, int height, Bitmap.Config config) {
			this.width = width;
			this.height = height;
			this.config = config;
		}
		
		@Override
		public void free() {
			this.pool.offer(this);
		}

		@Override
		public boolean equals(Object other) {
			if ((other instanceof Key)) {
				Key key= (Key)other;
				// Config is compared by reference, which for the Bitmap.Config enum is value
				// equality.
				if ((this.width == key.width) && (this.height == key.height) && (this.config == key.config)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			int configHash=0;
			if (this.config != null) {
				configHash = this.config.hashCode();
			}
			// Width 100 and height 50 give (100*31+50)*31 = 97650 plus the config's hash; a null
			// config adds 0.
			return (this.width * 31 + this.height) * 31 + configHash;
		}
		
		@Override
		public String toString() {
			return AttributeStrategy.describe(this.width, this.height, this.config);
		}
	}
}
