package com.velnerio.feature.settings.account

/** The one operation that may run for a provider at a time. */
enum class ProviderOp { LOGIN, LOGOUT, CREDIT }
