package com.velnerio.core.scan

/** A failure of an in-app image operation. */
class ImageActionException(message: String, cause: Throwable? = null) : Exception(message, cause)
