package com.velnerio.feature.account.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.User
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.feature.account.auth.AuthRules
import com.velnerio.feature.account.auth.BirthDateField
import com.velnerio.feature.account.auth.Message
import com.velnerio.feature.account.auth.PhoneField

@Composable
private fun EditInfoSheet(
    user: User,
    saving: Boolean,
    error: String?,
    savedCount: Int,
    onSave: (String, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // 필드 값은 rememberSaveable로 구성 변경 후에도 유지된다.
    var name by rememberSaveable { mutableStateOf(user.name) }
    // A null phone starts as an empty field.
    var phone by rememberSaveable { mutableStateOf(user.phone.orEmpty()) }
    // The birth date is held and saved as the cleaned digit string, not in the format of
    // user.birthDate.
    var birth by rememberSaveable { mutableStateOf(AuthRules.birthDigitsOf(user.birthDate)) }

    // 저장 카운터가 처음 값과 달라지면 시트를 닫는다.
    val initialCount = remember { savedCount }
    // initialCount is captured once, when the sheet opens, so the first run of this effect never
    // dismisses. Any later change to savedCount closes the sheet.
    LaunchedEffect(savedCount) { if (savedCount != initialCount) onDismiss() }

    FlexBottomSheet(
        title = "정보 고치기",
        subtitle = "가입할 때 넣은 이름·휴대폰 번호·생년월일을 고쳐요.",
        onDismiss = onDismiss,
    ) {
        // weight with fill = false lets the fields take only the height left beside the button and
        // scroll when they overflow, keeping the save button visible.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FlexSheetDefaults.horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Input over 20 characters, pasted text included, is cut to the first 20.
            FlexTextField(
                value = name,
                onValueChange = { name = it.take(20) },
                modifier = Modifier.fillMaxWidth(),
                label = "이름",
            )

            PhoneField(
                value = phone,
                onValueChange = { phone = AuthRules.cleanPhone(it) },
                modifier = Modifier.fillMaxWidth(),
            )

            BirthDateField(
                value = birth,
                onValueChange = { birth = AuthRules.cleanBirthDigits(it) },
                modifier = Modifier.fillMaxWidth(),
            )

            Message(error)
        }

        // Disabled while saving, so a second tap cannot send another save.
        FlexPrimaryButton(
            text = "저장하기",
            onClick = { onSave(name, phone, birth) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .padding(top = 12.dp, bottom = 16.dp),
            enabled = !saving,
            loading = saving,
        )
    }
}
