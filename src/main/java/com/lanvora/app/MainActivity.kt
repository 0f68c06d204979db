package com.lanvora.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvora.app.player.SharedLivePlayer
import com.lanvora.app.ui.theme.PassionTheme
import com.lanvora.app.update.UpdateChecker
import java.net.URLDecoder

class MainActivity : ComponentActivity() {

    /** Rota de deep link pendente, consumida pela navegação Compose. */
    internal var pendingDeepLink: String? by mutableStateOf(null)

    private fun consumeDeepLink(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "lanvora") return
        val route = (data.host + data.path).removePrefix("/")
        // Only home and player routes are kept; any other link leaves an earlier pending route
        // unchanged.
        if (route == "home" || route.startsWith("player/")) {
            pendingDeepLink = route
        }
    }

    override fun onStop() {
        super.onStop()
        // Fora de mudança de configuração, a activity saiu de primeiro plano:
        // libera o player global se estiver ocioso.
        if (!isChangingConfigurations) {
            runCatching { SharedLivePlayer.releaseIfIdle() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Retoma uma instalação de atualização pendente (ver UpdateChecker).
        runCatching { UpdateChecker.retryPendingInstall(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeDeepLink(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent is read here; links sent later to the running activity go through
        // onNewIntent.
        consumeDeepLink(intent)
        setContent {
            PassionTheme {
                MainActivityContent(this)
            }
        }
    }
}

/** The activity's Compose content: the nav graph and the launch routing. */
@Composable
internal fun MainActivityContent(activity: MainActivity) {
    MainActivityOnCreateContent(activity)()
}

/**
 * URL-decode a nav-route argument. Returns [fallback] when the argument is
 * missing and the raw value when it can't be decoded.
 */
internal fun decodeArg(raw: String?, fallback: String? = ""): String? =
    if (raw == null) fallback else runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
