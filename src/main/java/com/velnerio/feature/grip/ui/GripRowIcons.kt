package com.velnerio.feature.grip.ui

import com.velnerio.core.ui.components.FlexImages

// Row icon resources shared by the grip result rows.
object GripRowIcons {
  /** Price row icon. */
  val Price: Int = FlexImages.flatPrice
  /** Search row icon. */
  val Search: Int = FlexImages.flatSearch
}
