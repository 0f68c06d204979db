package com.lanvora.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.lanvora.app.data.prefs.Credentials

/** Consome o deep link pendente quando o usuário já está logado. */
internal fun MainActivity.navigatePendingDeepLink(
    navController: NavHostController,
    credentials: State<Credentials?>,
) {
    val route = pendingDeepLink ?: return
    // While logged out the route stays pending; once logged in it is cleared even if navigate
    // throws.
    if (credentials.value != null) {
        runCatching { navController.navigate(route) }
        pendingDeepLink = null
    }
}
