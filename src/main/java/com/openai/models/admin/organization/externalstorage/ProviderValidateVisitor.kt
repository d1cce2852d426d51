/*
 * Checks a provider by calling validate on whichever variant the visitor is handed, so any failure
 * comes from that variant's own validate; each visit returns nothing.
 */
package com.openai.models.admin.organization.externalstorage

/**
 * The internal constructor means only code in this module can create instances.
 */
class ProviderValidateVisitor internal constructor() :
    ExternalStorageCreateParams.Provider.CurrentVisitor<Unit> {

    override fun visitAws(aws: ExternalStorageCreateParams.Provider.Aws) {
        aws.validate()
    }

    override fun visitAzure(azure: ExternalStorageCreateParams.Provider.Azure) {
        azure.validate()
    }

    override fun visitGcp(gcp: ExternalStorageCreateParams.Provider.Gcp) {
        gcp.validate()
    }

    override fun visitOci(oci: ExternalStorageCreateParams.Provider.Oci) {
        oci.validate()
    }
}
