package com.velnerio.core.export

import java.io.OutputStream

/** An export format paired with the renderer that writes its bytes. */
internal class PendingExport(val format: ExportFormat, val writer: suspend (OutputStream) -> Unit)
