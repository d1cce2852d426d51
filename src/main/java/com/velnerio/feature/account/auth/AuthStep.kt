package com.velnerio.feature.account.auth

/** The step the auth screens show. */
enum class AuthStep { Checking, Login, SetupCode, SignupInfo, SignupId, SignupAgree }
