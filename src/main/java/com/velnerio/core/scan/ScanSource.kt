/*
 * Lists the three places a scan can be imported from.
 */
package com.velnerio.core.scan

enum class ScanSource { Camera, Gallery, Files }
