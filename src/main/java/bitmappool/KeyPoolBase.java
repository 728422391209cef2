/*
 * Subclasses decide through create() how a key is made; get() and offer() recycle keys through an
 * ArrayDeque, so a returned key is reused, oldest first, before a new one is made.
 */
package bitmappool;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Keeps up to MAX_SIZE unused keys for reuse; get() creates a new key only when none is pooled.
 */
abstract class KeyPoolBase<T extends Poolable>
{
	private static final int MAX_SIZE = 20;
	
	private final Queue<T> keyPool = new ArrayDeque<T>(MAX_SIZE);
	
	T get()
	{
		T result = keyPool.poll();
		if (result == null)
		{
			result = create();
		}
		return result;
	}
	
	/**
	 * Takes a key back; once the pool holds MAX_SIZE keys, further ones are dropped.
	 */
	public void offer(T key)
	{
		if (keyPool.size() < MAX_SIZE)
		{
			keyPool.offer(key);
		}
	}
	
	protected abstract T create()
	;
}
