/*
 * Calls validate on the rate limit's requested changes, so any exception it throws reaches the
 * caller.
 */
package com.openai.models.admin.organization.auditlogs

private object RateLimitUpdatedValidateLambda :
    (AuditLogListResponse.RateLimitUpdated.ChangesRequested) -> Unit {

    override fun invoke(changesRequested: AuditLogListResponse.RateLimitUpdated.ChangesRequested) {
        changesRequested.validate()
    }
}
