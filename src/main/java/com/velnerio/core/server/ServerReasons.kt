package com.velnerio.core.server

/**
 * The only individually-branched `reason` values (the server defines them; the client
 * references by name).
 */
object ServerReasons {
    /**
     * These must equal the server's reason strings exactly, character for character.
     */
    const val PASSWORD_CHANGE_REQUIRED = "password_change_required"
    const val TEMP_PASSWORD_EXPIRED = "temp_password_expired"
    const val PC_NOT_ALLOWED = "pc_not_allowed"
}
