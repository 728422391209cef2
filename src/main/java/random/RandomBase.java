/*
 * Every getValue() calls nextInt() on the Random that getRandom() returns at that moment, covering
 * all int values, negatives included.
 */
package random;

import java.util.Random;

/**
 * A RandomProvider that draws its values from a java.util.Random chosen by the subclass.
 */
public abstract class RandomBase extends RandomProvider
{
	public abstract Random getRandom()
	;
	
	@Override
	public int getValue()
	{
		return getRandom().nextInt();
	}
}
