package com.velnerio.core.ui.components

import com.velnerio.core.ui.R

/**
 * Drawable resource IDs, grouped by style. Most concepts exist in both a 3D set (Icon3d*) and a
 * flat set (Flat*), so a screen can switch style by swapping the prefix. Renaming or deleting a
 * drawable breaks compilation here, not at runtime.
 */
object FlexImages {
    val Icon3dInventory: Int = R.drawable.icon3d_inventory
    val Icon3dContract: Int = R.drawable.icon3d_contract
    val Icon3dGrip: Int = R.drawable.icon3d_grip
    val Icon3dAi: Int = R.drawable.icon3d_ai

    /**
     * Some entries have no matching Flat* entry, and some Flat* entries have no Icon3d* entry.
     * Check both sets before assuming a pair exists.
     */
    val Icon3dScan: Int = R.drawable.icon3d_scan
    val Icon3dEmpty: Int = R.drawable.icon3d_empty
    val Icon3dSuccess: Int = R.drawable.icon3d_success
    val Icon3dSearch: Int = R.drawable.icon3d_search
    val Icon3dVoice: Int = R.drawable.icon3d_voice
    val Icon3dCatCoffee: Int = R.drawable.icon3d_cat_coffee
    val Icon3dCatFood: Int = R.drawable.icon3d_cat_food
    val Icon3dCatLiquor: Int = R.drawable.icon3d_cat_liquor
    val Icon3dCatEtc: Int = R.drawable.icon3d_cat_etc
    val Icon3dSrcCamera: Int = R.drawable.icon3d_src_camera
    val Icon3dSrcGallery: Int = R.drawable.icon3d_src_gallery
    val Icon3dSrcFile: Int = R.drawable.icon3d_src_file
    val Icon3dCalendar: Int = R.drawable.icon3d_calendar

    val Icon3dSettings: Int = R.drawable.icon3d_settings
    val Icon3dExport: Int = R.drawable.icon3d_export
    val Icon3dChart: Int = R.drawable.icon3d_chart
    val Icon3dMember: Int = R.drawable.icon3d_member
    val Icon3dPrice: Int = R.drawable.icon3d_price
    val Icon3dQuiz: Int = R.drawable.icon3d_quiz
    val Icon3dPrivacy: Int = R.drawable.icon3d_privacy
    val Icon3dStorage: Int = R.drawable.icon3d_storage

    val FlatInventory: Int = R.drawable.ic_flat_inventory
    val FlatContract: Int = R.drawable.ic_flat_contract
    val FlatGrip: Int = R.drawable.ic_flat_grip
    val FlatAi: Int = R.drawable.ic_flat_ai
    val FlatVoice: Int = R.drawable.ic_flat_voice
    val FlatScan: Int = R.drawable.ic_flat_scan
    val FlatCalendar: Int = R.drawable.ic_flat_calendar

    val FlatCamera: Int = R.drawable.ic_flat_camera
    val FlatGallery: Int = R.drawable.ic_flat_gallery
    val FlatFile: Int = R.drawable.ic_flat_file
    val FlatSearch: Int = R.drawable.ic_flat_search
    val FlatSuccess: Int = R.drawable.ic_flat_success
    val FlatEmpty: Int = R.drawable.ic_flat_empty
    val FlatPhone: Int = R.drawable.ic_flat_phone
    val FlatMessage: Int = R.drawable.ic_flat_message
    val FlatReceipt: Int = R.drawable.ic_flat_receipt

    val FlatCoffee: Int = R.drawable.ic_flat_coffee
    val FlatFood: Int = R.drawable.ic_flat_food
    val FlatLiquor: Int = R.drawable.ic_flat_liquor
    val FlatEtc: Int = R.drawable.ic_flat_etc

    val FlatSettings: Int = R.drawable.ic_flat_settings
    val FlatExport: Int = R.drawable.ic_flat_export
    val FlatChart: Int = R.drawable.ic_flat_chart
    val FlatMember: Int = R.drawable.ic_flat_member
    val FlatPrice: Int = R.drawable.ic_flat_price
    val FlatQuiz: Int = R.drawable.ic_flat_quiz
    val FlatPrivacy: Int = R.drawable.ic_flat_privacy
    val FlatStorage: Int = R.drawable.ic_flat_storage
    val FlatKey: Int = R.drawable.ic_flat_key
    val FlatSpeaker: Int = R.drawable.ic_flat_speaker
    val FlatTip: Int = R.drawable.ic_flat_tip
    val FlatTrash: Int = R.drawable.ic_flat_trash

    /**
     * This is the only brand asset; it has no 3D or flat variant.
     */
    val BrandMark: Int = R.drawable.brand_mark

    /**
     * Illustrations are larger artwork, separate from the icon sets and without style variants.
     */
    val IllusHomeHero: Int = R.drawable.illus_home_hero
    val IllusInventory: Int = R.drawable.illus_inventory
    val IllusContract: Int = R.drawable.illus_contract
    val IllusGrip: Int = R.drawable.illus_grip
    val IllusGripResult: Int = R.drawable.illus_grip_result
    val IllusAiLogin: Int = R.drawable.illus_ai_login
    val IllusScanTip: Int = R.drawable.illus_scan_tip
}
