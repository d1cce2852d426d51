/*
 * Status string constants; status fields are plain strings, so nothing limits them to these
 * values.
 */
package com.velnerio.feature.care

object SkillStatus {
    const val NONE = "none"
    const val PRACTICE = "practice"
    const val DONE = "done"
}
