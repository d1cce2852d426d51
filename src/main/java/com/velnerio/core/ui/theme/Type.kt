package com.velnerio.core.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.velnerio.core.ui.R

/**
 * Pretendard — начертания Regular / Medium / SemiBold / Bold из ресурсов
 * `res/font/` (pretendard_regular / _medium / _semibold / _bold).
 */
val Pretendard = FontFamily(
    Font(R.font.pretendard_regular, FontWeight.Normal),
    Font(R.font.pretendard_medium,  FontWeight.Medium),
    Font(R.font.pretendard_semibold, FontWeight.SemiBold),
    Font(R.font.pretendard_bold,    FontWeight.Bold),
)

/** Текст центрируется в пределах высоты строки, без обрезки сверху и снизу. */
private val CenteredLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * LineBreak.Paragraph + WordBreak.Phrase для корейского текста: перенос
 * по фразам, а не посередине слова.
 */
val KoreanLineBreak = LineBreak.Paragraph.copy(wordBreak = LineBreak.WordBreak.Phrase)

/** Уплотнённый межбуквенный интервал (-0.02em) для крупных ступеней. */
private val TightTracking = (-0.02).em

/**
 * Tight tracking is applied only to the Bold steps of 20sp and larger. displaySmall and
 * headlineLarge (26/36), and headlineSmall and titleLarge (20/28), hold identical values defined
 * separately, so editing one does not update its twin.
 */
val FlexTypography = Typography(
    // Display — крупные заголовки.
    displayLarge  = pretendard(30, 40, FontWeight.Bold, letterSpacing = TightTracking),
    displayMedium = pretendard(28, 38, FontWeight.Bold, letterSpacing = TightTracking),
    displaySmall  = pretendard(26, 36, FontWeight.Bold, letterSpacing = TightTracking),

    // Heading — заголовки page / section / column.
    headlineLarge  = pretendard(26, 36, FontWeight.Bold, letterSpacing = TightTracking), // pageTitle
    headlineMedium = pretendard(22, 30, FontWeight.Bold, letterSpacing = TightTracking),
    headlineSmall  = pretendard(20, 28, FontWeight.Bold, letterSpacing = TightTracking),

    // Title — секционные / строчные заголовки.
    titleLarge  = pretendard(20, 28, FontWeight.Bold, letterSpacing = TightTracking), // sectionTitle
    titleMedium = pretendard(17, 24, FontWeight.SemiBold),                              // rowTitle
    titleSmall  = pretendard(15, 22, FontWeight.SemiBold),

    // Body — список, абзацы, helper.
    bodyLarge  = pretendard(16, 24, FontWeight.Normal),    // body
    bodyMedium = pretendard(15, 22, FontWeight.Normal),    // subtitle
    bodySmall  = pretendard(13, 18, FontWeight.Normal),    // caption

    // Label — кнопки, чип, подписи инпутов.
    labelLarge  = pretendard(14, 20, FontWeight.SemiBold),
    labelMedium = pretendard(12, 16, FontWeight.SemiBold),
    labelSmall  = pretendard(11, 14, FontWeight.Medium),
)

/**
 * Every style shares centered line height without trim and phrase-based line breaking. Line height
 * is in sp, so it scales with font size. For example, 16/24 leaves 8sp of extra height, split
 * evenly above and below the text.
 */
private fun pretendard(
    size: Int,
    lineHeight: Int,
    weight: FontWeight,
    letterSpacing: androidx.compose.ui.unit.TextUnit = 0.sp,
): TextStyle = TextStyle(
    fontFamily = Pretendard,
    fontSize = size.sp,
    fontWeight = weight,
    letterSpacing = letterSpacing,
    lineHeight = lineHeight.sp,
    lineHeightStyle = CenteredLineHeight,
    lineBreak = KoreanLineBreak,
)

/**
 * Включить tabular numerals (`tnum`): все цифры одной ширины, поэтому
 * меняющиеся значения не сдвигаются и выравниваются по столбцам.
 */
fun TextStyle.withTabularNumbers(): TextStyle = copy(fontFeatureSettings = "tnum")

// ——— Прикладные имена поверх слотов Material3 Typography ———

val Typography.display: TextStyle get() = displayLarge             // 30sp Bold
/**
 * These names are aliases of Material3 slots. Restyling a slot in FlexTypography also restyles its
 * alias and every Material3 component using that slot.
 */
val Typography.pageTitle: TextStyle get() = headlineLarge             // 26sp Bold
val Typography.headline: TextStyle get() = headlineMedium            // 22sp Bold
val Typography.sectionTitle: TextStyle get() = titleLarge                 // 20sp Bold
val Typography.rowTitle: TextStyle get() = titleMedium                // 17sp SemiBold
val Typography.body: TextStyle get() = bodyLarge                     // 16sp Regular
val Typography.rowSubtitle: TextStyle get() = bodyMedium                 // 15sp Regular
val Typography.caption: TextStyle get() = bodySmall                  // 13sp Regular
val Typography.label: TextStyle get() = labelLarge                   // 14sp SemiBold (кнопка / чип)
/**
 * This is the same 30sp Bold as display, but with tabular digits, so changing amounts keep their
 * width and stay aligned in columns.
 */
val Typography.amount: TextStyle get() = displayLarge.withTabularNumbers() // суммы
