/*
 * Defines the question sequence that gathers golf grip preferences, along with helpers that read
 * and write the answers. Each GripQuestion pairs a GripQuestionId with its display text and
 * enum-valued options, and each option carries its own art. stepsFor picks the ordered steps from
 * the current answers. isSelected, isAnswered and select each branch on the question id to reach
 * the matching field of GripAnswers, and select returns a changed copy instead of mutating.
 * summaryLabels turns the same answers into short labels, following the order of the swing steps.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded._360
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.AllInclusive
import androidx.compose.material.icons.rounded.BackHand
import androidx.compose.material.icons.rounded.Balance
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.GolfCourse
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Opacity
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SportsGolf
import androidx.compose.material.icons.rounded.WaterDrop

import com.velnerio.feature.grip.domain.Budget
import com.velnerio.feature.grip.domain.ClubType
import com.velnerio.feature.grip.domain.ExtraPriority
import com.velnerio.feature.grip.domain.FeelPreference
import com.velnerio.feature.grip.domain.GripAnswers
import com.velnerio.feature.grip.domain.HandSize
import com.velnerio.feature.grip.domain.SweatLevel
import com.velnerio.feature.grip.domain.ThicknessPreference

/**
 * Kotlin initializes these properties in declaration order, so every question must be declared
 * above the flow lists that reference it.
 */
object GripQuestions {
    /**
     * The club question heads both flows, and stepsFor looks at the answers to decide which flow
     * follows it.
     */
    val club = GripQuestion(
        id = GripQuestionId.CLUB,
        point = "클럽 종류",
        title = "어떤 클럽의 그립인가요?",
        helper = "퍼터 그립은 일반 스윙 그립과 용도가 달라서 따로 추천해요.",
        options = listOf(
            GripOption(ClubType.SWING, "드라이버·우드·아이언 등", "일반 스윙 클럽 그립", GripOptionArt.Vector(Icons.Rounded.SportsGolf)),
            GripOption(ClubType.PUTTER, "퍼터", "퍼팅할 때 쓰는 퍼터 전용 그립", GripOptionArt.Vector(Icons.Rounded.GolfCourse))
        )
    )

    /**
     * All three options use the same icon and differ only by the number passed with it, which
     * rises from SMALL to LARGE.
     */
    val hand = GripQuestion(
        id = GripQuestionId.HAND,
        point = "① 손 크기",
        title = "손 크기는 어떤 편인가요?",
        helper = "장갑 사이즈나 손을 맞대 봤을 때 느낌으로 골라 주세요.",
        options = listOf(
            GripOption(HandSize.SMALL, "작은 편", "장갑 사이즈가 작거나 손가락이 짧은 편", GripOptionArt.Vector(Icons.Rounded.BackHand, 0.72f)),
            GripOption(HandSize.MEDIUM, "보통", "평균적인 손 크기", GripOptionArt.Vector(Icons.Rounded.BackHand, 0.88f)),
            GripOption(HandSize.LARGE, "큰 편", "장갑 사이즈가 크거나 손바닥이 넓은 편", GripOptionArt.Vector(Icons.Rounded.BackHand, 1.06f))
        )
    )

    /**
     * The options run from HIGH down to LOW, while the summary labels keep one entry per level.
     */
    val sweat = GripQuestion(
        id = GripQuestionId.SWEAT,
        point = "② 땀·미끄러움",
        title = "손에 땀이 많거나 미끄러운 편인가요?",
        helper = "비 오는 날 라운드를 자주 나가는지도 함께 물어봐 주세요.",
        options = listOf(
            GripOption(SweatLevel.HIGH, "땀이 많거나 비 오는 날도 자주 쳐요", "젖어도 덜 미끄러운 게 중요해요", GripOptionArt.Vector(Icons.Rounded.WaterDrop)),
            GripOption(SweatLevel.NORMAL, "보통이에요", "가끔 신경 쓰이는 정도예요", GripOptionArt.Vector(Icons.Rounded.Opacity)),
            GripOption(SweatLevel.LOW, "거의 신경 안 써요", "땀이나 미끄러움은 괜찮아요", GripOptionArt.Vector(Icons.Rounded.Air))
        )
    )

    /**
     * The feel options are single choice, and select replaces the previous pick with the new one.
     */
    val feel = GripQuestion(
        id = GripQuestionId.FEEL,
        point = "③ 부드러움 vs 탄탄함",
        title = "어떤 촉감을 좋아하세요?",
        helper = "잡았을 때의 느낌을 기준으로 골라 주세요.",
        options = listOf(
            GripOption(FeelPreference.SOFT, "부드럽고 쫀득한 느낌", "손에 착 붙는 말랑한 촉감", GripOptionArt.Vector(Icons.Rounded.Cloud)),
            GripOption(FeelPreference.MEDIUM, "중간", "너무 무르지도 딱딱하지도 않게", GripOptionArt.Vector(Icons.Rounded.Balance)),
            GripOption(FeelPreference.FIRM, "탄탄하고 비틀림 적은 느낌", "임팩트 때 흔들림 없이 단단하게", GripOptionArt.Vector(Icons.Rounded.Shield))
        )
    )

    /**
     * This question builds its art from the matching ThicknessPreference value instead of a vector
     * icon, so each option's art follows its own enum value.
     */
    val thickness = GripQuestion(
        id = GripQuestionId.THICKNESS,
        point = "④ 원하는 굵기",
        title = "그립 굵기는 어떻게 원하세요?",
        helper = "지금 쓰는 그립보다 어떤지 물어보면 고르기 쉬워요.",
        options = listOf(
            GripOption(ThicknessPreference.THIN, "가늘게", "손안에 쏙 들어오는 가는 그립", GripOptionArt.Thickness(ThicknessPreference.THIN)),
            GripOption(ThicknessPreference.STANDARD, "표준", "가장 일반적인 굵기", GripOptionArt.Thickness(ThicknessPreference.STANDARD)),
            GripOption(ThicknessPreference.SLIGHTLY_THICK, "조금 두껍게", "표준보다 살짝 도톰하게", GripOptionArt.Thickness(ThicknessPreference.SLIGHTLY_THICK)),
            GripOption(ThicknessPreference.LOWER_HAND_THICK, "아래손만 두껍게", "아래손이 너무 얇게 느껴질 때", GripOptionArt.Thickness(ThicknessPreference.LOWER_HAND_THICK))
        )
    )

    /**
     * This is the only multi-select question. select routes its values through withExtraToggled
     * rather than copy, and NONE is offered as an ordinary option next to the others.
     */
    val extras = GripQuestion(
        id = GripQuestionId.EXTRAS,
        point = "추가로 중요한 것",
        title = "추가로 중요하게 보는 게 있나요?",
        helper = "여러 개 골라도 돼요. 없으면 그냥 넘어가도 괜찮아요.",
        multiSelect = true,
        optional = true,
        options = listOf(
            GripOption(ExtraPriority.ALIGNMENT, "매번 같은 위치로 잡기", "손 위치를 잡아 주는 기준이 있으면 좋아요", GripOptionArt.Vector(Icons.Rounded.MyLocation)),
            GripOption(ExtraPriority.PATTERN_360, "설치 방향 상관없는 일정한 외관", "어느 방향으로 끼워도 무늬가 같게", GripOptionArt.Vector(Icons.AutoMirrored.Rounded._360)),
            GripOption(ExtraPriority.DESIGN, "색상·디자인", "보기 좋은 컬러나 디자인도 중요해요", GripOptionArt.Vector(Icons.Rounded.Palette)),
            GripOption(ExtraPriority.VALUE, "가성비", "부담 없는 가격이 좋아요", GripOptionArt.Vector(Icons.Rounded.Savings)),
            GripOption(ExtraPriority.NONE, "특별히 없음", "그립감만 보고 고를게요", GripOptionArt.Vector(Icons.Rounded.MoreHoriz))
        )
    )

    /**
     * This is the only question that passes autoAdvance = false. Choosing ANY still counts as
     * answered, but summaryLabels leaves it out.
     */
    val budget = GripQuestion(
        id = GripQuestionId.BUDGET,
        point = "예산",
        title = "생각하는 예산이 있나요?",
        helper = "예산을 고르면 그 금액 안의 그립만 추천해요. 고르지 않으면 상관없음으로 볼게요.",
        options = listOf(
            GripOption(Budget.ANY, "상관없음", "가격보다 잘 맞는 게 우선이에요", GripOptionArt.Vector(Icons.Rounded.AllInclusive)),
            GripOption(Budget.UNDER_20K, "2만원 이하", "20,000원까지", GripOptionArt.Vector(Icons.Rounded.Payments, 0.84f)),
            GripOption(Budget.UNDER_25K, "2.5만원 이하", "25,000원까지", GripOptionArt.Vector(Icons.Rounded.Payments, 0.94f)),
            GripOption(Budget.UNDER_30K, "3만원 이하", "30,000원까지", GripOptionArt.Vector(Icons.Rounded.Payments, 1.04f))
        ),
        multiSelect = false,
        optional = true,
        autoAdvance = false,
    )

    /**
     * These are the seven swing steps in display order. If this list were moved above the
     * questions it names, it would capture them before they are initialized.
     */
    private val swingFlow: List<GripQuestion> = listOf(
        club, hand, sweat, feel, thickness, extras, budget
    )

    /**
     * The putter path stops after the club question, so no other answers are collected for it.
     */
    private val putterFlow: List<GripQuestion> = listOf(club)

    /**
     * The choice depends only on answers.isPutter. For example, a true value yields a list of size
     * 1, and anything else yields all seven steps.
     */
    fun stepsFor(answers: GripAnswers): List<GripQuestion> =
        when {
            answers.isPutter -> putterFlow
            else -> swingFlow
        }

    /**
     * Single-choice questions compare by equality, so a value from the wrong enum type simply
     * returns false. EXTRAS checks membership in the set instead. Because this when has no else
     * branch, adding a new question id requires adding a branch here.
     */
    fun isSelected(answers: GripAnswers, question: GripQuestion, value: Enum<*>): Boolean =
        when (question.id) {
            GripQuestionId.CLUB -> answers.club == value
            GripQuestionId.HAND -> answers.hand == value
            GripQuestionId.SWEAT -> answers.sweat == value
            GripQuestionId.FEEL -> answers.feel == value
            GripQuestionId.THICKNESS -> answers.thickness == value
            GripQuestionId.EXTRAS -> value in answers.extras
            GripQuestionId.BUDGET -> answers.budget == value
        }

    /**
     * EXTRAS counts as answered only once the set holds at least one value, even though the
     * question is optional. BUDGET counts as answered for any non-null value, including ANY.
     */
    fun isAnswered(answers: GripAnswers, question: GripQuestion): Boolean =
        when (question.id) {
            GripQuestionId.CLUB -> answers.club != null
            GripQuestionId.HAND -> answers.hand != null
            GripQuestionId.SWEAT -> answers.sweat != null
            GripQuestionId.FEEL -> answers.feel != null
            GripQuestionId.THICKNESS -> answers.thickness != null
            GripQuestionId.EXTRAS -> answers.extras.isNotEmpty()
            GripQuestionId.BUDGET -> answers.budget != null
        }

    /**
     * Each branch safe-casts the value to the field's enum type. A mismatch, such as passing
     * ClubType.SWING for the hand question, returns the same answers object unchanged.
     */
    fun select(answers: GripAnswers, question: GripQuestion, value: Enum<*>): GripAnswers =
        when (question.id) {
            GripQuestionId.CLUB -> (value as? ClubType)?.let { answers.copy(club = it) } ?: answers
            GripQuestionId.HAND -> (value as? HandSize)?.let { answers.copy(hand = it) } ?: answers
            GripQuestionId.SWEAT -> (value as? SweatLevel)?.let { answers.copy(sweat = it) } ?: answers
            GripQuestionId.FEEL -> (value as? FeelPreference)?.let { answers.copy(feel = it) } ?: answers
            GripQuestionId.THICKNESS -> (value as? ThicknessPreference)?.let { answers.copy(thickness = it) } ?: answers
            GripQuestionId.EXTRAS -> (value as? ExtraPriority)?.let { answers.withExtraToggled(it) } ?: answers
            GripQuestionId.BUDGET -> (value as? Budget)?.let { answers.copy(budget = it) } ?: answers
        }

    /**
     * Fields that are still null add no label, so a partly filled set of answers yields a shorter
     * list.
     */
    fun summaryLabels(answers: GripAnswers): List<String> = buildList {
        when (answers.club) {
            // When the club is a putter, the result is exactly one label and all other fields are
            // ignored.
            ClubType.PUTTER -> {
                add("퍼터")
                // This returns from the buildList lambda only, so the list built so far is kept as
                // the result.
                return@buildList
            }
            ClubType.SWING -> add("일반 클럽")
            null -> Unit
        }
        when (answers.hand) {
            HandSize.SMALL -> add("손 작은 편")
            HandSize.MEDIUM -> add("손 보통")
            HandSize.LARGE -> add("손 큰 편")
            null -> Unit
        }
        when (answers.sweat) {
            SweatLevel.HIGH -> add("땀·비 걱정")
            SweatLevel.NORMAL -> add("땀 보통")
            SweatLevel.LOW -> add("미끄러움 괜찮음")
            null -> Unit
        }
        when (answers.feel) {
            FeelPreference.SOFT -> add("부드럽고 쫀득하게")
            FeelPreference.MEDIUM -> add("중간 촉감")
            FeelPreference.FIRM -> add("탄탄하게")
            null -> Unit
        }
        when (answers.thickness) {
            ThicknessPreference.THIN -> add("가늘게")
            ThicknessPreference.STANDARD -> add("표준 굵기")
            ThicknessPreference.SLIGHTLY_THICK -> add("조금 두껍게")
            ThicknessPreference.LOWER_HAND_THICK -> add("아래손만 두껍게")
            null -> Unit
        }
        // This reads effectiveExtras rather than extras. Sorting by ordinal makes the labels
        // follow the declaration order of ExtraPriority, not the order in which options were
        // tapped.
        answers.effectiveExtras
            .sortedBy { it.ordinal }
            .forEach { priority ->
                when (priority) {
                    ExtraPriority.ALIGNMENT -> add("같은 위치로 잡기")
                    ExtraPriority.PATTERN_360 -> add("일정한 외관")
                    ExtraPriority.DESIGN -> add("디자인")
                    ExtraPriority.VALUE -> add("가성비")
                    // NONE contributes no label, so choosing it adds nothing to the summary.
                    ExtraPriority.NONE -> Unit
                }
            }
        // A null budget and ANY both add nothing. Any other budget is labeled using its own label
        // property.
        answers.budget?.takeIf { it != Budget.ANY }?.let { add("예산 ${it.label}") }
    }
}
