package com.velnerio.feature.inventory.ui.scan

/**
 * The callbacks a batch review screen forwards to, grouped into one value.
 *
 * @property onOpenEntry          Open one product entry to edit it.
 * @property onRemoveEntry        Remove that entry from the list.
 * @property onRetryImage         Re-run OCR on that image.
 * @property onManualImage        Hand-enter the item for that image.
 * @property onSkipImage          Skip that image.
 * @property onOpenImage          Open that image.
 * @property onConfirmEntry       Mark one entry confirmed; does nothing by default.
 */
class BatchReviewActions(
    val onOpenEntry: (Long) -> Unit,
    val onRemoveEntry: (Long) -> Unit,
    val onRetryImage: (Int) -> Unit,
    val onManualImage: (Int) -> Unit,
    val onSkipImage: (Int) -> Unit,
    val onOpenImage: (BatchImage) -> Unit,
    val onConfirmEntry: (Long) -> Unit = {},
)
