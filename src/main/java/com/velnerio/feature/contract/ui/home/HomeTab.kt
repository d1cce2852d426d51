/*
 * Two home tabs, Members and Contracts, each carrying a fixed label string.
 */
package com.velnerio.feature.contract.ui.home

enum class HomeTab(val label: String) { Members("회원"), Contracts("계약") }
