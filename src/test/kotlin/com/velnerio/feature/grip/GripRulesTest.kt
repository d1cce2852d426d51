package com.velnerio.feature.grip

import android.app.Application
import com.velnerio.feature.account.AccountTestShop
import com.velnerio.feature.grip.domain.Budget
import com.velnerio.feature.grip.domain.ClubType
import com.velnerio.feature.grip.domain.Grip
import com.velnerio.feature.grip.domain.GripAnswers
import com.velnerio.feature.grip.domain.GripCatalog
import com.velnerio.feature.grip.domain.GripCatalogSource
import com.velnerio.feature.grip.domain.GripRecommender
import com.velnerio.feature.grip.domain.GripTableJson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ShopServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GripRulesTest {
    @After
    fun clear() = GripCatalogSource.clear()

    private fun grip(id: String, price: Long, putter: Boolean = false) =
        Grip(id = id, brand = "테스트", model = id, price = price, recommendFor = null, explanation = id, isPutterGrip = putter)

    @Test
    fun shortBudgetTopsUpWithTheSmallestOveragesMarkedOverBudget() {
        val catalog = listOf(grip("a", 15_000), grip("b", 25_000), grip("c", 22_000), grip("p", 20_000, putter = true))
        val answers = GripAnswers(club = ClubType.SWING, budget = Budget.UNDER_20K)

        val result = GripRecommender.recommend(answers, catalog)

        assertEquals(listOf("a", "c", "b"), result.picks.map { it.grip.id })
        assertEquals(listOf(false, true, true), result.picks.map { it.overBudget })
        assertEquals(listOf(1, 2, 3), result.picks.map { it.rank })
        assertTrue(result.note.orEmpty(), result.note!!.contains("예산(2만원 이하) 안의 그립이 1개뿐이라"))
    }

    @Test
    fun putterAnswersGetOnlyThePutterGrip() {
        val answers = GripAnswers(club = ClubType.PUTTER)
        val result = GripRecommender.recommend(answers, GripCatalog.builtIn)
        assertTrue(result.isPutter)
        assertEquals(listOf(true), result.picks.map { it.grip.isPutterGrip })

        val none = GripRecommender.recommend(answers, GripCatalog.builtIn.filterNot { it.isPutterGrip })
        assertTrue(none.picks.isEmpty())
        assertEquals("가격표에 퍼터 전용 그립이 없어요.", none.note)
    }

    @Test
    fun searchReadsManwonPricesAndBrandAliases() {
        assertEquals(GripCatalog.builtIn.filter { it.price == 25_000L }.map { it.id }, GripCatalog.search("2.5만").map { it.id })
        assertTrue(GripCatalog.search("gp").all { it.brand == "Golf Pride" })
    }

    @Test
    fun serverTableReplacesTheBuiltInListOnlyWhenValid() {
        val boss = AccountTestShop()
        ShopServer.addUser("boss01", "pass-word-2", "박사장", listOf("member", "admin"))
        boss.login("boss01", "pass-word-2")
        val table = GripTableJson.builtIn().let { it.copy(grips = it.grips.take(3) + it.grips.first { g -> g.isPutterGrip }) }
        val put = { data: String -> AccountTestShop.onMain { boss.client.request("PUT", "/grip/settings", body = data) { it } } }

        put("""{"version":0,"catalog":${GripTableJson.encode(table.copy(grips = table.grips.filterNot { it.isPutterGrip }))}}""")
        assertFalse(AccountTestShop.onMain { GripCatalogSource.loadFrom(boss.client) })
        assertEquals(GripCatalog.builtIn.size, GripCatalog.grips.size)

        put("""{"version":1,"catalog":${GripTableJson.encode(table)}}""")
        assertTrue(AccountTestShop.onMain { GripCatalogSource.loadFrom(boss.client) })
        assertEquals(4, GripCatalog.grips.size)
    }

    @Test
    fun assistantPromptListsEveryPriceBrandFirst() {
        val guide = GripAssistant.promptGuide
        assertTrue(guide, guide.contains("가격표(그립 ${GripCatalog.builtIn.size}종): 웰믹스 골퍼 15,000원, 수퍼 20,000원"))
    }
}
