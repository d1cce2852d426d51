/*
 * Gives blocking access to the safety API's case and alert sub-services in the same way: each is
 * created lazily from one shared options object and then reused. A raw-response view offers the
 * raw variants, and changing options produces a new instance instead of editing this one.
 */
package com.openai.services.blocking

import com.openai.core.ClientOptions
import com.openai.services.blocking.safety.AlertService
import com.openai.services.blocking.safety.AlertServiceImpl
import com.openai.services.blocking.safety.CaseService
import com.openai.services.blocking.safety.CaseServiceImpl
import java.util.function.Consumer

class SafetyServiceImpl internal constructor(private val clientOptions: ClientOptions) :
    SafetyService {

    private val withRawResponse: SafetyService.WithRawResponse by lazy {
        WithRawResponseImpl(clientOptions)
    }

    /**
     * Created on the first cases() call rather than at construction, so an instance whose cases
     * are never used never builds this sub-service.
     */
    private val cases: CaseService by lazy {
        CaseServiceImpl(clientOptions)
    }

    private val alerts: AlertService by lazy {
        AlertServiceImpl(clientOptions)
    }

    override fun withRawResponse(): SafetyService.WithRawResponse = withRawResponse

    /**
     * The modifier edits a builder copied from the current options, and the result backs a new
     * instance. This one and any sub-services it already built are left untouched.
     */
    override fun withOptions(modifier: Consumer<ClientOptions.Builder>): SafetyService {
        val builder = clientOptions.toBuilder()
        modifier.accept(builder)
        val options = builder.build()
        return SafetyServiceImpl(options)
    }

    override fun cases(): CaseService = cases

    override fun alerts(): AlertService = alerts

    class WithRawResponseImpl internal constructor(
        private val clientOptions: ClientOptions
    ) : SafetyService.WithRawResponse {

        private val cases: CaseService.WithRawResponse by lazy {
            CaseServiceImpl.WithRawResponseImpl(clientOptions)
        }

        private val alerts: AlertService.WithRawResponse by lazy {
            AlertServiceImpl.WithRawResponseImpl(clientOptions)
        }

        /**
         * Same copy, modify and rebuild step for the raw view; the new view's sub-services are
         * built from the new options.
         */
        override fun withOptions(modifier: Consumer<ClientOptions.Builder>): SafetyService.WithRawResponse {
            val builder = clientOptions.toBuilder()
            modifier.accept(builder)
            val options = builder.build()
            return WithRawResponseImpl(options)
        }

        override fun cases(): CaseService.WithRawResponse = cases

        override fun alerts(): AlertService.WithRawResponse = alerts
    }
}
