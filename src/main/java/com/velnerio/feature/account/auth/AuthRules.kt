package com.velnerio.feature.account.auth

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerMessages
import java.time.ZoneId

/**
 * кі„м • нҷ”л©ҙ(к°Җмһ…/лЎңк·ёмқё)мқҙ кіөмң н•ҳлҠ” мһ…л Ҙ к·ңм№ҷ.
 * лӘ…л°ұн•ң мҳӨлҘҳлҘј мһ…л Ҙ лӢЁкі„м—җм„ң кұёлҹ¬лӮёлӢӨ.
 */
object AuthRules {

    /** 4~20мһҗ В· [a-z0-9_] В· мҳҒл¬ё мҶҢл¬ёмһҗлЎң мӢңмһ‘. */
    const val LOGIN_ID_MIN = 4
    const val LOGIN_ID_MAX = 20
    /**
     * The first letter plus {3,19} gives 4 to 20 characters in all, so this pattern must change
     * together with LOGIN_ID_MIN and LOGIN_ID_MAX.
     */
    private val loginIdRegex = Regex("^[a-z][a-z0-9_]{3,19}$")

    /** лҢҖл¬ёмһҗлҠ” лЁјм Җ мҶҢл¬ёмһҗлЎң лӮҙлҰ¬кі , н—Ҳмҡ©лҗҳм§Җ м•ҠлҠ” л¬ёмһҗлҠ” лІ„лҰ°лӢӨ. */
    fun cleanLoginId(input: String): String =
        input.lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }
            .take(LOGIN_ID_MAX)

    fun isValidLoginId(id: String): Boolean = loginIdRegex.matches(id)

    /** к°Җмһ…м—җ м“ё мҲҳ м—ҶлҠ” м•„мқҙл””. */
    private val reservedIds = setOf("system", "root", "velnerio")

    fun isReservedLoginId(id: String): Boolean = id in reservedIds

    /**
     * мқҙ м•„мқҙл””лЎң к°Җмһ…н•  мҲҳ м—ҶлҠ” мқҙмң (н•ңкёҖ). к°Җмһ…н•  мҲҳ мһҲкұ°лӮҳ л№„м–ҙ мһҲмңјл©ҙ null.
     */
    fun loginIdProblem(id: String): String? = when {
        // An empty field reports no problem, so an untouched input shows no error; callers still
        // need their own emptiness check before accepting the id.
        id.isEmpty() -> null
        // Reserved ids are checked first, because they would pass every format rule below.
        isReservedLoginId(id) -> "м“ё мҲҳ м—ҶлҠ” м•„мқҙл””мҳҲмҡ”."
        // id[0] cannot fail here because the empty case already returned. A bad first letter is
        // reported before length, so "1a" gets this message.
        id[0] !in 'a'..'z' -> "мҳҒл¬ё мҶҢл¬ёмһҗлЎң мӢңмһ‘н•ҙм•ј н•ҙмҡ”."
        id.length < LOGIN_ID_MIN -> "4мһҗ мқҙмғҒмңјлЎң л§Ңл“Өм–ҙ мЈјм„ёмҡ”."
        // Whatever the regex still rejects lands here, including ids longer than 20 characters.
        !isValidLoginId(id) -> "мҳҒл¬ё мҶҢл¬ёмһҗ, мҲ«мһҗ, л°‘мӨ„(_)л§Ң м“ё мҲҳ мһҲм–ҙмҡ”."
        else -> null
    }

    /** мҲ«мһҗл§Ң лӮЁкё°кі  11мһҗлҰ¬к№Ңм§Җ мһҗлҘёлӢӨ. */
    fun cleanPhone(input: String): String =
        input.filter { it.isDigit() }.take(11)

    /**
     * н•ңкөӯ нңҙлҢҖнҸ° лІҲнҳё.
     *  - "010" л’Өм—” м •нҷ•нһҲ 8мһҗлҰ¬.
     *  - к·ё мҷё(011/016/017/018/019): 7~8мһҗлҰ¬.
     */
    private val phoneRegex = Regex("^(010\\d{8}|01[16789]\\d{7,8})$")

    /**
     * "01012345678" passes, "0111234567" passes with 7 digits after the prefix, and "0101234567"
     * fails because 010 needs 8.
     */
    fun isValidPhone(digits: String): Boolean = phoneRegex.matches(digits)

    // --- мғқл…„мӣ”мқј ---
    // мһ…л ҘмқҖ мҲ«мһҗ 8мһҗлҰ¬(yyyyMMdd), м ҖмһҘмқҖ ISO(yyyy-MM-dd).

    /** мһ…л Ҙк°’м—җм„ң мҲ«мһҗл§Ң лӮЁкё°кі  8мһҗлҰ¬к№Ңм§Җ мһҗлҘёлӢӨ. */
    fun cleanBirthDigits(input: String): String =
        input.filter { it.isDigit() }.take(BIRTH_DIGITS)

    const val BIRTH_DIGITS = 8

    /**
     * мҲ«мһҗ 8мһҗлҰ¬лҘј лӮ м§ңлЎң. мһҗлҰҝмҲҳк°Җ л§һм§Җ м•Ҡкұ°лӮҳ мЎҙмһ¬н•ҳм§Җ м•ҠлҠ” лӮ м§ңл©ҙ null.
     */
    fun birthDateOf(digits: String): java.time.LocalDate? {
        if (digits.length != BIRTH_DIGITS) return null
        // The length and digit checks keep substring and toInt within bounds, so runCatching only
        // has to absorb impossible dates such as 20230230.
        if (!digits.all { it.isDigit() }) return null
        return runCatching {
            java.time.LocalDate.of(
                digits.substring(0, 4).toInt(),
                digits.substring(4, 6).toInt(),
                digits.substring(6, 8).toInt(),
            )
        }.getOrNull()  // java.time.LocalDate.of к°Җ мЎҙмһ¬н•ҳм§Җ м•ҠлҠ” лӮ м§ңм—җм„ң мҳҲмҷёлҘј лҚҳм§ҖлҜҖлЎң м—¬кё°м„ң кұёлҹ¬м§җ
    }

    /**
     * мҲ«мһҗ 8мһҗлҰ¬лҘј ISO нҳ•мӢқ(yyyy-MM-dd)мңјлЎң. лӮ м§ңк°Җ мқҙмғҒн•ҳл©ҙ null.
     */
    fun birthDateIso(digits: String): String? = birthDateOf(digits)?.toString()

    /**
     * м ҖмһҘлҗң ISO(yyyy-MM-dd)лҘј мҲ«мһҗ 8мһҗлҰ¬лЎң лҸҢлҰ°лӢӨ. ISO нҳ•мӢқмқҙ м•„лӢҲл©ҙ л№Ҳ л¬ёмһҗм—ҙ.
     */
    fun birthDigitsOf(iso: String?): String = iso
        ?.takeIf { it.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")) }
        ?.replace("-", "")
        .orEmpty()

    private val seoul = ZoneId.of("Asia/Seoul")

    /**
     * мҳӨлҠҳ(Asia/Seoul кё°мӨҖ).
     */
    fun todayKst(nowMillis: Long): java.time.LocalDate =
        java.time.Instant.ofEpochMilli(nowMillis)
            .atZone(seoul).toLocalDate()

    /** л§Ң лӮҳмқҙ. */
    fun ageOn(birth: java.time.LocalDate, today: java.time.LocalDate): Int {
        // For a 2010-05-17 birth, today 2024-05-16 gives 14 - 1 = 13. A Feb 29 birth only counts
        // as a new year from Mar 1 in non-leap years.
        var age = today.year - birth.year
        if (today.monthValue < birth.monthValue ||
            (today.monthValue == birth.monthValue && today.dayOfMonth < birth.dayOfMonth)
        ) age--
        return age
    }

    /**
     * мғқл…„мӣ”мқј мһ…л Ҙмқҳ л¬ём ң(н•ңкёҖ). л¬ём ңк°Җ м—Ҷмңјл©ҙ null.
     * нҢҗм • мҲңм„ңлҠ” нҳ•мӢқ вҶ’ мӢӨмЎҙ вҶ’ лІ”мң„ вҶ’ м—°л №.
     * [checkAge] к°Җ false л©ҙ м—°л № кІҖмӮ¬лҘј кұҙл„ҲлӣҙлӢӨ.
     */
    fun birthDateProblem(digits: String, today: java.time.LocalDate, checkAge: Boolean = true): String? {
        // Length is checked separately so that short input gets the example format rather than the
        // generic message.
        if (digits.length != BIRTH_DIGITS) return "мғқл…„мӣ”мқј 8мһҗлҰ¬лҘј л„Јм–ҙ мЈјм„ёмҡ”. (мҳҲ: 19900517)"
        val date = birthDateOf(digits) ?: return "мғқл…„мӣ”мқјмқ„ нҷ•мқён•ҙ мЈјм„ёмҡ”."
        // The range starts on EARLIEST_BIRTH inclusive. A date equal to today or later is
        // rejected.
        if (date.isBefore(EARLIEST_BIRTH) || !date.isBefore(today)) return "мғқл…„мӣ”мқјмқ„ нҷ•мқён•ҙ мЈјм„ёмҡ”."
        if (checkAge && ageOn(date, today) < MIN_AGE) return UNDER_14
        return null
    }

    /**
     * мҲ«мһҗ 8мһҗлҰ¬лҘј нҷ”л©ҙ л¬ёкө¬лЎң. лӮ м§ңк°Җ мқҙмғҒн•ҳл©ҙ null.
     */
    fun birthDateText(digits: String): String? =
        birthDateOf(digits)?.let { "${it.year}л…„ ${it.monthValue}мӣ” ${it.dayOfMonth}мқј" }

    /** м ҖмһҘн•ң ISOлҘј м§§мқҖ н‘ңкё°(yyyy.MM.dd)лЎң. мқҙмғҒн•ң к°’мқҖ null. */
    fun birthDateShort(iso: String?): String? =
        birthDigitsOf(iso).let { digits ->
            birthDateOf(digits)?.let {
                "${it.year}.${it.monthValue.toString().padStart(2, '0')}.${it.dayOfMonth.toString().padStart(2, '0')}"
            }
        }

    /** мқҙліҙлӢӨ мқҙлҘё мғқл…„мӣ”мқјмқҖ л°ӣм§Җ м•ҠлҠ”лӢӨ. */
    private val EARLIEST_BIRTH = java.time.LocalDate.of(1900, 1, 1)

    /** к°Җмһ… мөңмҶҢ м—°л №. */
    const val MIN_AGE = 14
    const val UNDER_14 = "л§Ң 14м„ё мқҙмғҒл§Ң к°Җмһ…н•  мҲҳ мһҲм–ҙмҡ”."

    fun isValidName(name: String): Boolean {
        // Trimming means a whitespace-only name fails. Length counts UTF-16 chars.
        val n = name.trim().length
        return n in 1..NAME_MAX
    }

    const val NAME_MAX = 20

    // --- л№„л°ҖлІҲнҳё ---

    const val PASSWORD_MIN = 8
    const val PASSWORD_MAX = 64

    const val PRIVACY_POLICY_VERSION = "2026-11-16"

    private val commonPasswords = setOf(
        "qwer1234", "asdf1234", "abcd1234", "abc12345", "1234qwer", "1234abcd", "qwerty123",
        "password1", "password123", "passw0rd", "a1234567", "a12345678", "iloveyou1", "q1w2e3r4",
        "zxcv1234", "1q2w3e4r", "12345678a", "123456789a", "test1234", "admin1234", "hello1234",
    )

    /** л№„л°ҖлІҲнҳё к·ңм№ҷ н•ҳлӮҳ. [always] к°Җ trueл©ҙ нҶөкіј м—¬л¶ҖмҷҖ кҙҖкі„м—Ҷмқҙ н•ӯмғҒ ліҙм—¬мӨҖлӢӨ. */
    data class PasswordRule(
        val key: String,
        val label: String,
        val ok: Boolean,
        val always: Boolean,
    )

    fun passwordRules(password: String, loginId: String = ""): List<PasswordRule> {
        // The loginId and common checks compare in lower case, so "QWER1234" counts as common.
        val lower = password.lowercase()
        // List order is display order. Length and mix are always shown, while the other two appear
        // only when they fail.
        return listOf(
            PasswordRule("length", "8мһҗ мқҙмғҒ", password.length in PASSWORD_MIN..PASSWORD_MAX, true),
            PasswordRule(
                "mix",
                "мҳҒл¬ёкіј мҲ«мһҗлҘј н•Ёк»ҳ",
                password.any { it in 'a'..'z' || it in 'A'..'Z' } && password.any { it.isDigit() },
                true,
            ),
            PasswordRule(
                "loginId",
                "м•„мқҙл””к°Җ л“Өм–ҙк°Җм§Җ м•ҠкІҢ",
                loginId.isEmpty() || !lower.contains(loginId.lowercase()),
                false,
            ),
            PasswordRule("common", "нқ”н•ң л№„л°ҖлІҲнҳёк°Җ м•„лӢҲкІҢ", lower !in commonPasswords, false),
        )
    }

    /**
     * Every rule must pass, including those visibleRules hides.
     */
    fun isPasswordOk(password: String, loginId: String = ""): Boolean =
        passwordRules(password, loginId).all { it.ok }

    /** н•ӯмғҒ ліҙмқҙлҠ” к·ңм№ҷкіј, мһ…л Ҙмқҙ мһҲмқ„ л•Ң м–ҙкёҙ к·ңм№ҷл§Ң. */
    fun visibleRules(password: String, loginId: String = ""): List<PasswordRule> =
        passwordRules(password, loginId).filter { it.always || (password.isNotEmpty() && !it.ok) }

    // --- м„ңлІ„ мҳӨлҘҳ ---

    private val WAIT_REASONS = setOf("login_locked", "signup_limit")

    /**
     * м„ңлІ„ мқ‘лӢө([ServerError])мқ„ мӮ¬мҡ©мһҗк°Җ мқҪмқ„ н•ң мӨ„лЎң л§Ңл“ лӢӨ.
     * лҢҖкё°к°Җ н•„мҡ”н•ң мӮ¬мң л©ҙ лӮЁмқҖ мӢңк°„мқ„ лҚ§л¶ҷмқҙкі , л¬ёкө¬к°Җ л№„м–ҙ мһҲмңјл©ҙ мҪ”л“ңлі„ кё°ліё л¬ёкө¬лҘј м“ҙлӢӨ.
     */
    fun messageOf(error: ServerError): String {
        val retryAfterSeconds = error.retryAfterSeconds
        // A null or zero wait adds no time text and falls through to the plain message.
        if (retryAfterSeconds != null && retryAfterSeconds > 0L &&
            error.reason in WAIT_REASONS &&
            !error.message.contains("л’Өм—җ")
        ) {
            // м„ңлІ„ л¬ёкө¬м—җ мқҙлҜё лҢҖкё° м•ҲлӮҙк°Җ л“Өм–ҙ мһҲмңјл©ҙ лӢӨмӢң л¶ҷмқҙм§Җ м•ҠлҠ”лӢӨ.
            // A blank message takes the default text for the code, which for too_many_attempts already
            // tells the wait, so the wait is not written twice.
            if (error.message.isBlank()) return ServerMessages.fallback(error.code, retryAfterSeconds)
            return "${error.message} ${ServerMessages.waitText(retryAfterSeconds)} л’Өм—җ лӢӨмӢң н•ҙ мЈјм„ёмҡ”."
        }
        // A blank server message falls back to the default text for error.code.
        return error.message.ifBlank { ServerMessages.fallback(error.code) }
    }
}
