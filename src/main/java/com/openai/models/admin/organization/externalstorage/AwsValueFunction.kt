package com.openai.models.admin.organization.externalstorage

import java.util.function.Function

internal class AwsValueFunction(
    private val callback: Function<ExternalStorageCreateParams.Provider.Aws, Any?>
) : (ExternalStorageCreateParams.Provider) -> Any? {

    override fun invoke(value: ExternalStorageCreateParams.Provider): Any? {
        // Throws NoSuchElementException when this provider carries no aws value; callers must check
        // first.
        return callback.apply(value.aws().get())
    }
}
