package com.lanvora.app.ui.login

/** Abas da tela de login: Xtream → Stalker → Sushi TV → Passion TV. */
enum class LoginTab { XTREAM, STALKER, SUSHI, PASSION }
