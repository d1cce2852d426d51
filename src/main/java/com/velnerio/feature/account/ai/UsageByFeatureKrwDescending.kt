/*
 * Orders per-feature usage by krw, largest first, by swapping the arguments to compareValues.
 */
package com.velnerio.feature.account.ai

import com.velnerio.core.server.model.UsageByFeature

internal class UsageByFeatureKrwDescending : Comparator<UsageByFeature> {
    public override fun compare(a: UsageByFeature, b: UsageByFeature): Int {
        return compareValues(b.krw, a.krw)
    }
}
