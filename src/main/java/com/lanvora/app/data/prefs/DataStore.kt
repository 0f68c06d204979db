package com.lanvora.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** L'unico DataStore delle preferenze utente (file "user_prefs"). */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_prefs")
