/*
 * Wraps the core toImmutable helper as a function object over container skill lists, usable
 * wherever a list-to-list function is expected.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ToImmutableSkills :
    (List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.ContainerAuto.Skill>) ->
    List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.ContainerAuto.Skill> {

    override fun invoke(
        it: List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.ContainerAuto.Skill>
    ) = it.toImmutable()
}
