/*
 * Copies the permissions into a new mutable list, leaving the input untouched.
 */
package com.openai.models.admin.organization.auditlogs

private object RoleCreatedBuilderFromLambda : (List<String>) -> List<String> {

    override fun invoke(permissions: List<String>) = permissions.toMutableList()
}
