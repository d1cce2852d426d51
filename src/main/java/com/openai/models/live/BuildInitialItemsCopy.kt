/*
 * A function object that passes an InitialItem list through toImmutable and returns the result.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object BuildInitialItemsCopy : Function1<List<InitialItem>, List<InitialItem>> {
  override fun invoke(it: List<InitialItem>) = it.toImmutable()
}
