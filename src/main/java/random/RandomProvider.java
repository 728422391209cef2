/*
 * Exposes one process-wide RandomProvider built once by RandomFactory in the static initializer;
 * DEFAULT forwards getValue to that instance, so callers can use either one.
 */
package random;

import kotlin.jvm.internal.DefaultConstructorMarker;

import platform.RandomFactory;

import java.io.Serializable;

public abstract class RandomProvider
{
    private static final RandomProvider instance;
    public static final RandomProvider getInstance()
	{
        return instance;
    }
	
    public abstract int getValue()
	;
	
    /**
     * Runs before DEFAULT is assigned, because static initializers run in source order.
     */
    static
	{
        instance=RandomFactory.INSTANCE.createDefault();	
	}
	
	public static final Default DEFAULT = new Default(null);
	
    public static final class Default extends RandomProvider implements Serializable 
	{
		@Override
        public int getValue()
		{
            return RandomProvider.getInstance().getValue();
        }
  
        private Default()
		{
        }

        public Default(DefaultConstructorMarker marker)
		{
            this();
        }
    }
	
    public RandomProvider()
	{
    }
}
