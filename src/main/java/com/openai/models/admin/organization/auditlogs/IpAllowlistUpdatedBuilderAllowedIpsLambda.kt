/*
 * Copies the allowed IPs into a new mutable list, leaving the input untouched.
 */
package com.openai.models.admin.organization.auditlogs

private object IpAllowlistUpdatedBuilderAllowedIpsLambda : (List<String>) -> List<String> {

    override fun invoke(allowedIps: List<String>) = allowedIps.toMutableList()
}
