package com.velnerio.feature.migration

import com.velnerio.core.server.MigrationStep

// Live progress of the phone → server upload: current step and done/total counts.
data class UploadProgress(val step: MigrationStep, val done: Int, val total: Int)
