package com.velnerio.feature.contract.ui.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** 크루 전화·문자를 시스템 의도로 여는 단순 호출의 공용 진입점입니다. */
internal object ContactIntents {

    /** 전화 걸기. 실제로 넘어갔으면 true입니다. */
    fun dial(context: Context, digits: String): Boolean =
        start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")))

    /** 문자 보내기. 실제로 넘어갔으면 true입니다. */
    fun sms(context: Context, digits: String): Boolean =
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$digits")))

    /**
     * NEW_TASK is added because the context may not be an Activity, and starting an activity from
     * a non-Activity context without it throws.
     */
    private fun start(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }
}
