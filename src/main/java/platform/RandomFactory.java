/*
 * createDefault() builds a new ThreadRandom on every call; the shared one is whichever instance
 * RandomProvider stores.
 */
package platform;

import random.RandomProvider;
import random.ThreadRandom;

/**
 * Creates the shared RandomProvider. RandomProvider's static initializer calls createDefault(), so
 * this class must not touch RandomProvider's static fields while it is being set up.
 */
public final class RandomFactory
{
	/**
	 * Created eagerly when the class loads.
	 */
	public static final RandomFactory INSTANCE = new RandomFactory();
	
	private RandomFactory()
	{
	}
	
	public RandomProvider createDefault()
	{
		return new ThreadRandom();
	}
}
