/*
 * Calls validate on the project's requested changes, so any exception it throws reaches the caller
 * unchanged.
 */
package com.openai.models.admin.organization.auditlogs

private object ProjectUpdatedValidateLambda :
    (AuditLogListResponse.ProjectUpdated.ChangesRequested) -> Unit {

    override fun invoke(changesRequested: AuditLogListResponse.ProjectUpdated.ChangesRequested) {
        changesRequested.validate()
    }
}
