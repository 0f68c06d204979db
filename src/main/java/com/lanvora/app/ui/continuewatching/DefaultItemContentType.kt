package com.lanvora.app.ui.continuewatching

/**
 * Default per-item value for the tab grid: always `null`.
 */
internal val DefaultItemContentType: (ContinueItem) -> Any? = { null }
