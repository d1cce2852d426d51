/*
 * Calls validate on the binding's source, so any exception it throws reaches the caller unchanged.
 */
package com.openai.models.admin.organization.auditlogs

private object RoleBoundToResourceValidateLambda :
    (AuditLogListResponse.RoleBoundToResource.Source) -> Unit {

    override fun invoke(source: AuditLogListResponse.RoleBoundToResource.Source) {
        source.validate()
    }
}
