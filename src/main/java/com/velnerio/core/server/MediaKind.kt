/*
 * Kind strings for MediaInfo.kind; IMAGE is its default value.
 */
package com.velnerio.core.server

/** Тип медиа-файла. */
object MediaKind {
    const val IMAGE = "image"
    const val VIDEO = "video"
}
