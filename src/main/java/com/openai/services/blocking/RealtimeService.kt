package com.openai.services.blocking

import com.openai.core.ClientOptions
import com.openai.services.blocking.realtime.CallService
import com.openai.services.blocking.realtime.ClientSecretService
import com.openai.services.blocking.realtime.TranslationService
import java.util.function.Consumer

interface RealtimeService {

  /**
   * Returns a view of this service that provides access to raw HTTP responses for each method.
   */
  fun withRawResponse(): WithRawResponse

  /**
   * Returns a view of this service with the given option modifications applied.
   *
   * The original service is not modified.
   */
  fun withOptions(modifier: Consumer<ClientOptions.Builder>): RealtimeService

  /**
   * Default body throws, so an implementation that skips this still compiles but fails on first
   * call. RealtimeServiceImpl overrides all three.
   */
  fun clientSecrets(): ClientSecretService = throw UnsupportedOperationException("Subservice is not supported by this implementation")

  fun calls(): CallService = throw UnsupportedOperationException("Subservice is not supported by this implementation")

  fun translations(): TranslationService = throw UnsupportedOperationException("Subservice is not supported by this implementation")

  /** A view of [RealtimeService] that provides access to raw HTTP responses for each method. */
  interface WithRawResponse {

    /**
     * Returns a view of this service with the given option modifications applied.
     *
     * The original service is not modified.
     */
    fun withOptions(modifier: Consumer<ClientOptions.Builder>): WithRawResponse

    // Same throwing default as the non-raw accessors. A raw view must override each one it
    // exposes.
    fun clientSecrets(): ClientSecretService.WithRawResponse = throw UnsupportedOperationException("Subservice is not supported by this implementation")

    fun calls(): CallService.WithRawResponse = throw UnsupportedOperationException("Subservice is not supported by this implementation")

    fun translations(): TranslationService.WithRawResponse = throw UnsupportedOperationException("Subservice is not supported by this implementation")
  }
}
