/*
 * Two settings dialogs, one for a PIN and one for editing a saved list. Each keeps its fields in
 * local remembered state and passes them out only through its confirm callback. Neither closes
 * itself on confirm: onSubmit and onSave just receive the values, and the dialog stays until the
 * caller stops composing it or onDismiss is handled.
 */
package com.lanvora.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.lanvora.app.data.prefs.SavedAccount

/** Richiesta di un PIN (solo cifre, max 6). */
@Composable
internal fun PinDialog(title: String, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    // The PIN starts empty each time the dialog enters composition and is never prefilled.
    var pin by remember { mutableStateOf("") }
    // Each edit keeps digits only and cuts to six, so pasting "12a34567" leaves "123456". Confirm
    // sends whatever is there, even an empty or short PIN.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter { c -> c.isDigit() }.take(6) },
                label = { Text("PIN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        },
        confirmButton = { TextButton(onClick = { onSubmit(pin) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } },
    )
}

/** Modifica di una lista salvata: nome sempre; server e credenziali solo per le liste Xtream non preset. */
@Composable
internal fun AccountEditDialog(
    account: SavedAccount,
    onDismiss: () -> Unit,
    onSave: (name: String, serverUrl: String, username: String, password: String) -> Unit,
) {
    // Fields are seeded from account once, when the dialog enters composition; a different account
    // passed later does not reset them.
    var name by remember { mutableStateOf(account.displayLabel) }
    var server by remember { mutableStateOf(account.serverUrl) }
    var user by remember { mutableStateOf(account.username) }
    var pass by remember { mutableStateOf(account.password) }
    // Server and credentials are editable only when the list is neither a preset nor a Stalker
    // list.
    val full = !account.isPreset && !account.isStalker
    // On save, name, server and username are trimmed and the password is passed as typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Modifica lista") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nome") }, singleLine = true)
                // When the extra fields are hidden, onSave still gets server, username and
                // password, holding the account's own values after trimming.
                if (full) {
                    OutlinedTextField(value = server, onValueChange = { server = it }, label = { Text("Server") }, singleLine = true)
                    OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("Username") }, singleLine = true)
                    OutlinedTextField(
                        value = pass, onValueChange = { pass = it }, label = { Text("Password") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(name.trim(), server.trim(), user.trim(), pass) }) { Text("Salva") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } },
    )
}
