/*
 * Adapts the isUsableFile method of a given ScanVersions into a (String) -> Boolean function
 * value.
 */
package com.velnerio.core.scan

class ScanVersionsUsableFileCheck(private val receiver: ScanVersions) : (String) -> Boolean {
    override fun invoke(path: String): Boolean {
        return receiver.isUsableFile(path)
    }
}
