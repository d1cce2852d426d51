/*
 * Delegates Function1 to toImmutable, so invoking it turns a list of nullable tools into the form
 * that helper returns.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object AllowedToolsBuildMapper :
    Function1<
            List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>,
                List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>,
            > by
        List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>::toImmutable
