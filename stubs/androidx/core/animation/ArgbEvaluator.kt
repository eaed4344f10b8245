// Stand-in for androidx.core.animation (not served by the registry): hands the work on to android.animation.
package androidx.core.animation

class ArgbEvaluator private constructor() {
    internal val evaluator = android.animation.ArgbEvaluator()

    companion object {
        private val instance = ArgbEvaluator()

        fun getInstance(): ArgbEvaluator = instance
    }
}
