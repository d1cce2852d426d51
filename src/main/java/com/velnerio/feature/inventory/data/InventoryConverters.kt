/*
 * Converts LocalDate, NormRect and string sets to and from text columns for Room. Reads are
 * lenient: blank or unparseable text becomes null (or an empty set for sets) instead of throwing.
 * A NormRect that decodes but fails isValid is also turned into null.
 */
package com.velnerio.feature.inventory.data

import androidx.room.TypeConverter
import com.velnerio.core.common.NormRect
import com.velnerio.core.common.appJson
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/** Room이 [LocalDate], [NormRect], 문자열 집합을 저장할 때 쓰는 변환. */
class InventoryConverters {

    /**
     * Written in ISO yyyy-MM-dd form, which LocalDate.parse reads back.
     */
    @TypeConverter
    fun localDateToText(date: LocalDate?): String? = date?.toString()

    @TypeConverter
    fun textToLocalDate(text: String?): LocalDate? =
        text?.takeIf { it.isNotBlank() }?.let {
            try {
                LocalDate.parse(it)
            } catch (e: DateTimeParseException) {
                null
            }
        }

    // 정규화 좌표는 JSON 한 줄로 담는다.
    @TypeConverter
    fun normRectToText(rect: NormRect?): String? = rect?.let { appJson.encodeToString(NormRect.serializer(), it) }

    @TypeConverter
    fun textToNormRect(text: String?): NormRect? =
        text?.takeIf { it.isNotBlank() }?.let {
            // runCatching catches any decoding failure, not just one kind, so a malformed column
            // never breaks a query.
            runCatching { appJson.decodeFromString(NormRect.serializer(), it) }
                .getOrNull()
                ?.takeIf(NormRect::isValid)
        }

    // 문자열 집합은 정렬해 JSON 배열로 담는다.
    @TypeConverter
    fun stringSetToText(set: Set<String>): String = appJson.encodeToString(STRING_SET, set.toSortedSet())

    @TypeConverter
    fun textToStringSet(text: String): Set<String> =
        if (text.isBlank()) emptySet()
        else runCatching { appJson.decodeFromString(STRING_SET, text) }.getOrDefault(emptySet())

    private companion object {
        // One serializer for Set<String>, shared by both set converters.
        val STRING_SET: KSerializer<Set<String>> = SetSerializer(String.serializer())
    }
}
