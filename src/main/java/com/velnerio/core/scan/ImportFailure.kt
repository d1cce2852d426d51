/*
 * Records one failed image import as a label plus an error message.
 */
package com.velnerio.core.scan

/**
 * ImportBatch.notice shows only the first failure's message.
 */
data class ImportFailure(val label: String, val message: String)
