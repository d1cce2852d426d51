/*
 * Wraps an import record for serialization; serverHasData decodes as null when the input omits it.
 */
package com.velnerio.feature.migration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImportEnvelope(
    @SerialName("import") val `import`: ImportInfo,
    val serverHasData: ServerHasData? = null,
)
