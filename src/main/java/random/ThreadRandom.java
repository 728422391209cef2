/*
 * Supplies the Random held by the storage field, and throws if storage returns null.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class ThreadRandom extends RandomBase
{
	private final Storage storage = new Storage();
	
    @Override public Random getRandom()
		 {
			 Random random =storage.get();
        Intrinsics.checkNotNullExpressionValue(random, "storage.get()");
        return random;
    }
}
