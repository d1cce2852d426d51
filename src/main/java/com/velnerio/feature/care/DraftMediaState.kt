/*
 * Gives the three states that the state field of a DraftMedia attachment can hold.
 */
package com.velnerio.feature.care

enum class DraftMediaState { Uploading, Ready, Failed }
