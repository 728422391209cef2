/*
 * ThreadLocal calls initialValue() once per thread, on that thread's first get(), creating its
 * Random.
 */
package random;

import java.util.Random;

/**
 * Holds one java.util.Random per thread, so threads never share (and contend on) one generator.
 */
final class Storage extends ThreadLocal<Random>
{
	@Override
	protected Random initialValue()
	{
		return new Random();
	}
}
