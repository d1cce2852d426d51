package com.velnerio.feature.grip.ui

import com.velnerio.core.ui.components.FlexImages

// Row icon resources shared by the grip result rows.
object GripRowIcons {
  /** Price row icon. */
  val price: Int = FlexImages.flatPrice
  /** Search row icon. */
  val search: Int = FlexImages.flatSearch
}
