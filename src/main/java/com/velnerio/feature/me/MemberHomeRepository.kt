/*
 * Fetches the member home through api.home() on the given scope and publishes each outcome as a
 * MemberHomeState. Unforced refreshes launch at most once per five seconds, a new server signal or
 * a retry forces one, and reset bumps a generation so results still in flight are dropped.
 */
package com.velnerio.feature.me

import com.velnerio.core.server.ServerResult
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * "个人首页" 的拉取样本。负责"全局或当前服刷新到达后再拉"与节流。
 */
class MemberHomeRepository(
  private val api: MeApi,
  private val scope: CoroutineScope,
  private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
  private val _state = MutableStateFlow(MemberHomeState())
  val state: StateFlow<MemberHomeState> = _state.asStateFlow()

  // Only reset bumps this counter; each fetch captures it at launch and compares it when the call
  // returns.
  private val generation = AtomicInteger()

  /** 上一次 [refresh] 发起拉取的时间戳；用作 5 秒节流窗口的锚。 */
  @Volatile private var loadedAt: Long = 0L

  /** 最近处理过的信号；信号变化才触发 [refresh]。 */
  @Volatile private var handledSignal: Int? = null

  /** 信号变化后调用，强制刷新。同样的 [signal] 不触发。 */
  fun onServerChange(signal: Int) {
    if (handledSignal == signal) return
    handledSignal = signal
    refresh(force = true)
  }

  /**
   * 拉一次首页数据。非强制情形下若距上次发起拉取 < [MIN_GAP_MILLIS] 则跳过；
   * 强制一律执行。[reset] 会递增 [generation]，使其之前发出的请求结果被丢弃。
   */
  fun refresh(force: Boolean = false) {
    val now = nowMillis()
    // The throttle counts from launch, not from completion: with loadedAt 10000 and now 13000, the
    // gap of 3000 is under 5000, so an unforced call returns.
    if (!force && now - loadedAt < MIN_GAP_MILLIS) return
    loadedAt = now
    val asked = generation.get()
    scope.launch {
      val result = api.home()
      // A reset during the call makes this result stale.
      if (generation.get() != asked) return@launch
      when (result) {
        is ServerResult.Ok -> {
          _state.update { it.copy(loading = false, home = result.value, failure = null, noProfile = false) }
        }
        is ServerResult.Err -> {
          // Errors other than no_member_profile surface only while loading; otherwise the home
          // already shown stays as is.
          _state.update { current ->
            if (result.error.reason == "no_member_profile") {
              // 当前服尚未有资料：标 noProfile，而非报失败。
              current.copy(loading = false, home = MemberHome(), failure = null, noProfile = true)
            } else if (current.loading) {
              current.copy(loading = false, failure = result.error.toFailure())
            } else {
              current
            }
          }
        }
      }
    }
  }

  /** 清空所有状态（同时清除 handledSignal，避免下次 [onServerChange] 因 signal 未变而跳过刷新）。 */
  fun reset() {
    generation.incrementAndGet()
    handledSignal = null
    loadedAt = 0L
    _state.value = MemberHomeState()
  }

  fun retry() {
    // Setting loading first lets a failing forced fetch record its failure.
    _state.update { it.copy(loading = true, failure = null) }
    refresh(force = true)
  }

  private companion object {
    /** 非强制刷新在 5 秒内已发起过 → 跳过后续 fetch。 */
    const val MIN_GAP_MILLIS: Long = 5_000L
  }
}
