package com.velnerio.app.navigation

/**
 * PUSH_HOME adds a new home entry, while BACK_TO_HOME returns to one.
 */
enum class AssistantNavPlan {
  /** 목적지를 푸시한다. */
  PUSH,

  /** 홈에 머문다. */
  STAY_HOME,

  /** 홈으로 돌아간다. */
  BACK_TO_HOME,

  /** 홈을 푸시한다. */
  PUSH_HOME,

  /** 탭을 전환한다. */
  SWITCH_TAB,

  /** 탭 root 에 머문다. */
  STAY_TAB_ROOT,

  /** 탭 root 로 돌아간다. */
  BACK_TO_TAB_ROOT,
}
