package helpers

/**
 * Pass only an iterator that still has an element, or next() throws instead.
 */
object IterationErrors {
    /** The error for a list that was expected to be empty but holds [iterator]'s next element. */
    fun unexpectedElement(iterator: Iterator<*>): Throwable =
        IllegalStateException("unexpected element: ${iterator.next()}")
}
