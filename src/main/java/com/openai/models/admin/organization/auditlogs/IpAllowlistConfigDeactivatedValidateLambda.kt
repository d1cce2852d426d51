/*
 * Runs validate on each config in list order; an empty list does nothing, and an exception skips
 * the remaining configs.
 */
package com.openai.models.admin.organization.auditlogs

private object IpAllowlistConfigDeactivatedValidateLambda :
    (List<AuditLogListResponse.IpAllowlistConfigDeactivated.Config>) -> Unit {

    override fun invoke(configs: List<AuditLogListResponse.IpAllowlistConfigDeactivated.Config>) {
        configs.forEach { it.validate() }
    }
}
