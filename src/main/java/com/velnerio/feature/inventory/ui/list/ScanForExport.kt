/*
 * Resolves a path to a File through ScanPipeline.fileForAnalysis for export.
 */
package com.velnerio.feature.inventory.ui.list

import android.content.Context

import com.velnerio.core.scan.ScanPipeline

import java.io.File

/**
 * appContext must be non-null; a null throws NullPointerException before the pipeline runs.
 */
internal suspend fun scanForExport(appContext: Context?, path: String): File =
    ScanPipeline.fileForAnalysis(appContext!!, path)
