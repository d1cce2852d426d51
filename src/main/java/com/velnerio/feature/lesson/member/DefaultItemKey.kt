/*
 * A key function that returns null for every item it is given.
 */
package com.velnerio.feature.lesson.member

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
