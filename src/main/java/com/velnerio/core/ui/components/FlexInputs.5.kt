package com.velnerio.core.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors

// ---------------------------------------------------------------------------
// FlexSearchField — 검색 전용 (leading 아이콘 내장 + ImeAction.Search)
// ---------------------------------------------------------------------------

/**
 * 검색 전용 입력. leading 검색 아이콘이 내장된 텍스트 필드.
 *
 * - [onSearch] 는 IME Search 키 콜백.
 * - [containerColor] 는 필드 배경색.
 */
@Composable
fun FlexSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "검색",
    onSearch: ((String) -> Unit)? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    clearContentDescription: String = "검색어 지우기",
    containerColor: Color = FlexTextFieldDefaults.containerColor,
) {
    // Shared with BasicTextField so its focus state drives the ring.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val keyboardController = LocalSoftwareKeyboardController.current
    val textStyle = MaterialTheme.typography.bodyLarge
    // Focus ring fades between transparent and half-opaque Blue500.
    val ringColor by animateColorAsState(
        targetValue = if (focused) {
            FlexColors.Blue500.copy(alpha = 0.5f)
        } else {
            // Same hue at alpha 0, so the fade animates only alpha and no other colour shows
            // mid-transition.
            FlexColors.Blue500.copy(alpha = 0f)
        },
        animationSpec = tween(150),
        label = "searchRing",
    )
    val style = textStyle.copy(color = FlexColors.Grey900)
    // Keyed on query because the lambda captures it; without that key, Search would pass a stale
    // query. The keyboard controller can be null, so hiding is skipped then.
    val keyboardActions = remember(keyboardController, onSearch, query) {
        KeyboardActions(
            onSearch = {
                keyboardController?.hide()
                onSearch?.invoke(query)
            },
        )
    }

    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.heightIn(min = 50.dp),
        enabled = enabled,
        readOnly = false,
        textStyle = style,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = keyboardActions,
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(FlexColors.Blue500),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(containerColor, FlexTextFieldDefaults.shape)
                    .border(width = 2.dp, color = ringColor, shape = FlexTextFieldDefaults.shape)
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative, so it has no content description. Its tint is dimmed further when
                // disabled.
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = null,
                    tint = FlexColors.Grey900.copy(alpha = if (enabled) 0.6f else 0.3f),
                )
                Spacer(Modifier.width(8.dp))
                // Takes the width left after the icon and spacer, which keeps the clear button at
                // the end.
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder sits under the input in the same Box and shows only while
                    // query is empty.
                    if (query.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = textStyle,
                            color = FlexColors.Grey900.copy(alpha = 0.4f),
                            maxLines = 1,
                        )
                    }
                    // Must be called exactly once, inside the weighted Box, so taps and the cursor
                    // land in the text area.
                    innerTextField()
                }
                // Hidden while empty and while disabled, so a disabled field cannot be cleared
                // from here.
                if (query.isNotEmpty() && enabled) {
                    // The field is controlled: it clears only once the caller stores the empty
                    // string and passes it back as query. onSearch is not called.
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(
                            imageVector = Icons.Filled.Clear,
                            contentDescription = clearContentDescription,
                        )
                    }
                }
            }
        },
    )
}
