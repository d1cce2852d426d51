package com.openai.models.admin.organization.externalstorage

import java.util.function.Function

internal class GcpValueFunction(
    private val callback: Function<ExternalStorageCreateParams.Provider.Gcp, Any?>
) : (ExternalStorageCreateParams.Provider) -> Any? {

    override fun invoke(value: ExternalStorageCreateParams.Provider): Any? {
        // Throws NoSuchElementException when this provider carries no gcp value; callers must check
        // first.
        return callback.apply(value.gcp().get())
    }
}
