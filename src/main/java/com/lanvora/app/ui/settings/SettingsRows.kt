/*
 * Builds the reusable settings rows for the TV settings screen: clickable surfaces that share one
 * colour set from rowColors, each passing D-pad OK to a callback. The account, PIN and parental
 * rows do no work themselves; they hand actions to SettingsViewModel or to the caller. Local
 * remembered flags only decide whether a PinDialog is shown. The grid density row reads and writes
 * UserPrefs directly, without going through the view model.
 */
package com.lanvora.app.ui.settings

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.lanvora.app.data.prefs.SavedAccount
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.theme.PassionGreen
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.SurfaceVariant
import com.lanvora.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** Riga cliccabile con icona, titolo e sottotitolo; [isOn] non null aggiunge un interruttore. */
@Composable
internal fun ActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    isOn: Boolean? = null,
    onClick: () -> Unit,
) {
    // The whole row is one focusable Surface, so D-pad OK anywhere on it triggers onClick. Focus
    // scales it by 2% and switches it to the focused colours from rowColors.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = rowColors(),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(12.dp)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the texts all the width left after the icon and the optional
            // switch, which keeps the switch flush right.
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = TextSecondary, fontSize = 12.sp)
            }
            if (isOn != null) {
                Spacer(Modifier.width(12.dp))
                // onCheckedChange is null, so the switch only displays isOn and takes no input of
                // its own. Toggling happens through the Surface's onClick, and the caller must
                // pass the new value back in isOn.
                Switch(checked = isOn, onCheckedChange = null)
            }
        }
    }
}

/** Una lista salvata: OK la rende attiva; a destra modifica ed elimina. */
@Composable
internal fun AccountRow(
    account: SavedAccount,
    active: Boolean,
    onSwitch: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The selectable surface and the two icon buttons are siblings, not nested, so each is its own
    // focus target: D-pad right moves from the account to edit and then to delete.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Surface(
            onClick = onSwitch,
            modifier = Modifier.weight(1f),
            colors = rowColors(),
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(12.dp)),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Active status shows twice, as a green icon tint and as the trailing label, and
                // both depend only on the active flag.
                Icon(Icons.Rounded.Person, contentDescription = null, modifier = Modifier.size(24.dp),
                    tint = if (active) PassionGreen else Color.White)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // maxLines = 1 on both texts keeps long labels, server names or usernames from
                    // making the row taller.
                    Text(account.displayLabel, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text("${account.serverDisplay} · ${account.username}", color = TextSecondary, fontSize = 12.sp, maxLines = 1)
                }
                if (active) Text("ATTIVA", color = PassionGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The content descriptions include the account label, so screen readers can tell apart the
        // buttons of different rows.
        IconButton(Icons.Rounded.Edit, "Modifica ${account.displayLabel}", onEdit)
        IconButton(Icons.Rounded.Delete, "Elimina ${account.displayLabel}", onDelete)
    }
}

/**
 * The call to action for adding a list: red at rest, inverted to white with red content when
 * focused. It only forwards the click to onAddAccount.
 */
@Composable
internal fun AddAccountButton(onAddAccount: () -> Unit) {
    Button(
        onClick = onAddAccount,
        colors = ButtonDefaults.colors(
            containerColor = PassionRed, contentColor = Color.White,
            focusedContainerColor = Color.White, focusedContentColor = PassionRed,
        ),
    ) {
        Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Aggiungi lista")
    }
}

/** PIN di uscita: impostalo se manca; se c'è, rimuoverlo chiede il PIN attuale. */
@Composable
internal fun PinRow(hasLogoutPin: Boolean, vm: SettingsViewModel) {
    // Local flag that shows the new-PIN dialog. remember keeps it across recompositions, but it
    // resets if the row leaves composition.
    var setting by remember { mutableStateOf(false) }
    if (hasLogoutPin) {
        // With a PIN already set, this row never opens the local dialog. It calls vm.clearPin, and
        // any check of the current PIN happens there.
        ActionRow(Icons.Rounded.Lock, "PIN di uscita", "Impostato · tocca per rimuoverlo (serve il PIN attuale)") { vm.clearPin() }
    } else {
        ActionRow(Icons.Rounded.Lock, "PIN di uscita", "Non impostato · protegge logout e rimozione delle liste") { setting = true }
    }
    // Both submit and dismiss clear the flag, so the dialog closes after one use. vm.setPin gets
    // the entered text exactly as typed.
    if (setting) {
        PinDialog(
            title = "Nuovo PIN di uscita",
            onSubmit = { vm.setPin(it); setting = false },
            onDismiss = { setting = false },
        )
    }
}

/** PIN parental: impostalo se manca; cambiarlo o rimuoverlo chiede prima quello attuale. */
@Composable
internal fun ParentalPinRow(hasParentalPin: Boolean, verifyPassed: Boolean, vm: SettingsViewModel) {
    // Same local flag as in PinRow, used only for the first-time setup path.
    var setting by remember { mutableStateOf(false) }
    if (hasParentalPin) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Neither of these rows opens a dialog directly; the view model handles the request.
            // The new-PIN dialog below opens only when the caller passes verifyPassed as true.
            ActionRow(Icons.Rounded.ChildCare, "Cambia PIN parental", "Blocca le categorie per adulti · serve il PIN attuale") {
                vm.requestChangeParentalPin()
            }
            ActionRow(Icons.Rounded.ChildCare, "Rimuovi PIN parental", "Le categorie per adulti si aprono senza PIN") {
                vm.requestClearParentalPin()
            }
        }
    } else {
        ActionRow(Icons.Rounded.ChildCare, "Imposta PIN parental", "Non impostato · blocca le categorie per adulti") { setting = true }
    }
    // Nuovo PIN: alla prima impostazione o dopo la verifica di quello attuale.
    if (setting || verifyPassed) {
        // Every exit calls consumeParentalVerify so that verifyPassed can drop back and the dialog
        // does not reopen on the next recomposition. Clearing setting covers the first-time path.
        PinDialog(
            title = "Nuovo PIN parental",
            onSubmit = { vm.setParentalPin(it); setting = false; vm.consumeParentalVerify() },
            onDismiss = { setting = false; vm.consumeParentalVerify() },
        )
    }
}

/** Colonne della griglia di film e serie, da 3 a 6. */
@Composable
internal fun GridDensityRow(vm: SettingsViewModel) {
    // UserPrefs is fetched once per composition through the view model's Application, so this row
    // reads and writes preferences without going through SettingsViewModel.
    val prefs = remember { UserPrefs.get(vm.getApplication<Application>()) }
    // density stays null until the flow first emits. Until then the subtitle is empty and no
    // button is highlighted, because n == density is false for null.
    val density by prefs.gridDensityFlow.collectAsStateWithLifecycle(initialValue = null)
    // Writes run in a scope tied to this row's composition, so a write still running when the row
    // leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // There is one button per allowed value from 3 to 6. A tap stores the value through
    // applyGridDensity, and the highlight follows the flow's next emission, not the tap itself.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Rounded.GridView, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
        Column(Modifier.weight(1f)) {
            Text("Densità griglia", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // For example, density 4 shows "4 colonne per riga".
            Text(density?.let { "$it colonne per riga" } ?: "", color = TextSecondary, fontSize = 12.sp)
        }
        (3..6).forEach { n ->
            Button(
                onClick = { scope.launch { applyGridDensity(prefs, n) } },
                colors = ButtonDefaults.colors(
                    containerColor = if (n == density) PassionRed else SurfaceElevated, contentColor = Color.White,
                    focusedContainerColor = Color.White, focusedContentColor = PassionRed,
                ),
            ) { Text("$n") }
        }
    }
}

/**
 * Small square action button for the account row. It stays dark at rest and turns red only when
 * focused. Its icon carries a content description because the button has no text.
 */
@Composable
private fun IconButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.colors(
            containerColor = SurfaceElevated, contentColor = Color.White,
            focusedContainerColor = PassionRed, focusedContentColor = Color.White,
        ),
    ) { Icon(icon, contentDescription = description, modifier = Modifier.size(20.dp)) }
}

/**
 * Shared colours for the clickable rows: variant surface at rest, red when focused, white content
 * in both states.
 */
@Composable
private fun rowColors() = ClickableSurfaceDefaults.colors(
    containerColor = SurfaceVariant, contentColor = Color.White,
    focusedContainerColor = PassionRed, focusedContentColor = Color.White,
)
