package com.velnerio.feature.account

import android.app.Application
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.account.AccountTestShop.Companion.onMain
import com.velnerio.feature.account.people.PeopleViewModel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.ShopServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountRulesTest {

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertTrue(check())
    }

    /** Approving sends only the permissions changed from the role's defaults, as overrides. */
    @Test
    fun approvalKeepsAnUncheckedDefaultOffAndAddsACheckedOptional() {
        val boss = AccountTestShop()
        ShopServer.addUser("boss01", "pass-word-2", "박사장", listOf("member", "admin"))
        val memberId = ShopServer.addUser("mem01", "pass-word-4", "이회원", listOf("member"))
        boss.login("boss01", "pass-word-2")
        val member = AccountTestShop(fresh = false).apply { login("mem01", "pass-word-4") }
        onMain { member.auth.requestRole("staff") }

        val vm = PeopleViewModel(boss.admin).apply { load() }
        until { vm.state.value.requests.isNotEmpty() && !vm.state.value.loading }
        val request = vm.state.value.requests.single()
        val initial = vm.approvalInitial(request)
        assertTrue("inventory.read" in initial && "pc.use" !in initial)

        vm.approve(request, initial - "inventory.read" + "pc.use")
        until { vm.state.value.requests.isEmpty() && vm.state.value.deciding == null }

        val user = (onMain { boss.admin.users() } as ServerResult.Ok).value.first { it.id == memberId }
        assertTrue(user.hasRole("staff"))
        assertEquals(mapOf("inventory.read" to false, "pc.use" to true), user.permOverrides)
        assertFalse(user.has("inventory.read"))
    }
}
