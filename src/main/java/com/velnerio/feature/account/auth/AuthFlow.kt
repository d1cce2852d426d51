package com.velnerio.feature.account.auth

/**
 * к°Җмһ…кіј кё°мЎҙ кі„м • м„Өм •мқҖ кіјм •мқҙ лӢӨлҘҙлӢӨ.
 * нҷ”л©ҙмқҙ мқҙ лӘЁл“ңлЎң л‘җ кіјм •мқ„ кө¬л¶„н•ңлӢӨ.
 */
enum class AuthFlow { Signup, Setup }
