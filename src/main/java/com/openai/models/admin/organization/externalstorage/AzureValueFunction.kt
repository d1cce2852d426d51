package com.openai.models.admin.organization.externalstorage

import java.util.function.Function

internal class AzureValueFunction(
    private val callback: Function<ExternalStorageCreateParams.Provider.Azure, Any?>
) : (ExternalStorageCreateParams.Provider) -> Any? {

    override fun invoke(value: ExternalStorageCreateParams.Provider): Any? {
        // Throws NoSuchElementException when this provider carries no azure value; callers must
        // check first.
        return callback.apply(value.azure().get())
    }
}
