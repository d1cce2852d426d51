/*
 * Converts the permission list with the core toImmutable helper and returns that result.
 */
package com.openai.models.admin.organization.auditlogs

import com.openai.core.toImmutable

private object RoleUnboundFromResourceBuilderBuildLambda : (List<String>) -> List<String> {

    override fun invoke(permissions: List<String>) = permissions.toImmutable()
}
