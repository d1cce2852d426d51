/*
 * String constants naming the two device kinds, phone and desktop.
 */
package com.velnerio.core.server.model

object DeviceKinds {
    const val PHONE = "phone"
    const val DESKTOP = "desktop"
}
