/*
 * Models login progress as a closed set; only Error carries data.
 */
package com.lanvora.app.ui.login

sealed class LoginState {
    data object Idle : LoginState()
    data object Loading : LoginState()
    data class Error(val message: String) : LoginState()
    data object Success : LoginState()
}
