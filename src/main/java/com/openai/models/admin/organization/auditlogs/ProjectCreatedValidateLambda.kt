/*
 * Calls validate on the project data, so any exception it throws reaches the caller.
 */
package com.openai.models.admin.organization.auditlogs

private object ProjectCreatedValidateLambda : (AuditLogListResponse.ProjectCreated.Data) -> Unit {

    override fun invoke(data: AuditLogListResponse.ProjectCreated.Data) {
        data.validate()
    }
}
