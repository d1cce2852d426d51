/*
 * Provides fixed values for tests to share: a base URL, a constant time value, an access and
 * refresh token pair, and four users. The users differ only in their id, name, phone, roles and
 * permission lists, and every user has createdAt set to 1.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.User

/** 테스트 코드가 공통으로 쓰는 고정 값(서버 주소, 토큰, 현재 시각, 권한별 사용자). */
object TestServer {
    const val BASE_URL = "https://server.test"
    /**
     * Gives tests the same current time on every run.
     */
    const val NOW_MILLIS = 1_794_720_000_000L
    const val ACCESS_TOKEN = "test-access-1"
    const val REFRESH_TOKEN = "test-refresh-1"

    /**
     * Has inventory read and write and member.all, but no delete, member.verify or admin-level
     * permissions.
     */
    val STAFF_PRO_USER: User = User(
        id = "u-test-staff",
        name = "이서연",
        roles = listOf("member", "staff", "pro"),
        phone = "01000000003",
        permissions = listOf(
            "inventory.read", "inventory.write",
            "contract.read", "contract.write",
            "member.read", "member.write", "member.all",
            "progress.write",
            "lesson.read", "lesson.manage", "lesson.book",
            "chat.use",
            "self.contracts", "self.progress",
            "ai.scan", "ai.assistant",
        ),
        createdAt = 1L,
    )

    /**
     * Has only the lesson.book, chat and self-service permissions, with no access to inventory,
     * contract or member data.
     */
    val MEMBER_USER: User = User(
        id = "u-test-member",
        name = "박지훈",
        roles = listOf("member"),
        phone = "01000000004",
        permissions = listOf(
            "lesson.book",
            "chat.use", "self.contracts",
            "self.progress", "ai.assistant",
        ),
        createdAt = 1L,
    )

    /**
     * Compared with STAFF_PRO_USER, lacks inventory, member.all and ai.scan.
     */
    val PRO_USER: User = User(
        id = "u-test-pro",
        name = "김민준",
        roles = listOf("member", "pro"),
        phone = "01000000002",
        permissions = listOf(
            "contract.read", "contract.write",
            "member.read", "member.write",
            "progress.write",
            "lesson.read", "lesson.manage", "lesson.book",
            "chat.use",
            "self.contracts", "self.progress", "ai.assistant",
        ),
        createdAt = 1L,
    )

    /**
     * Is the only user with delete rights, member.verify, lesson.manage.all, chat.read.all and the
     * management, logs, export and settings permissions.
     */
    val ADMIN_USER: User = User(
        id = "u-test-admin",
        name = "홍길동",
        roles = listOf("member", "admin"),
        phone = "01000000001",
        permissions = listOf(
            "inventory.read", "inventory.write", "inventory.delete",
            "contract.read", "contract.write", "contract.delete",
            "member.read", "member.write", "member.all", "member.verify",
            "progress.write",
            "lesson.read", "lesson.manage", "lesson.manage.all", "lesson.book",
            "chat.use", "chat.read.all",
            "self.contracts", "self.progress",
            "ai.scan", "ai.assistant",
            "people.manage", "ai.manage", "logs.read",
            "settings.manage", "export.data", "pc.use",
        ),
        createdAt = 1L,
    )
}
