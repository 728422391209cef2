/*
 * One method that takes and returns nothing; whatever it clears is held by the implementer.
 */
package callbacks

interface ScreenHost {
    fun clearRecreatedFlag()
}
