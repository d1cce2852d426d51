/*
 * Orders per-user usage by krw, largest first, by swapping the arguments to compareValues.
 */
package com.velnerio.feature.account.ai

import com.velnerio.core.server.model.UsageByUser

internal class UsageByUserKrwDescending : Comparator<UsageByUser> {
    public override fun compare(a: UsageByUser, b: UsageByUser): Int {
        return compareValues(b.krw, a.krw)
    }
}
