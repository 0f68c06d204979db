package com.lanvora.app.ui.continuewatching

/** Kind of content: movies or series. */
enum class ContinueKind { MOVIES, SERIES }
