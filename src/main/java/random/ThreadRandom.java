package random;

import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
