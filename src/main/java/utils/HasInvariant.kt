package utils

/**
 * Has a [checkInvariant] method.
 */
interface HasInvariant {
    /**
     * Checks the object's internal invariant.
     *
     * Indicates a failure with [AssertionError] when assertions are enabled.
     */
    fun checkInvariant()
}
