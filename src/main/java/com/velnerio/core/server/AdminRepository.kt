/*
 * Runs admin-side server actions, passing each through SessionManager.authorized, which hands the
 * lambda the value given as the first argument to the matching ServerApi call and produces a
 * ServerResult. Most methods are one-line pass-throughs with no state beyond the injected api and
 * session. updateUser is the exception: after a successful edit it refreshes the session's cached
 * user when the edited account is the signed-in one. setAiKey trims its input before sending.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.AdminAiSettings
import com.velnerio.core.server.model.AiKeySaveResult
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiLimits
import com.velnerio.core.server.model.AiUsage
import com.velnerio.core.server.model.ApproveResult
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.core.server.model.UserPatch

/**
 * Административные действия сервера.
 *
 * Все методы обёрнуты [SessionManager.authorized].
 */
class AdminRepository(
    private val api: ServerApi,
    private val session: SessionManager,
) {
    // --- Users ---

    suspend fun users(): ServerResult<List<User>> =
        session.authorized { api.users(it) }

    /** Временный пароль для выдачи пользователю. */
    suspend fun tempPassword(userId: String): ServerResult<String> =
        session.authorized { api.tempPassword(it, userId) }

    /**
     * Частичное обновление пользователя. Если правим самого себя — обновляем
     * локального [User], чтобы UI отразил изменения.
     */
    suspend fun updateUser(userId: String, patch: UserPatch): ServerResult<User> {
        // The result is kept rather than returned directly so the self-edit check below can run on
        // it.
        val result = session.authorized { api.updateUser(it, userId, patch) }
        // Only a successful result whose id matches the signed-in user triggers a local refresh;
        // editing someone else, or any failure, leaves the session untouched.
        if (result is ServerResult.Ok && result.value.id == session.currentUser?.id) {
            session.updateUser(result.value)
        }
        // The server result is returned as-is whether or not the local copy was refreshed.
        return result
    }

    // --- Role requests ---

    suspend fun pendingRoleRequests(): ServerResult<List<RoleRequest>> =
        session.authorized { api.roleRequests(it, "pending") }

    /**
     * permOverrides is forwarded unchanged; null is passed through to the API rather than replaced
     * with an empty map.
     */
    suspend fun approve(
        requestId: String,
        permOverrides: Map<String, Boolean>?,
    ): ServerResult<ApproveResult> =
        session.authorized { api.approveRoleRequest(it, requestId, permOverrides) }

    suspend fun reject(requestId: String): ServerResult<RoleRequest> =
        session.authorized { api.rejectRoleRequest(it, requestId) }

    // --- Sessions / devices ---

    suspend fun userDevices(userId: String): ServerResult<List<LoginDevice>> =
        session.authorized { api.userDevices(it, userId) }

    /**
     * Targets one device of the given user, while logoutAll below takes only the user id.
     */
    suspend fun revokeUserDevice(userId: String, deviceId: String): ServerResult<Unit> =
        session.authorized { api.deleteUserDevice(it, userId, deviceId) }

    suspend fun logoutAll(userId: String): ServerResult<Unit> =
        session.authorized { api.logoutAll(it, userId) }

    // --- AI ---

    suspend fun aiSettings(): ServerResult<AdminAiSettings> =
        session.authorized { api.aiSettings(it) }

    /** Сохранить ключ AI; пробелы по краям обрезаются. */
    suspend fun setAiKey(key: String): ServerResult<AiKeySaveResult> =
        session.authorized { api.setAiKey(it, key.trim()) }

    suspend fun testAiKey(): ServerResult<AiKeyTest> =
        session.authorized { api.testAiKey(it) }

    suspend fun deleteAiKey(): ServerResult<Unit> =
        session.authorized { api.deleteAiKey(it) }

    suspend fun setAiLimits(limits: AiLimits): ServerResult<AiLimits> =
        session.authorized { api.setAiLimits(it, limits) }

    /**
     * from and to are forwarded as strings with no parsing or range check here.
     */
    suspend fun aiUsage(from: String, to: String): ServerResult<AiUsage> =
        session.authorized { api.aiUsage(it, from, to) }
}
