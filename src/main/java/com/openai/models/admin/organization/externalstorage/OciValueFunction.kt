package com.openai.models.admin.organization.externalstorage

import java.util.function.Function

internal class OciValueFunction(
    private val callback: Function<ExternalStorageCreateParams.Provider.Oci, Any?>
) : (ExternalStorageCreateParams.Provider) -> Any? {

    override fun invoke(value: ExternalStorageCreateParams.Provider): Any? {
        // Throws NoSuchElementException when this provider carries no oci value; callers must check
        // first.
        return callback.apply(value.oci().get())
    }
}
