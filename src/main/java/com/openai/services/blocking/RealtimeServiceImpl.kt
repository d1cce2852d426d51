/*
 * Exposes the realtime API's client-secret, call and translation sub-services for blocking use.
 * Each sub-service is created from this instance's client options on first request and then
 * returned on later calls. A matching raw-response view holds the raw variants of the same three
 * sub-services. Options are never changed in place: withOptions copies them into a builder, lets
 * the caller edit the copy, and builds a new instance, so this one keeps its settings.
 */
package com.openai.services.blocking

import com.openai.core.ClientOptions
import com.openai.services.blocking.realtime.CallService
import com.openai.services.blocking.realtime.CallServiceImpl
import com.openai.services.blocking.realtime.ClientSecretService
import com.openai.services.blocking.realtime.ClientSecretServiceImpl
import com.openai.services.blocking.realtime.TranslationService
import com.openai.services.blocking.realtime.TranslationServiceImpl
import java.util.function.Consumer

class RealtimeServiceImpl internal constructor(private val clientOptions: ClientOptions) :
    RealtimeService {

  /**
   * Built on the first withRawResponse call and shared afterwards; the default lazy mode runs each
   * initializer at most once even when threads race.
   */
  private val withRawResponse: RealtimeService.WithRawResponse by lazy {
    WithRawResponseImpl(clientOptions)
  }

  private val clientSecrets: ClientSecretService by lazy { ClientSecretServiceImpl(clientOptions) }

  private val calls: CallService by lazy { CallServiceImpl(clientOptions) }

  private val translations: TranslationService by lazy { TranslationServiceImpl(clientOptions) }

  override fun withRawResponse(): RealtimeService.WithRawResponse = withRawResponse

  /**
   * A modifier that changes one setting yields a new service whose sub-services see it, while
   * calls made through this instance still use the old options.
   */
  override fun withOptions(modifier: Consumer<ClientOptions.Builder>): RealtimeService {
    val builder = clientOptions.toBuilder()
    modifier.accept(builder)
    val options = builder.build()
    return RealtimeServiceImpl(options)
  }

  override fun clientSecrets(): ClientSecretService = clientSecrets

  override fun calls(): CallService = calls

  override fun translations(): TranslationService = translations

  class WithRawResponseImpl internal constructor(private val clientOptions: ClientOptions) :
      RealtimeService.WithRawResponse {

    private val clientSecrets: ClientSecretService.WithRawResponse by lazy {
      ClientSecretServiceImpl.WithRawResponseImpl(clientOptions)
    }

    private val calls: CallService.WithRawResponse by lazy {
      CallServiceImpl.WithRawResponseImpl(clientOptions)
    }

    private val translations: TranslationService.WithRawResponse by lazy {
      TranslationServiceImpl.WithRawResponseImpl(clientOptions)
    }

    /**
     * Works like the outer withOptions but returns only a raw view, with no link back to an outer
     * service.
     */
    override fun withOptions(
      modifier: Consumer<ClientOptions.Builder>
    ): RealtimeService.WithRawResponse {
      val builder = clientOptions.toBuilder()
      modifier.accept(builder)
      val options = builder.build()
      return WithRawResponseImpl(options)
    }

    override fun clientSecrets(): ClientSecretService.WithRawResponse = clientSecrets

    override fun calls(): CallService.WithRawResponse = calls

    override fun translations(): TranslationService.WithRawResponse = translations
  }
}
