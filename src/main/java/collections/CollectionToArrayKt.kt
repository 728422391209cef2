/*
 * Copies a collection into an array without trusting size: space is allocated from size, grown by
 * about half whenever the iterator yields more, and trimmed when it yields fewer. toArray
 * allocates an Any? array, while toArrayInto fills the caller's array when it is long enough and
 * otherwise allocates one of the same component type.
 */
package collections

fun Collection<*>.toArray(): Array<Any?> {
    val collectionSize = size
    if (collectionSize != 0) {
        val iterator = iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(collectionSize)
            var i = 0
            while (true) {
                val count = i + 1
                result[i] = iterator.next()
                if (count >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // The collection grew while iterating: enlarge by about half
                    var newSize = (count * 3 + 1).ushr(1)
                    // Normally count 4 gives 13 ushr 1 = 6; newSize is no larger than count only
                    // when count*3+1 wraps past 32 bits (counts above about 1.43 billion), and
                    // then it is capped at 2147483645, or an OutOfMemoryError is thrown once that
                    // cap is reached.
                    if (newSize <= count) {
                        if (count >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // Fewer elements than size reported: size 5 with only 3 yielded gives
                    // copyOf(3).
                    return result.copyOf(count)
                }
                i = count
            }
        }
    }
    // Size 0 or an empty iterator returns the shared zero-length array.
    return EMPTY_ARRAY
}

@Suppress("UNCHECKED_CAST")
fun Collection<*>.toArrayInto(array: Array<Any?>): Array<Any?> {
    val collectionSize = size
    if (collectionSize == 0) {
        // An empty collection nulls the first slot, as happens below when the iterator yields
        // nothing.
        if (array.isNotEmpty()) {
            array[0] = null
        }
    } else {
        val iterator = iterator()
        if (iterator.hasNext()) {
            var result: Array<Any?> = if (collectionSize <= array.size) {
                array
            } else {
                // Reflection keeps the caller's runtime component type, so a String array passed
                // in gives a String array back.
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, collectionSize) as Array<Any?>
            }
            var i = 0
            while (true) {
                val count = i + 1
                result[i] = iterator.next()
                // When the elements exactly fill the caller's array, it is returned with no null
                // marker.
                if (count >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // The collection grew while iterating: enlarge by about half
                    var newSize = (count * 3 + 1).ushr(1)
                    if (newSize <= count) {
                        if (count >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    if (result === array) {
                        // Mark the end of the copied elements in the caller's array
                        array[count] = null
                        return array
                    }
                    return result.copyOf(count)
                }
                i = count
            }
        }
        if (array.isNotEmpty()) {
            array[0] = null
        }
    }
    return array
}

private val EMPTY_ARRAY = arrayOf<Any?>()
