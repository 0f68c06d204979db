/*
 * Enumerates the settings actions tied to a PIN, plus NONE.
 */
package com.lanvora.app.ui.settings

enum class PinAction { NONE, LOGOUT, REMOVE_ACCOUNT, CLEAR_PIN, CLEAR_PARENTAL, CHANGE_PARENTAL }
