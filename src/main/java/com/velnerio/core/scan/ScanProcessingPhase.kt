/*
 * Lists the three states of scan enhancement, which ScanProcessingDefaults maps to text.
 */
package com.velnerio.core.scan

enum class ScanProcessingPhase { Enhancing, Done, Failed }
