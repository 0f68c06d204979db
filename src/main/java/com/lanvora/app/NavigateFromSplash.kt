package com.lanvora.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lanvora.app.data.prefs.UserPrefs
import kotlinx.coroutines.flow.first

/** Roteia o usuário para Home (logado) ou Login, após a splash concluir. */
internal suspend fun navigateFromSplash(
    prefs: UserPrefs,
    navController: NavHostController,
    splashDone: MutableState<Boolean>,
) {
    // The effect also runs while the flag is false; it returns without navigating until the splash
    // finishes.
    if (!splashDone.value) return
    val creds = prefs.credentialsFlow.first()
    val dest = if (creds != null) "home" else "login"
    navController.navigate(dest) {
        // Drops the splash from the back stack, so Back does not reopen it.
        popUpTo("splash") { inclusive = true }
    }
}
