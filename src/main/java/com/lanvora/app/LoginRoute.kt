/*
 * Builds the login destination, handing LoginScreen a success callback that opens the home route
 * and drops the earlier back-stack entries so Back does not lead to login.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.login.LoginScreen

/** Login screen: on success goes home and clears the back stack. */
class LoginRoute(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, the same lambda survives recomposition and is rebuilt only when
        // the controller changes.
        val toHome = remember(navController) {
            {
                navController.navigate("home") {
                    // popUpTo(0) with inclusive removes the prior entries, login included, before
                    // home is pushed.
                    popUpTo(0) { inclusive = true }
                }
                Unit
            }
        }
        LoginScreen(onLoginSuccess = toHome)
    }
}
