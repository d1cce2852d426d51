package com.velnerio.core.scan

/** The result of an image import: imported images, failures, and how many were skipped over the limit. */
data class ImportBatch(
    val images: List<ImportedImage>,
    val failures: List<ImportFailure> = emptyList(),
    val skippedOverLimit: Int = 0,
    val maxItems: Int = 20,
) {
    /**
     * Paths follow the order of images; failures contribute none.
     */
    val originalPaths: List<String> get() = images.map { it.originalPath }
    /**
     * A batch holding only failures still counts as empty.
     */
    val isEmpty: Boolean get() = images.isEmpty()

    /** The notice summarising this import: imported count, failures, and the overflow. */
    val notice: String?
        get() = ImportRules.notice(
            images.size,
            failures.size,
            skippedOverLimit,
            maxItems,
            failures.firstOrNull()?.message,
        )
}
