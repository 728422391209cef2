/*
 * LinkedGroupMap calls free() on each key it does not keep, handing that key back.
 */
package bitmappool;

/**
 * An object that can be handed back to the pool it came from.
 */
interface Poolable
{
	void free()
	;
}
