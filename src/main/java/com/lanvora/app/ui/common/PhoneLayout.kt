package com.lanvora.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvora.app.data.prefs.UserPrefs

/**
 * Layout compatto: modalità "mobile" scelta con schermo più alto che largo, oppure telefono in
 * verticale (meno di 600 dp di larghezza).
 */
@Composable
internal fun isPhoneLayout(): Boolean {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val deviceMode by remember { UserPrefs.get(context).deviceModeFlow }
        .collectAsStateWithLifecycle(initialValue = null)
    return (deviceMode == "mobile" &&
            configuration.screenWidthDp < configuration.screenHeightDp) ||
        configuration.screenWidthDp < 600 &&
            configuration.screenHeightDp > configuration.screenWidthDp
}
