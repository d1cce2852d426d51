package com.velnerio.feature.inventory.ui.list

/** Which view of the records is showing. */
enum class InventoryView { LIST, CALENDAR }
