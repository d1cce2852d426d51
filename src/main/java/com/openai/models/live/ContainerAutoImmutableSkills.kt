/*
 * Converts a list of container skills to the read-only List type by passing it to the core
 * toImmutable helper; invoke adds no other logic.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ContainerAutoImmutableSkills :
    (List<ResponsesDelegationConfig.Tool.Shell.Environment.ContainerAuto.Skill>) -> List<ResponsesDelegationConfig.Tool.Shell.Environment.ContainerAuto.Skill> {
    override fun invoke(
        it: List<ResponsesDelegationConfig.Tool.Shell.Environment.ContainerAuto.Skill>
    ) = it.toImmutable()
}
