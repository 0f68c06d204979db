/*
 * A tappable 60dp row shows a label above the current value (masked, or a placeholder when blank),
 * and tapping it opens a dialog where the value is edited. The public composable owns the
 * `editing` flag. The private dialog keeps its own draft copy of the value, so the caller only
 * sees a change when OK passes that draft to onValueChange. Cancel or any other dismissal just
 * clears the flag, which drops the draft. Focus, hover and press states from one shared
 * interaction source drive the highlight colors, the border width and the icon tint.
 */
package com.lanvora.app.ui.common

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceDark
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.SurfaceVariant
import com.lanvora.app.ui.theme.TextSecondary

/**
 * Campo "click-to-edit".
 *
 * Stato a riposo -> Box con etichetta sopra e valore sotto.
 *
 * Stato editing -> al click dell'utente si apre un AlertDialog con la
 * OutlinedTextField; OK applica, Annulla scarta.
 */
@Composable
fun ClickToEditField(
    label: String,
    value: String,
    placeholder: String = "",
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
) {
    // Remembered across recompositions; it is set by the box click and cleared by both dialog
    // callbacks, and it alone decides whether the dialog is composed.
    var editing by remember { mutableStateOf(false) }

    // The blank check comes first, so an empty password shows the placeholder rather than zero
    // dots. For example, an empty value with an empty placeholder shows "Tocca per inserire",
    // "abc" as a password shows three dots, and a 20-character password shows 12 dots.
    val displayText = when {
        value.isBlank() -> placeholder.ifBlank { "Tocca per inserire" }
        isPassword -> "•".repeat(value.length.coerceAtMost(12))
        else -> value
    }
    // This uses the same isBlank test as the branch above, so a whitespace-only value is styled as
    // empty, yet the dialog still opens holding that whitespace.
    val isEmpty = value.isBlank()

    // Both hoverable and clickable report into this single source, so the three collected states
    // below describe the same box.
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()
    val isHovered by interaction.collectIsHoveredAsState()
    val isPressed by interaction.collectIsPressedAsState()
    // The row is highlighted when any one of the three states is true; all the styling below
    // branches on this one flag.
    val isActive = isFocused || isHovered || isPressed

    // The color is animated, so moving between the resting and active states fades rather than
    // jumping.
    val bgColor by animateColorAsState(
        targetValue = if (isActive) PassionRed.copy(alpha = 0.85f) else SurfaceVariant,
        label = "edit-field-bg",
    )
    val borderColor by animateColorAsState(
        targetValue = if (isActive) Color.White else Color(0xFF333333),
        label = "edit-field-border",
    )
    val shape = RoundedCornerShape(10.dp)

    // The clip comes before background so the fill stays inside the rounded shape, and the border
    // reuses that shape. The caller's modifier is applied first and the fixed width and height
    // after it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(shape)
            .background(bgColor)
            .border(if (isActive) 3.dp else 1.dp, borderColor, shape)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = ripple(bounded = true, color = Color.White),
                onClick = { editing = true },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When there is no icon, the spacer is skipped too, so the text starts right at the
            // 12dp padding.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (isActive) Color.White else TextSecondary,
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            // weight(1f) gives the column whatever width the icon leaves. Paired with maxLines = 1
            // and ellipsis, a long value is cut off instead of growing the 60dp row.
            Column(
                modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = label,
                    color = if (isActive) Color.White.copy(alpha = 0.85f) else TextSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // This text is dimmed only when the value is empty and the row is inactive; a
                // highlighted row shows even the placeholder in white.
                Text(
                    text = displayText,
                    color = if (isEmpty && !isActive) TextSecondary else Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }

    // The dialog leaves composition when editing clears, so its remembered draft is discarded.
    // Reopening always starts again from the current value.
    if (editing) {
        FieldEditDialog(
            label = label,
            value = value,
            isPassword = isPassword,
            keyboardType = keyboardType,
            onConfirm = { newValue ->
                onValueChange(newValue)
                editing = false
            },
            onDismiss = { editing = false },
        )
    }
}

@Composable
private fun FieldEditDialog(
    label: String,
    value: String,
    isPassword: Boolean,
    keyboardType: KeyboardType,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is seeded from value only on first composition; if value changes while the dialog
    // is open, the draft does not follow.
    var text by remember { mutableStateOf(value) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once per opening. runCatching swallows a failed requestFocus, for
    // example when the requester is not yet attached, and leaves the field unfocused instead of
    // crashing.
    LaunchedEffect(Unit) {
        // Focus sull'OutlinedTextField appena il dialog e' composto.
        runCatching { focus.requestFocus() }
    }

    // onDismissRequest (back press or outside tap) shares the Annulla handler, so every exit path
    // except OK discards the draft.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(text) }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annulla") }
        },
        title = {
            Text(
                text = label,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
                singleLine = true,
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                colors = dialogFieldColors(),
            )
        },
        containerColor = SurfaceDark,
        titleContentColor = Color.White,
        textContentColor = TextSecondary,
    )
}

/**
 * Text and container colors are the same whether focused or not, so only the border and cursor
 * mark the focused field.
 */
@Composable
private fun dialogFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedContainerColor = SurfaceElevated,
    unfocusedContainerColor = SurfaceElevated,
    cursorColor = PassionRed,
    focusedBorderColor = PassionRed,
    unfocusedBorderColor = Color(0xFF444444),
)
