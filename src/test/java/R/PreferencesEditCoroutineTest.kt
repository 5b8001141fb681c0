/*
 * Drives PreferencesEditCoroutine by hand, calling invoke with a preferences map and a Completion.
 * The tests check that an edit changes a copy, that a third argument of 0 yields a map that
 * rejects writes, and that a suspended edit finishes once its block resumes. SetCount plays the
 * edit block and Completion records the outer result.
 */
package R

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.functions.Function2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class PreferencesEditCoroutineTest {
    private val count = intPreferencesKey("count")

    /** A block that sets count to 5 and, when [suspend] is set, suspends and keeps its continuation. */
    private class SetCount(val key: Preferences.Key<Int>, val suspend: Boolean) : Function2<Any?, Any?, Any?> {
        // Saved on every call, so the suspending test can resume the block later.
        var continuation: Continuation<Any?>? = null
        // p1 is the map to edit and p2 the continuation; returning COROUTINE_SUSPENDED tells the
        // caller the block has not finished, while returning p1 ends it at once with that map.
        @Suppress("UNCHECKED_CAST")
        override fun invoke(p1: Any?, p2: Any?): Any? {
            (p1 as MutablePreferences)[key] = 5
            continuation = p2 as Continuation<Any?>
            return if (suspend) COROUTINE_SUSPENDED else p1
        }
    }

    private class Completion : Continuation<Any?> {
        var result: Result<Any?>? = null
        override val context: CoroutineContext = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) {
            this.result = result
        }
    }

    @Test
    fun anEditWorksOnACopyAndLeavesTheOriginal() {
        val original = mutablePreferencesOf(count to 1)
        val edited = PreferencesEditCoroutine(SetCount(count, false), null, 1).invoke(original, Completion()) as MutablePreferences
        assertEquals(5, edited[count])
        // The original still holds 1, so the write of 5 reached a copy.
        assertEquals(1, original[count])
    }

    @Test
    fun caseZeroFreezesWhatTheTransformReturns() {
        val frozen = PreferencesEditCoroutine(SetCount(count, false), null, 0)
            .invoke(mutablePreferencesOf(count to 1), Completion()) as MutablePreferences
        assertEquals(5, frozen[count])
        // A write to the returned map throws, showing it comes back frozen.
        assertThrows(IllegalStateException::class.java) { frozen[count] = 6 }
    }

    @Test
    fun aSuspendedEditCompletesWithItsCopyWhenResumed() {
        val block = SetCount(count, true)
        val completion = Completion()
        val original = mutablePreferencesOf(count to 1)
        assertSame(COROUTINE_SUSPENDED, PreferencesEditCoroutine(block, null, 1).invoke(original, completion))
        // The block resumes with Unit rather than a map, yet the test still expects the edited
        // copy as the final result.
        block.continuation!!.resumeWith(Result.success(Unit))
        assertEquals(5, (completion.result!!.getOrThrow() as MutablePreferences)[count])
        assertEquals(1, original[count])
    }
}
