/*
 * Holds preview content as composable lambdas stored once in an object, so previews can reuse them
 * instead of rebuilding them inline. The lambdas nest: sampleTableCard puts sampleTable in a
 * FlexCard, sampleTable puts sampleRows in a KeyValueTable, and two rows of sampleRows take
 * signupChannelBadges and amountValue as custom content. Receiver types decide where each lambda
 * can be called: a RowScope or ColumnScope lambda needs that scope in reach.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.display

object ComposableSingletonsFlexComponentPreviewsKt {
    /**
     * The three badge lambdas have no receiver, so they can be placed in any composable content;
     * each pairs one icon with one pastel tone.
     */
    val inventoryBadge: @Composable () -> Unit = {
        IconBadge(Icons.Rounded.Inventory2, PastelTone.Blue)
    }

    val personBadge: @Composable () -> Unit = {
        IconBadge(Icons.Rounded.Person, PastelTone.Purple)
    }

    val descriptionBadge: @Composable () -> Unit = {
        IconBadge(Icons.Rounded.Description, PastelTone.Green)
    }

    /**
     * The caption comes first and the counting amount second in the column; format gets the Long
     * and returns the shown text: the KoreanFormat.number output plus a fixed suffix.
     */
    val monthlyTotal: @Composable ColumnScope.() -> Unit = {
        Text(
            "\uc774\ubc88 \ub2ec \ud569\uacc4",
            color = FlexColors.grey600,
            style = MaterialTheme.typography.bodyMedium,
        )
        CountUpText(
            1240000L,
            format = { amount: Long -> KoreanFormat.number(amount) + "\uc6d0" },
            style = MaterialTheme.typography.display,
        )
    }

    /**
     * The 6.dp Spacer sets the gap between the two badges; with a RowScope receiver this lambda
     * can only run inside row content.
     */
    val signupChannelBadges: @Composable RowScope.() -> Unit = {
        FlexBadge("\uc2e0\uaddc")
        Spacer(Modifier.width(6.dp))
        FlexBadge("\uc778\ud130\ub137")
    }

    val amountValue: @Composable RowScope.() -> Unit = {
        AmountText(
            amount = 1200000L,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Start,
        )
    }

    // Sample rows covering plain, uncertain, empty, multiline, error and custom-content values.
    val sampleRows: @Composable () -> Unit = {
        KeyValueRow("\uc774\ub984", "\ud64d\uae38\ub3d9", onClick = {})
        KeyValueRow("\uc5f0\ub77d\ucc98", "010-1234-5678", status = FieldStatus.Uncertain(), onClick = {})
        KeyValueRow("\uac00\uc785\uacbd\ub85c", onClick = {}) {
            // Calling a RowScope lambda here compiles only because KeyValueRow's trailing content
            // gives a RowScope receiver; sampleRows itself has none.
            signupChannelBadges()
        }
        KeyValueRow("\uacb0\uc81c\ubc29\uc2dd", "\uce74\ub4dc", onClick = {})
        KeyValueRow("\uae08\uc561", onClick = {}) {
            // No value string is passed, so this AmountText for 1,200,000 is the row's whole
            // value.
            amountValue()
        }
        KeyValueRow("\uacc4\uc57d\uc77c", null, onClick = {})
        KeyValueRow(
            "\ud2b9\uc774\uc0ac\ud56d",
            "\uc8fc\ub9d0 \uc624\uc804 \ub808\uc2a8 \ud76c\ub9dd, \ub77d\ucee4 3\uac1c\uc6d4 \ud3ec\ud568",
            multiline = true,
            onClick = {},
        )
        KeyValueRow(
            "\ub4f1\ub85d\uae30\uac04",
            "13\uac1c\uc6d4",
            status = FieldStatus.Error("\uae30\uac04\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694"),
            onClick = {},
        )
    }

    val sampleTable: @Composable ColumnScope.() -> Unit = {
        KeyValueTable {
            // sampleRows takes no receiver, so it runs inside KeyValueTable whatever scope that
            // content has.
            sampleRows()
        }
    }

    val sampleTableCard: @Composable ColumnScope.() -> Unit = {
        FlexCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // sampleTable needs a ColumnScope, which resolves to the nearest one in reach:
            // FlexCard's content scope if it has one, otherwise sampleTableCard's own.
            sampleTable()
        }
    }
}
