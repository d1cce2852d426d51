/*
 * Holds an API call's outcome as either a success value or an AssistantApiError.
 */
package com.velnerio.feature.assistant.server

// ---------------------------------------------------------------------------
// Results.
// ---------------------------------------------------------------------------

sealed interface ApiResult<out T> {
  data class Ok<T>(val value: T) : ApiResult<T>

  /**
   * Typed as Nothing, so one Err fits any ApiResult<T> through covariance.
   */
  data class Err(val error: AssistantApiError) : ApiResult<Nothing>
}
