package random;

import collections.f_2;

import java.util.Random;

public final class ThreadRandom extends RandomBase
{
	private final Storage storage = new Storage();
	
    /**
     * Casts the stored object; anything other than a Random throws ClassCastException.
     */
    @Override public Random getRandom()
		 {
			 Object obj =storage.get();
        f_2.d(obj, "implStorage.get()");
        return (Random) obj;
    }
}
