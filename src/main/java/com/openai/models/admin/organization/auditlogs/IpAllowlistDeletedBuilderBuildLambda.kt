/*
 * Converts the allowed-IP list with the core toImmutable helper and returns that result.
 */
package com.openai.models.admin.organization.auditlogs

import com.openai.core.toImmutable

private object IpAllowlistDeletedBuilderBuildLambda : (List<String>) -> List<String> {

    override fun invoke(allowedIps: List<String>) = allowedIps.toImmutable()
}
