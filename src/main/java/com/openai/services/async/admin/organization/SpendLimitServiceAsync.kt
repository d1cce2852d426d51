package com.openai.services.async.admin.organization

import com.openai.core.ClientOptions
import com.openai.core.RequestOptions
import com.openai.core.http.HttpResponseFor
import com.openai.models.admin.organization.spendlimit.OrganizationSpendLimit
import com.openai.models.admin.organization.spendlimit.OrganizationSpendLimitDeleted
import com.openai.models.admin.organization.spendlimit.SpendLimitDeleteParams
import com.openai.models.admin.organization.spendlimit.SpendLimitRetrieveParams
import com.openai.models.admin.organization.spendlimit.SpendLimitUpdateParams
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

interface SpendLimitServiceAsync {

    /**
     * Returns a view of this service with the given option modifications applied.
     */
    fun withOptions(modifier: Consumer<ClientOptions.Builder>): SpendLimitServiceAsync

    /** Retrieves the spend limit. */
    fun retrieve(): CompletableFuture<OrganizationSpendLimit> =
        retrieve(SpendLimitRetrieveParams.none())

    /** @see retrieve */
    fun retrieve(
        params: SpendLimitRetrieveParams = SpendLimitRetrieveParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<OrganizationSpendLimit>

    /** @see retrieve */
    fun retrieve(
        params: SpendLimitRetrieveParams = SpendLimitRetrieveParams.none()
    ): CompletableFuture<OrganizationSpendLimit> =
        retrieve(params, RequestOptions.none())

    /** @see retrieve */
    fun retrieve(requestOptions: RequestOptions): CompletableFuture<OrganizationSpendLimit> =
        retrieve(SpendLimitRetrieveParams.none(), requestOptions)

    /** Updates the spend limit. */
    fun update(params: SpendLimitUpdateParams): CompletableFuture<OrganizationSpendLimit> =
        update(params, RequestOptions.none())

    /** @see update */
    fun update(
        params: SpendLimitUpdateParams,
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<OrganizationSpendLimit>

    /** Deletes the spend limit. */
    fun delete(): CompletableFuture<OrganizationSpendLimitDeleted> =
        delete(SpendLimitDeleteParams.none())

    /** @see delete */
    fun delete(
        params: SpendLimitDeleteParams = SpendLimitDeleteParams.none()
    ): CompletableFuture<OrganizationSpendLimitDeleted> =
        delete(params, RequestOptions.none())

    /** @see delete */
    fun delete(requestOptions: RequestOptions): CompletableFuture<OrganizationSpendLimitDeleted> =
        delete(SpendLimitDeleteParams.none(), requestOptions)

    /** @see delete */
    fun delete(
        params: SpendLimitDeleteParams = SpendLimitDeleteParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<OrganizationSpendLimitDeleted>

    /**
     * A view of [SpendLimitServiceAsync] that provides access to raw HTTP responses for each method.
     */
    fun withRawResponse(): WithRawResponse

    /**
     * A view of [SpendLimitServiceAsync] that provides access to raw HTTP responses for each method.
     */
    interface WithRawResponse {

        /**
         * Returns a view of this service with the given option modifications applied.
         */
        fun withOptions(modifier: Consumer<ClientOptions.Builder>): WithRawResponse

        /**
         * Returns a raw HTTP response, but is otherwise the same as
         * [SpendLimitServiceAsync.retrieve].
         */
        fun retrieve(): CompletableFuture<HttpResponseFor<OrganizationSpendLimit>> =
            retrieve(SpendLimitRetrieveParams.none())

        /** @see retrieve */
        fun retrieve(
            params: SpendLimitRetrieveParams = SpendLimitRetrieveParams.none()
        ): CompletableFuture<HttpResponseFor<OrganizationSpendLimit>> =
            retrieve(params, RequestOptions.none())

        /** @see retrieve */
        fun retrieve(
            requestOptions: RequestOptions
        ): CompletableFuture<HttpResponseFor<OrganizationSpendLimit>> =
            retrieve(SpendLimitRetrieveParams.none(), requestOptions)

        /** @see retrieve */
        fun retrieve(
            params: SpendLimitRetrieveParams = SpendLimitRetrieveParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<OrganizationSpendLimit>>

        /**
         * Returns a raw HTTP response, but is otherwise the same as
         * [SpendLimitServiceAsync.update].
         */
        fun update(
            params: SpendLimitUpdateParams
        ): CompletableFuture<HttpResponseFor<OrganizationSpendLimit>> =
            update(params, RequestOptions.none())

        /** @see update */
        fun update(
            params: SpendLimitUpdateParams,
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<OrganizationSpendLimit>>

        /**
         * Returns a raw HTTP response, but is otherwise the same as
         * [SpendLimitServiceAsync.delete].
         */
        fun delete(): CompletableFuture<HttpResponseFor<OrganizationSpendLimitDeleted>> =
            delete(SpendLimitDeleteParams.none())

        /** @see delete */
        fun delete(
            params: SpendLimitDeleteParams = SpendLimitDeleteParams.none()
        ): CompletableFuture<HttpResponseFor<OrganizationSpendLimitDeleted>> =
            delete(params, RequestOptions.none())

        /** @see delete */
        fun delete(
            requestOptions: RequestOptions
        ): CompletableFuture<HttpResponseFor<OrganizationSpendLimitDeleted>> =
            delete(SpendLimitDeleteParams.none(), requestOptions)

        /** @see delete */
        fun delete(
            params: SpendLimitDeleteParams = SpendLimitDeleteParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<OrganizationSpendLimitDeleted>>
    }
}
