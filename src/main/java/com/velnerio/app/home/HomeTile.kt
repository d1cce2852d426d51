package com.velnerio.app.home

import com.velnerio.core.ui.components.FlexServiceItem

/** 홈 카드로 올릴 항목과 그 목적지. */
private class HomeTile(val item: FlexServiceItem, val route: Any)
