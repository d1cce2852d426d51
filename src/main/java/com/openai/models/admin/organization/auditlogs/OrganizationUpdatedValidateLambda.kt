/*
 * Calls validate on the organization's requested changes, so any exception it throws reaches the
 * caller unchanged.
 */
package com.openai.models.admin.organization.auditlogs

private object OrganizationUpdatedValidateLambda :
    (AuditLogListResponse.OrganizationUpdated.ChangesRequested) -> Unit {

    override fun invoke(changesRequested: AuditLogListResponse.OrganizationUpdated.ChangesRequested) {
        changesRequested.validate()
    }
}
