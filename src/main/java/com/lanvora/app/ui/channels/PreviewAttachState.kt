package com.lanvora.app.ui.channels

/** Estado mutável de anexação do preview (player + tick). */
internal class PreviewAttachState { var player: Any? = null; var tick = -1 }
