/*
 * Declares the asynchronous client surface for vaults: create, retrieve, update, list and delete,
 * each returning a CompletableFuture, plus a credentials subservice and a view that yields raw
 * HTTP responses. Every convenience overload funnels into one abstract method per operation that
 * takes a params object and RequestOptions, filling omitted pieces with the none() defaults.
 * Overloads that take a vaultId rebuild the params with that ID through toBuilder(), so the
 * positional argument is the ID sent. The nested WithRawResponse mirrors the same overload set but
 * wraps each result in HttpResponseFor, and withOptions on either type returns a view with
 * adjusted client options.
 */
package com.openai.services.async.beta.agents

import com.openai.core.ClientOptions
import com.openai.core.RequestOptions
import com.openai.core.http.HttpResponseFor
import com.openai.models.beta.agents.vaults.Vault
import com.openai.models.beta.agents.vaults.VaultCreateParams
import com.openai.models.beta.agents.vaults.VaultDeleteParams
import com.openai.models.beta.agents.vaults.VaultDeleted
import com.openai.models.beta.agents.vaults.VaultListPageAsync
import com.openai.models.beta.agents.vaults.VaultListParams
import com.openai.models.beta.agents.vaults.VaultRetrieveParams
import com.openai.models.beta.agents.vaults.VaultUpdateParams
import com.openai.services.async.beta.agents.vaults.CredentialServiceAsync
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

/**
 * Implementers must supply only the abstract two-argument form of each operation plus
 * withRawResponse and withOptions; every other member has a body here. credentials() throws
 * UnsupportedOperationException unless overridden, so calling it on an implementation that does
 * not override it fails at run time, not at compile time. Several overloads carry default
 * arguments, and when a call matches both an explicit shorter overload and a longer defaulted one,
 * Kotlin picks the candidate that uses no defaults, so the shorter forms are the ones actually
 * reached.
 */
interface VaultServiceAsync {

    /**
     * Returns a view of this service that provides access to raw HTTP responses for each method.
     */
    fun withRawResponse(): WithRawResponse

    /**
     * Returns a view of this service with the given option modifications applied.
     */
    fun withOptions(modifier: Consumer<ClientOptions.Builder>): VaultServiceAsync

    /** Implementations that expose the credentials subservice override this. */
    fun credentials(): CredentialServiceAsync =
        throw UnsupportedOperationException("Subservice is not supported by this implementation")

    /**
     * Sends a create request with empty params and default request options: create() passes
     * VaultCreateParams.none() to the one-argument overload, which adds RequestOptions.none() and
     * reaches the abstract create(params, requestOptions). The retrieve, update and delete groups
     * below follow a similar chain with an extra ID step: for example retrieve("v1") becomes
     * retrieve("v1", VaultRetrieveParams.none()), then gains RequestOptions.none(), then calls the
     * abstract retrieve with params rebuilt so that vaultId is "v1". Passing a vaultId together
     * with params that already hold a different one keeps the positional value, since it is set
     * last on the builder copy.
     */
    fun create(): CompletableFuture<Vault> = create(VaultCreateParams.none())

    /** @see create */
    fun create(
        params: VaultCreateParams = VaultCreateParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<Vault>

    /** @see create */
    fun create(params: VaultCreateParams = VaultCreateParams.none()): CompletableFuture<Vault> =
        create(params, RequestOptions.none())

    /** @see create */
    fun create(requestOptions: RequestOptions): CompletableFuture<Vault> =
        create(VaultCreateParams.none(), requestOptions)

    /** @see retrieve */
    fun retrieve(vaultId: String): CompletableFuture<Vault> =
        retrieve(vaultId, VaultRetrieveParams.none())

    /** @see retrieve */
    fun retrieve(
        vaultId: String,
        params: VaultRetrieveParams = VaultRetrieveParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<Vault> =
        retrieve(params.toBuilder().vaultId(vaultId).build(), requestOptions)

    /** @see retrieve */
    fun retrieve(
        vaultId: String,
        params: VaultRetrieveParams = VaultRetrieveParams.none(),
    ): CompletableFuture<Vault> = retrieve(vaultId, params, RequestOptions.none())

    /** @see retrieve */
    fun retrieve(
        params: VaultRetrieveParams,
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<Vault>

    /** @see retrieve */
    fun retrieve(params: VaultRetrieveParams): CompletableFuture<Vault> =
        retrieve(params, RequestOptions.none())

    /** @see retrieve */
    fun retrieve(vaultId: String, requestOptions: RequestOptions): CompletableFuture<Vault> =
        retrieve(vaultId, VaultRetrieveParams.none(), requestOptions)

    /** @see update */
    fun update(vaultId: String): CompletableFuture<Vault> =
        update(vaultId, VaultUpdateParams.none())

    /** @see update */
    fun update(
        vaultId: String,
        params: VaultUpdateParams = VaultUpdateParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<Vault> = update(params.toBuilder().vaultId(vaultId).build(), requestOptions)

    /** @see update */
    fun update(
        vaultId: String,
        params: VaultUpdateParams = VaultUpdateParams.none(),
    ): CompletableFuture<Vault> = update(vaultId, params, RequestOptions.none())

    /** @see update */
    fun update(
        params: VaultUpdateParams,
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<Vault>

    /** @see update */
    fun update(params: VaultUpdateParams): CompletableFuture<Vault> =
        update(params, RequestOptions.none())

    /** @see update */
    fun update(vaultId: String, requestOptions: RequestOptions): CompletableFuture<Vault> =
        update(vaultId, VaultUpdateParams.none(), requestOptions)

    /**
     * Lists vaults with empty filters and default request options by the same chain: list() calls
     * list(VaultListParams.none()), which calls the abstract list(params, RequestOptions.none()).
     * The future completes with a VaultListPageAsync page object, not a plain collection of
     * vaults. The delete overloads after this take a vaultId just like retrieve and update, but
     * complete with a VaultDeleted result instead of a Vault. The WithRawResponse interface that
     * closes the type repeats every overload chain unchanged, except that each future yields an
     * HttpResponseFor wrapping the same model type.
     */
    fun list(): CompletableFuture<VaultListPageAsync> = list(VaultListParams.none())

    /** @see list */
    fun list(
        params: VaultListParams = VaultListParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<VaultListPageAsync>

    /** @see list */
    fun list(params: VaultListParams = VaultListParams.none()): CompletableFuture<VaultListPageAsync> =
        list(params, RequestOptions.none())

    /** @see list */
    fun list(requestOptions: RequestOptions): CompletableFuture<VaultListPageAsync> =
        list(VaultListParams.none(), requestOptions)

    /** @see delete */
    fun delete(vaultId: String): CompletableFuture<VaultDeleted> =
        delete(vaultId, VaultDeleteParams.none())

    /** @see delete */
    fun delete(
        vaultId: String,
        params: VaultDeleteParams = VaultDeleteParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<VaultDeleted> =
        delete(params.toBuilder().vaultId(vaultId).build(), requestOptions)

    /** @see delete */
    fun delete(
        vaultId: String,
        params: VaultDeleteParams = VaultDeleteParams.none(),
    ): CompletableFuture<VaultDeleted> = delete(vaultId, params, RequestOptions.none())

    /** @see delete */
    fun delete(
        params: VaultDeleteParams,
        requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<VaultDeleted>

    /** @see delete */
    fun delete(params: VaultDeleteParams): CompletableFuture<VaultDeleted> =
        delete(params, RequestOptions.none())

    /** @see delete */
    fun delete(vaultId: String, requestOptions: RequestOptions): CompletableFuture<VaultDeleted> =
        delete(vaultId, VaultDeleteParams.none(), requestOptions)

    /**
     * A view of [VaultServiceAsync] that provides access to raw HTTP responses for each method.
     */
    interface WithRawResponse {

        /**
         * Returns a view of this service with the given option modifications applied.
         */
        fun withOptions(modifier: Consumer<ClientOptions.Builder>): WithRawResponse

        /** Implementations that expose the credentials subservice override this. */
        fun credentials(): CredentialServiceAsync.WithRawResponse =
            throw UnsupportedOperationException("Subservice is not supported by this implementation")

        /**
         * Creates a vault.
         */
        fun create(): CompletableFuture<HttpResponseFor<Vault>> =
            create(VaultCreateParams.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.create].
         */
        fun create(
            params: VaultCreateParams = VaultCreateParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<Vault>>

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.create].
         */
        fun create(
            params: VaultCreateParams = VaultCreateParams.none()
        ): CompletableFuture<HttpResponseFor<Vault>> = create(params, RequestOptions.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.create].
         */
        fun create(requestOptions: RequestOptions): CompletableFuture<HttpResponseFor<Vault>> =
            create(VaultCreateParams.none(), requestOptions)

        /**
         * Retrieves a vault by ID.
         */
        fun retrieve(vaultId: String): CompletableFuture<HttpResponseFor<Vault>> =
            retrieve(vaultId, VaultRetrieveParams.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.retrieve].
         */
        fun retrieve(
            vaultId: String,
            params: VaultRetrieveParams = VaultRetrieveParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<Vault>> =
            retrieve(params.toBuilder().vaultId(vaultId).build(), requestOptions)

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.retrieve].
         */
        fun retrieve(
            vaultId: String,
            params: VaultRetrieveParams = VaultRetrieveParams.none(),
        ): CompletableFuture<HttpResponseFor<Vault>> = retrieve(vaultId, params, RequestOptions.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.retrieve].
         */
        fun retrieve(
            params: VaultRetrieveParams,
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<Vault>>

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.retrieve].
         */
        fun retrieve(params: VaultRetrieveParams): CompletableFuture<HttpResponseFor<Vault>> =
            retrieve(params, RequestOptions.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.retrieve].
         */
        fun retrieve(
            vaultId: String,
            requestOptions: RequestOptions,
        ): CompletableFuture<HttpResponseFor<Vault>> =
            retrieve(vaultId, VaultRetrieveParams.none(), requestOptions)

        /**
         * Updates an existing vault by ID.
         */
        fun update(vaultId: String): CompletableFuture<HttpResponseFor<Vault>> =
            update(vaultId, VaultUpdateParams.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.update].
         */
        fun update(
            vaultId: String,
            params: VaultUpdateParams = VaultUpdateParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<Vault>> =
            update(params.toBuilder().vaultId(vaultId).build(), requestOptions)

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.update].
         */
        fun update(
            vaultId: String,
            params: VaultUpdateParams = VaultUpdateParams.none(),
        ): CompletableFuture<HttpResponseFor<Vault>> = update(vaultId, params, RequestOptions.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.update].
         */
        fun update(
            params: VaultUpdateParams,
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<Vault>>

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.update].
         */
        fun update(params: VaultUpdateParams): CompletableFuture<HttpResponseFor<Vault>> =
            update(params, RequestOptions.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.update].
         */
        fun update(
            vaultId: String,
            requestOptions: RequestOptions,
        ): CompletableFuture<HttpResponseFor<Vault>> =
            update(vaultId, VaultUpdateParams.none(), requestOptions)

        /**
         * List vaults.
         */
        fun list(): CompletableFuture<HttpResponseFor<VaultListPageAsync>> =
            list(VaultListParams.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.list].
         */
        fun list(
            params: VaultListParams = VaultListParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<VaultListPageAsync>>

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.list].
         */
        fun list(
            params: VaultListParams = VaultListParams.none()
        ): CompletableFuture<HttpResponseFor<VaultListPageAsync>> =
            list(params, RequestOptions.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.list].
         */
        fun list(requestOptions: RequestOptions): CompletableFuture<HttpResponseFor<VaultListPageAsync>> =
            list(VaultListParams.none(), requestOptions)

        /**
         * Deletes a vault by ID.
         */
        fun delete(vaultId: String): CompletableFuture<HttpResponseFor<VaultDeleted>> =
            delete(vaultId, VaultDeleteParams.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.delete].
         */
        fun delete(
            vaultId: String,
            params: VaultDeleteParams = VaultDeleteParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<VaultDeleted>> =
            delete(params.toBuilder().vaultId(vaultId).build(), requestOptions)

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.delete].
         */
        fun delete(
            vaultId: String,
            params: VaultDeleteParams = VaultDeleteParams.none(),
        ): CompletableFuture<HttpResponseFor<VaultDeleted>> =
            delete(vaultId, params, RequestOptions.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.delete].
         */
        fun delete(
            params: VaultDeleteParams,
            requestOptions: RequestOptions = RequestOptions.none(),
        ): CompletableFuture<HttpResponseFor<VaultDeleted>>

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.delete].
         */
        fun delete(params: VaultDeleteParams): CompletableFuture<HttpResponseFor<VaultDeleted>> =
            delete(params, RequestOptions.none())

        /**
         * Returns a raw HTTP response, but is otherwise the same as [VaultServiceAsync.delete].
         */
        fun delete(
            vaultId: String,
            requestOptions: RequestOptions,
        ): CompletableFuture<HttpResponseFor<VaultDeleted>> =
            delete(vaultId, VaultDeleteParams.none(), requestOptions)
    }
}
