/*
 * Describes one grip with its price, thickness and per-trait values. Its name properties use the
 * brand alone when the model is null or blank.
 */
package com.velnerio.feature.grip.domain

data class Grip(
    val id: String,
    val brand: String,
    val model: String?,
    val price: Long,
    val recommendFor: String?,
    val explanation: String,
    val sourceNote: String? = null,
    val isPutterGrip: Boolean = false,
    val thickness: GripThickness = GripThickness.UNSPECIFIED,
    val thicknessPhrase: String? = null,
    val traits: Map<GripTrait, TraitValue> = emptyMap(),
    val aliases: List<String> = emptyList()
) {
    val title: String
        get() = model?.takeIf(String::isNotBlank) ?: brand

    val hasModelName: Boolean
        get() = !model.isNullOrBlank()

    /**
     * A model of "  " counts as missing, so the result is just the brand with no trailing space.
     */
    val displayName: String
        get() = if (hasModelName) "$brand $model" else brand

    /**
     * A trait with no entry returns 0, so an absent trait looks the same as one set to level 0.
     */
    fun level(trait: GripTrait): Int = traits[trait]?.level ?: 0

    fun phrase(trait: GripTrait): String? = traits[trait]?.phrase
}
