package com.velnerio.feature.lesson

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.ui.components.FlexFailure

/** ServerError → FlexFailure：code=network⇒offline。 */
internal fun ServerError.toFailure(): FlexFailure =
  FlexFailure(message = message, offline = code == ServerErrorCode.NETWORK)
