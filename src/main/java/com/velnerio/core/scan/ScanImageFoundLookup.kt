/*
 * Resolves imagePath through ScanVersions.resolve, passing a wrapper around
 * ScanVersions.isUsableFile as the path check.
 */
package com.velnerio.core.scan

class ScanImageFoundLookup(private val imagePath: String) {
    fun lookup() = ScanVersions.resolve(imagePath, ScanVersionsUsableFileCheck(ScanVersions))
}
