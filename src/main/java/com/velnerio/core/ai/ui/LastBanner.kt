package com.velnerio.core.ai.ui

/** 마지막으로 보여준 배너를 담는 가변 홀더. */
internal class LastBanner(var value: AiBannerModel? = null)
