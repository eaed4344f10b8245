// Stand-in for androidx.core.animation (not served by the registry): hands the work on to android.animation.
package androidx.core.animation

open class Animator internal constructor(private val animator: android.animation.Animator) {
    fun interface AnimatorUpdateListener {
        fun onAnimationUpdate(animation: Animator)
    }

    var duration: Long
        get() = animator.duration
        set(value) {
            animator.duration = value
        }

    var startDelay: Long
        get() = animator.startDelay
        set(value) {
            animator.startDelay = value
        }

    fun start() = animator.start()

    fun cancel() = animator.cancel()
}

class ValueAnimator private constructor(private val animator: android.animation.ValueAnimator) : Animator(animator) {
    val animatedValue: Any? get() = animator.animatedValue

    fun addUpdateListener(listener: AnimatorUpdateListener) {
        animator.addUpdateListener { listener.onAnimationUpdate(this) }
    }

    companion object {
        /**
         * Accepts only an ArgbEvaluator, unlike androidx.core.animation, whose `ofObject` takes
         * any TypeEvaluator.
         */
        fun ofObject(evaluator: ArgbEvaluator, vararg values: Any?): ValueAnimator =
            ValueAnimator(android.animation.ValueAnimator.ofObject(evaluator.evaluator, *values))
    }
}
