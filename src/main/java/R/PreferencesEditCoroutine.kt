/*
 * Runs a preference transform as a suspendable step, with `caseId` choosing between two modes.
 * `invoke` builds a fresh instance holding the input preferences and runs `invokeSuspend` on it.
 * In mode 0 the block receives the given preferences, and whatever preferences it returns are
 * frozen and returned. In any other mode the block gets a new mutable copy, and that copy is
 * returned while the block's own result is ignored. `label` records whether the block has already
 * been called, so a resume after suspension skips straight to finishing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package R

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

class PreferencesEditCoroutine(val block: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>?, val caseId: Int) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Holds the input preferences; the copy mode replaces it with the copy so the copy is still
     * reachable after a resume.
     */
    var state: Any? = null
    var label: Int = 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // A new instance per call keeps `state` and `label` at their starting values, so one
        // lambda object can serve repeated edits.
        return (create(p1 as MutablePreferences, p2 as Continuation<*>) as PreferencesEditCoroutine).invokeSuspend(Result.success(Unit))
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val c = PreferencesEditCoroutine(block, completion as Continuation<Any?>?, caseId)
        c.state = value
        return c as Continuation<Unit>
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val transformed: Any?
        when (caseId) {
            // Runs the transform and freezes the preferences it returns.
            0 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val preferences = this.state as MutablePreferences
                        this.label = 1
                        transformed = this.block.invoke(preferences, this)
                        // If the block suspended, the resume re-enters with `label` 1 and delivers
                        // the block's value through `result`.
                        if (transformed == COROUTINE_SUSPENDED) {
                            return transformed
                        }
                    }

                    1 -> transformed = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                val updated = transformed as MutablePreferences
                updated.freeze()
                return updated
            }
            // Copies the preferences into a new mutable instance and hands it to the transform.
            else -> {
                val mutable: Any?

                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val preferences = this.state as MutablePreferences

                        val preferencesMap = LinkedHashMap(preferences.asMap())
                        mutable = MutablePreferences(preferencesMap, false)
                        // Locals do not survive suspension, so the copy is parked in `state` for
                        // branch 1 to read back.
                        this.state = mutable
                        this.label = 1
                        transformed = this.block.invoke(mutable, this)
                        if (transformed == COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        mutable = this.state as MutablePreferences
                        // This rethrows a failure raised by the block; on success its value is
                        // dropped and the copy is returned instead.
                        result.getOrThrow()
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return mutable
            }
        }
    }
}
