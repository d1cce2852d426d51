package com.velnerio.feature.inventory.ui.scan

/** Import progress: [done] out of [total]. */
data class ImportProgress(val done: Int, val total: Int)
