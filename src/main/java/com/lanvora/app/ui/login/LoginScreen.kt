/*
 * Builds a TV-oriented login screen: first a selector of four access methods, then, once one is
 * picked, the form for that method, all sized from the screen's dp dimensions. LoginScreen
 * collects LoginState from LoginViewModel and keeps the open tab in local state. It gives each
 * form that state plus a callback bound to loginXtream or loginStalker; the two preset tabs reuse
 * loginXtream with a fixed marker string in place of the URL and an empty port. Each form owns its
 * field values, shows the Error message and ends with AccediButton, which becomes a spinner and
 * ignores clicks while the state is Loading. When the state turns into Success, the screen
 * consumes it and calls onLoginSuccess.
 */
package com.lanvora.app.ui.login

import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.rounded.Cable
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SettingsInputAntenna
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.lanvora.app.ui.common.ClickToEditField
import com.lanvora.app.ui.common.LanvoRaLogo
import com.lanvora.app.ui.theme.BackgroundDark
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.PassionRedDark
import com.lanvora.app.ui.theme.SurfaceDark
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.SurfaceVariant
import com.lanvora.app.ui.theme.TextSecondary
import com.lanvora.app.update.UpdateBanner
import com.lanvora.app.util.DeviceInfo

/**
 * onLoginSuccess is called once for each Success value seen by the state effect below. The view
 * model defaults to the one scoped to the current ViewModelStoreOwner, so a caller can pass its
 * own instance instead.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, viewModel: LoginViewModel = viewModel()) {
    // The lifecycle-aware collection pauses while the screen is below STARTED, so a Success
    // arriving in the background is acted on only after the screen is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val mainScroll = rememberScrollState()
    
    // Scala adattiva rispetto a uno schermo di riferimento 960x540 dp
    val config = LocalConfiguration.current
    // Scales against a 960x540 dp reference, clamps the factor to 0.7..1.1, then multiplies by
    // 0.7, so the result always lies between 0.49 and 0.77. For a 960x540 dp screen, both ratios
    // are 1.0 and the result is 0.7. For 1280x720 dp, the ratio 1.33 is clamped to 1.1, giving
    // 0.77. For 640x360 dp, the ratio 0.67 is raised to 0.7, giving 0.49.
    val adaptiveScale = run {
        val widthRef = 960f
        val heightRef = 540f
        val scaleW = config.screenWidthDp / widthRef
        val scaleH = config.screenHeightDp / heightRef
        val baseScale = minOf(scaleW, scaleH).coerceIn(0.7f, 1.1f)
        // Taking the minimum of the width and height ratios keeps the layout inside the shorter
        // axis. A wide but short window is therefore scaled by its height.
        baseScale * 0.7f
    }
    
    // Below 600 dp of width, the screen uses a phone-style layout: stacked cards, fixed paddings
    // and a width capped at 560 dp. In that layout, adaptiveScale affects only the logo, the title
    // and some spacers.
    val isCompact = config.screenWidthDp < 600

    // Stato tab: null = "selettore", altrimenti la sezione aperta
    var activeTab by remember { mutableStateOf<LoginTab?>(null) }
    // This focus requester is attached to the Xtream card in both the compact and the wide layout,
    // so the effect below always has a target while the selector is shown.
    val firstAuthModeFocus = remember { FocusRequester() }

    // The effect runs on first composition and every time the tab changes. When the selector comes
    // back, focus moves to the first card so D-pad users do not lose focus. requestFocus throws if
    // the requester is not yet attached to a node, and runCatching swallows that case.
    LaunchedEffect(activeTab) {
        if (activeTab == null) {
            runCatching { firstAuthModeFocus.requestFocus() }
        }
    }

    // Dopo un login riuscito consuma lo stato e notifica il chiamante
    LaunchedEffect(state) {
        // The state is copied into a local val because a delegated property cannot be smart-cast
        // to LoginState.Success.
        val s = state
        if (s is LoginState.Success) {
            // consumeSuccess is called before the caller is notified. This lets the view model
            // move off Success before onLoginSuccess navigates away, rather than leaving that
            // value in place.
            viewModel.consumeSuccess()
            onLoginSuccess()
        }
    }

    // Fondo scuro rifinito con accenti rossi
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        BackgroundDark,
                        SurfaceDark,
                        PassionRedDark.copy(alpha = 0.25f),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The card is narrower when a form is open. On a 960x540 dp screen, the selector is 1100 ×
        // 0.7 = 770 dp wide and a form is 820 × 0.7 = 574 dp wide. Height is capped at 92% of the
        // screen, and verticalScroll lets a taller form scroll within that cap.
        Column(
            modifier = (
                if (isCompact) {
                    Modifier.fillMaxWidth().widthIn(max = 560.dp)
                } else {
                    // This width depends on activeTab, so changing tab recomposes the Column with
                    // the new width straight away; no animation is applied.
                    Modifier.width(((if (activeTab == null) 1100 else 820) * adaptiveScale).dp)
                }
            )
                .heightIn(max = (config.screenHeightDp * 0.92f).dp)
                .clip(RoundedCornerShapeLarge)
                .background(if (activeTab == null) Color.Transparent else SurfaceDark.copy(alpha = 0.92f))
                .verticalScroll(mainScroll)
                .padding(
                    horizontal = if (isCompact) 14.dp else (28.dp * adaptiveScale),
                    vertical = if (isCompact) 16.dp else (22.dp * adaptiveScale),
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Logo PassionCode ufficiale, scalato
            LanvoRaLogo(adaptiveScale * 1.8f)
            Spacer(Modifier.height(20.dp * adaptiveScale))

            // While no tab is open, the column background is transparent, so only the cards appear
            // over the gradient. A form gets a mostly opaque panel instead.
            if (activeTab == null) {
                // ====== SELETTORE MODALITÀ ======
                Text(
                    "Scegli come accedere",
                    color = Color.White,
                    fontSize = 18.sp * adaptiveScale,
                    fontWeight = FontWeight.SemiBold,
                )
                // Precedence makes this 18 dp in compact mode and 22 dp × adaptiveScale otherwise.
                // The scale does not apply to the 18.
                Spacer(Modifier.height(if (isCompact) 18.dp else 22.dp * adaptiveScale))
                if (isCompact) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // In the compact layout, cards stretch to the full width and use the
                        // horizontal icon-and-text arrangement with a 76 dp minimum height.
                        AuthModeCard(
                            title = "Xtream",
                            subtitle = "Username / Password",
                            icon = Icons.Default.Person,
                            onClick = { activeTab = LoginTab.XTREAM },
                            modifier = Modifier.fillMaxWidth(),
                            preferredCompact = true,
                            focusRequester = firstAuthModeFocus,
                        )
                        AuthModeCard(
                            title = "MAC",
                            subtitle = "Stalker (MAG)",
                            icon = Icons.Default.Badge,
                            onClick = { activeTab = LoginTab.STALKER },
                            modifier = Modifier.fillMaxWidth(),
                            preferredCompact = true,
                        )
                        AuthModeCard(
                            title = "Sushi Login",
                            subtitle = "Server preconfigurato",
                            icon = Icons.Default.Person,
                            onClick = { activeTab = LoginTab.SUSHI },
                            modifier = Modifier.fillMaxWidth(),
                            preferredCompact = true,
                        )
                        AuthModeCard(
                            title = "Passion Login",
                            subtitle = "Server preconfigurato",
                            icon = Icons.Default.Person,
                            onClick = { activeTab = LoginTab.PASSION },
                            modifier = Modifier.fillMaxWidth(),
                            preferredCompact = true,
                        )
                    }
                } else {
                    // In the wide layout, the four cards share the row equally through weight(1f).
                    // The gap between them scales with the screen, for example 28 × 0.7 = 19.6 dp
                    // at the reference size.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(28.dp * adaptiveScale),
                        verticalAlignment = Alignment.Top,
                    ) {
                        AuthModeCard(
                            title = "Xtream",
                            subtitle = "user / pass",
                            icon = Icons.Default.Person,
                            onClick = { activeTab = LoginTab.XTREAM },
                            modifier = Modifier.weight(1f),
                            focusRequester = firstAuthModeFocus,
                        )
                        AuthModeCard(
                            title = "MAC",
                            subtitle = "Stalker",
                            icon = Icons.Default.Badge,
                            onClick = { activeTab = LoginTab.STALKER },
                            modifier = Modifier.weight(1f),
                        )
                        AuthModeCard(
                            title = "Sushi Login",
                            subtitle = "user / pass",
                            icon = Icons.Default.Person,
                            onClick = { activeTab = LoginTab.SUSHI },
                            modifier = Modifier.weight(1f),
                        )
                        AuthModeCard(
                            title = "Passion Login",
                            subtitle = "user / pass",
                            icon = Icons.Default.Person,
                            onClick = { activeTab = LoginTab.PASSION },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            } else {
                // ====== FORM della sezione scelta ======
                BackChip(onClick = { activeTab = null })
                Spacer(Modifier.height(14.dp * adaptiveScale))
                // Going back through BackChip sets activeTab to null, which removes the form from
                // composition. Its remembered fields are therefore dropped, and reopening any tab
                // starts with empty inputs (or the generated MAC).
                when (activeTab) {
                    LoginTab.XTREAM -> XtreamForm(
                        state = state,
                        onLogin = viewModel::loginXtream,
                    )
                    LoginTab.STALKER -> StalkerForm(
                        context = context,
                        state = state,
                        onLogin = viewModel::loginStalker,
                    )
                    LoginTab.SUSHI -> PresetXtreamForm(
                        title = "Sushi Login",
                        state = state,
                        onLogin = { u, p -> viewModel.loginXtream("@PRESET_SUSHI", "", u, p) },
                    )
                    LoginTab.PASSION -> PresetXtreamForm(
                        title = "Passion Login",
                        state = state,
                        onLogin = { u, p -> viewModel.loginXtream("@PRESET_PASSION", "", u, p) },
                    )
                    // activeTab is a delegated var, so the compiler cannot narrow it inside the
                    // else branch, and the when must still cover null.
                    null -> Unit
                }
            }

            // This spacer is a fixed 20 dp that does not scale, leaving room below the button at
            // the bottom of the scroll.
            Spacer(Modifier.height(20.dp))
        }

        // Banner aggiornamenti: top-center, fuori dal flow della card
        UpdateBanner(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = 12.dp)
                .width(640.dp),
        )
    }
}

// ====== Helpers UI ======

private val RoundedCornerShapeLarge
    get() = androidx.compose.foundation.shape.RoundedCornerShape(20.dp)

/**
 * A selectable card whose look follows one shared interaction source. hoverable and clickable both
 * report to it, so focus from the D-pad, mouse hover and presses all drive the same active flag.
 * focusRequester is optional and only wired to the first card.
 */
@Composable
private fun AuthModeCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    preferredCompact: Boolean = false,
    focusRequester: FocusRequester? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // Any one of the three interactions is enough to highlight the card. For example, a card that
    // has just lost focus but is still hovered stays red.
    val active = focused || hovered || pressed

    val bg by animateColorAsState(
        targetValue = if (active) PassionRed else SurfaceVariant,
        label = "auth-card-bg",
    )
    val border by animateColorAsState(
        targetValue = if (active) Color.White else Color(0xFF333333),
        label = "auth-card-border",
    )
    // The 1.06 scale is applied before the size and clip modifiers, so it enlarges the whole card,
    // border included, without changing the space the layout gives it.
    val scale by animateFloatAsState(
        targetValue = if (active) 1.06f else 1.0f,
        label = "auth-card-scale",
    )

    // The focusRequester modifier sits before clickable in the chain, which places it ahead of the
    // focus target that clickable creates. That is what lets requestFocus reach this card.
    Box(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .scale(scale)
            .heightIn(min = if (preferredCompact) 76.dp else 100.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
            .background(bg)
            .border(
                if (active) 3.dp else 1.dp,
                border,
                androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
            )
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = androidx.compose.material3.ripple(bounded = true, color = Color.White),
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // preferredCompact also raises the icon from 28 to 34 dp and the title from 16 to 17 sp
        // compared with the centred column layout.
        if (preferredCompact) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(icon, null, modifier = Modifier.size(34.dp), tint = Color.White)
                Spacer(Modifier.width(16.dp))
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(
                        subtitle,
                        color = if (active) Color.White.copy(alpha = 0.92f) else TextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(icon, null, modifier = Modifier.size(28.dp), tint = Color.White)
                Spacer(Modifier.height(6.dp))
                Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    subtitle,
                    color = if (active) Color.White.copy(alpha = 0.92f) else TextSecondary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * The chip only resets the tab through onClick. When focused, hovered or pressed, it fills with
 * SurfaceVariant, gets a red border and switches its text to white.
 */
@Composable
private fun BackChip(onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // This uses the same shared interaction-source pattern as AuthModeCard, but without scaling,
    // so the chip never grows.
    val active = focused || hovered || pressed
    val bg by animateColorAsState(
        targetValue = if (active) SurfaceVariant else Color.Transparent,
        label = "back-chip-bg",
    )
    Box(
        modifier = Modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
            .background(bg)
            .border(
                width = 1.dp,
                color = if (active) PassionRed else Color(0xFF333333),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
            )
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = androidx.compose.material3.ripple(bounded = true, color = Color.White),
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            "← Cambia metodo",
            color = if (active) Color.White else TextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Relies on the TV Material Surface for focus handling. A selected chip stays red even when
 * unfocused, while focus turns any chip red and enlarges it by 4%.
 */
@Composable
private fun TabChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) PassionRed else Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = PassionRed,
            focusedContentColor = Color.White,
        ),
        shape = ClickableSurfaceDefaults.shape(shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
    ) {
        Box(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

// ====== Form Xtream ======

@Composable
private fun XtreamForm(
    state: LoginState,
    onLogin: (url: String, port: String, user: String, pass: String) -> Unit,
) {
    // Campi tracciati come stati separati, modificabili uno alla volta col D-pad.
    var url by remember { mutableStateOf("") }
    // All four values live only in this composable, and onLogin receives them exactly as stored
    // when ACCEDI is pressed.
    var port by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Text(
        "Naviga col d-pad. Premi OK solo sul campo che vuoi modificare.",
        color = TextSecondary, fontSize = 11.sp,
    )
    Spacer(Modifier.height(8.dp))

    // The URL is trimmed on every change, so leading and trailing spaces never reach onLogin;
    // inner spaces are kept.
    ClickToEditField(
        label = "URL server",
        value = url,
        placeholder = "http://iltuodominio",
        keyboardType = KeyboardType.Uri,
        icon = Icons.Rounded.Language,
        onValueChange = { url = it.trim() },
    )
    Spacer(Modifier.height(10.dp))

    // Input is reduced to digits and cut to five characters. For example, "8a080x19" becomes
    // "80801". An empty field stays "", and no range check is made here, so "99999" passes
    // through.
    ClickToEditField(
        label = "Porta (opzionale — default 80)",
        value = port,
        placeholder = "80",
        keyboardType = KeyboardType.Number,
        icon = Icons.Rounded.Cable,
        onValueChange = { port = it.filter(Char::isDigit).take(5) },
    )
    Spacer(Modifier.height(10.dp))

    ClickToEditField(
        label = "Username",
        value = username,
        placeholder = "username",
        icon = Icons.Rounded.Person,
        onValueChange = { username = it.trim() },
    )
    Spacer(Modifier.height(10.dp))

    // The password is stored untrimmed, unlike the other fields, so spaces typed at either end are
    // sent as they are.
    ClickToEditField(
        label = "Password",
        value = password,
        placeholder = "password",
        isPassword = true,
        keyboardType = KeyboardType.Password,
        icon = Icons.Rounded.Key,
        onValueChange = { password = it },
    )

    // Errore (se presente)
    if (state is LoginState.Error) {
        // The error text is shown for any Error state, including one left over from an earlier
        // attempt, until the view model changes the state.
        Spacer(Modifier.height(12.dp))
        Text(
            state.message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    Spacer(Modifier.height(24.dp))

    // Values are read when the click happens, not when the lambda is created, because the lambda
    // captures the delegated state.
    AccediButton(
        state = state,
        onClick = { onLogin(url, port, username, password) },
    )
}

// ====== Form Preset Xtream (Sushi / Passion) — solo user/pass ======

@Composable
private fun PresetXtreamForm(
    title: String,
    state: LoginState,
    onLogin: (username: String, password: String) -> Unit,
) {
    // Username and password are the only inputs; the server comes from the marker the caller
    // passes to loginXtream.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Titolo + hint
    Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    Text(
        "Inserisci le credenziali fornite. Il server è già configurato.",
        color = TextSecondary, fontSize = 11.sp,
    )
    Spacer(Modifier.height(14.dp))

    ClickToEditField(
        label = "Username",
        value = username,
        placeholder = "username",
        icon = Icons.Rounded.Person,
        onValueChange = { username = it.trim() },
    )
    Spacer(Modifier.height(10.dp))

    ClickToEditField(
        label = "Password",
        value = password,
        placeholder = "password",
        isPassword = true,
        keyboardType = KeyboardType.Password,
        icon = Icons.Rounded.Key,
        onValueChange = { password = it },
    )

    // This form shows the same shared LoginState error as the other forms, so an error from a
    // previous tab is visible here too, as long as the view model still holds it.
    if (state is LoginState.Error) {
        Spacer(Modifier.height(12.dp))
        Text(
            state.message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    Spacer(Modifier.height(24.dp))

    // The username is trimmed through its field's onValueChange, while the password is sent
    // exactly as typed.
    AccediButton(
        state = state,
        onClick = { onLogin(username, password) },
    )
}

// ====== Form Stalker ======

@Composable
private fun StalkerForm(
    context: android.content.Context,
    state: LoginState,
    onLogin: (portalUrl: String, mac: String) -> Unit,
) {
    // The generated MAC is computed once per entry into this form and used as the field's initial
    // value.
    val autoMac = remember { DeviceInfo.pseudoMac(context) }
    var portalUrl by remember { mutableStateOf("") }
    // Because mac starts from autoMac, the field is pre-filled but stays editable. Edits replace
    // the value for this visit only.
    var mac by remember { mutableStateOf(autoMac) }

    Text(
        "1. Copia il MAC qui sotto e incollalo sul pannello Passion Code\n" +
            "    → Utenti MAG / Stalker → Aggiungi → MAC",
        color = TextSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(12.dp))

    // Campo MAC con pulsante per copiarlo negli appunti
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            // The MAC field upper-cases every edit but applies no format check, so any text the
            // user types is sent in upper case.
            ClickToEditField(
                label = "MAC address",
                value = mac,
                placeholder = "00:1A:79:...",
                icon = Icons.Rounded.SettingsInputAntenna,
                onValueChange = { mac = it.uppercase() },
            )
        }
        Spacer(Modifier.width(10.dp))
        // Copies the value currently in the field, including any edits, rather than the originally
        // generated MAC.
        CopyButton(label = "COPIA", onClick = { copyToClipboard(context, "MAC Passion STB", mac) })
    }

    Spacer(Modifier.height(16.dp))

    Text(
        "2. Inserisci l'URL portale del pannello (es. http://iltuodominio/c)",
        color = TextSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))

    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            ClickToEditField(
                label = "URL portale",
                value = portalUrl,
                placeholder = "http://iltuodominio/c",
                keyboardType = KeyboardType.Uri,
                icon = Icons.Rounded.Language,
                onValueChange = { portalUrl = it.trim() },
            )
        }
        Spacer(Modifier.width(10.dp))
        // The URL is copied as stored, already trimmed. An empty field copies an empty string, and
        // the toast is still shown.
        CopyButton(label = "COPIA", onClick = { copyToClipboard(context, "URL portale", portalUrl) })
    }

    if (state is LoginState.Error) {
        Spacer(Modifier.height(12.dp))
        Text(
            state.message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    Spacer(Modifier.height(24.dp))

    // The portal URL and the MAC are sent together. An empty URL is not blocked here.
    AccediButton(
        state = state,
        onClick = { onLogin(portalUrl, mac) },
    )
}

// ====== Button + helpers ======

@Composable
private fun AccediButton(state: LoginState, onClick: () -> Unit) {
    // The login button keeps its own interaction source. Its look depends on both interaction and
    // loading, and loading always wins.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val active = focused || hovered || pressed
    // While the state is Loading, the button is dimmed, shows a spinner and ignores clicks,
    // because clickable is disabled.
    val loading = state is LoginState.Loading
    // Priority order is loading first, then active, then idle. So a focused button during loading
    // shows the dimmed red, not white.
    val bg by animateColorAsState(
        targetValue = when {
            loading -> PassionRed.copy(alpha = 0.6f)
            active -> Color.White
            else -> PassionRed
        },
        label = "accedi-bg",
    )
    // The text colour inverts to red only when the white background is showing, which happens when
    // the button is active and not loading.
    val textColor = if (active && !loading) PassionRed else Color.White
    val scale by animateFloatAsState(
        targetValue = if (active && !loading) 1.06f else 1.0f,
        label = "accedi-scale",
    )
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The inner box has a fixed 240x52 dp size and is centred by the full-width outer box. The
        // 1.06 focus scale therefore grows it visually without shifting nearby fields.
        Box(
            modifier = Modifier
                .scale(scale)
                .width(240.dp)
                .height(52.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                .background(bg)
                .border(
                    width = if (active) 3.dp else 1.dp,
                    color = if (active) PassionRed else Color.White.copy(alpha = 0.2f),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                )
                .hoverable(interaction)
                .clickable(
                    interactionSource = interaction,
                    indication = androidx.compose.material3.ripple(bounded = true, color = Color.White),
                    enabled = !loading,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner's height is limited to 22 dp so it fits inside the 52 dp button.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.height(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    "ACCEDI",
                    color = textColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            }
        }
    }
}

@Composable
private fun CopyButton(label: String, onClick: () -> Unit) {
    // Uses the TV Material Button, so focus handling and the red focused colour come from the
    // library and not from a manual interaction source.
    androidx.tv.material3.Button(
        onClick = onClick,
        colors = androidx.tv.material3.ButtonDefaults.colors(
            containerColor = SurfaceElevated,
            contentColor = Color.White,
            focusedContainerColor = PassionRed,
            focusedContentColor = Color.White,
        ),
    ) {
        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.width(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Copies plain text under the given clip label and then confirms with a short toast that repeats
 * the copied text.
 */
private fun copyToClipboard(context: android.content.Context, label: String, text: String) {
    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
        as? android.content.ClipboardManager
    // The safe cast and the safe call make the copy a no-op when the clipboard service is
    // unavailable.
    cm?.setPrimaryClip(android.content.ClipData.newPlainText(label, text))
    // The toast is shown whether or not the copy happened, so a missing clipboard service still
    // shows the confirmation.
    Toast.makeText(context, "Copiato: $text", Toast.LENGTH_SHORT).show()
}

// Colori per campi outlined; al momento non usati.
@Composable
@Suppress("unused")
private fun passionTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedContainerColor = SurfaceVariant,
    unfocusedContainerColor = SurfaceVariant,
    focusedBorderColor = PassionRed,
    unfocusedBorderColor = Color(0xFF444444),
    focusedLeadingIconColor = PassionRed,
    unfocusedLeadingIconColor = TextSecondary,
    focusedLabelColor = PassionRed,
    unfocusedLabelColor = TextSecondary,
    cursorColor = PassionRed,
)
