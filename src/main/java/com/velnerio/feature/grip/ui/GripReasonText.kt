package com.velnerio.feature.grip.ui

/** Splits a reason string into a headline + optional causal clause. */
object GripReasonText {
    private const val ARROW = "→"

    fun split(reason: String): ReasonParts {
        val text = reason.trim()
        // Only the first arrow splits; "Tacky wrap → sweaty hands" gives headline "sweaty hands",
        // because "Tacky wrap".
        val at = text.indexOf(ARROW)
        // no-arrow (not every reason has a clause): the whole text is the headline.
        if (at < 0) return ReasonParts(text, null)
        val headline = text.substring(0, at).trim()
        val because = text.substring(at + ARROW.length).trim()
        if (because.isEmpty()) return ReasonParts(headline = headline, because = null)
        if (headline.isEmpty()) return ReasonParts(headline = because, because = null)
        // The part after the arrow leads; the part before it becomes the cause.
        return ReasonParts(headline = because, because = headline)
    }
}
