package com.velnerio.core.scan

/**
 * With height 100 and halfBand 10, progress 0 gives -10 and progress 1 gives 110.
 */
object SweepMath {

    /**
     * Band centre for [progress] (clamped to 0..1), moving from -[halfBand] to [height] + [halfBand] so the
     * band starts and ends fully outside the viewport.
     */
    fun bandCenter(progress: Float, height: Float, halfBand: Float): Float =
        -halfBand + progress.coerceIn(0f, 1f) * (height + halfBand * 2f)
}
