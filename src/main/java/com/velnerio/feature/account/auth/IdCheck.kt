package com.velnerio.feature.account.auth

/** 아이디 확인 상태. */
enum class IdCheck { Idle, Checking, Available, Taken, Reserved, Invalid, Failed }
