package com.velnerio.feature.grip.domain

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.get

/**
 * Bảng grip lấy về từ server đang NẰM TRONG RAM ([server]).
 *
 * Không có bảng dựng sẵn: khi [server] null, các trang phải tự dựng empty-state
 * thay vì tra bảng nào đó fallback.
 */
object GripCatalogSource {
    /**
     * Volatile so readers on any thread see the latest table.
     */
    @Volatile var server: GripTable? = null
        private set

    /**
     * Nạp bảng server nếu parse được. Trả cờ thành công —
     * hỏng/thiếu thì GIỮ dữ liệu cũ (nếu có) và báo false.
     */
    fun useServer(data: GripTableData): Boolean {
        // Returning here leaves the previous table in place.
        server = GripTableJson.toTable(data) ?: return false
        return true
    }

    /** Loads the shop's grip table from the server ([GripSettings] at /grip/settings). */
    suspend fun loadFrom(client: ServerClient): Boolean {
        val settings = client.get<GripSettings>("/grip/settings").valueOrNull() ?: return false
        return useServer(settings.catalog)
    }

    /** Xoá bảng đang giữ. */
    fun clear() { server = null }
}
