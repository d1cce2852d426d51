/*
 * An immutable snapshot of the member home screen that starts in loading.
 */
package com.velnerio.feature.me

import com.velnerio.core.ui.components.FlexFailure

data class MemberHomeState(
  val loading: Boolean = true,
  val failure: FlexFailure? = null,
  val home: MemberHome = MemberHome(),
  /** 当前服尚未有资料（不视为错误）。 */
  val noProfile: Boolean = false,
) {
  /**
   * True when the loaded member has a mainPro.
   */
  val hasPro: Boolean get() = home.member?.mainPro != null
}
