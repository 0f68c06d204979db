package com.lanvora.app.ui.continuewatching

/**
 * Default per-item value for the tab grid: always `null`.
 */
internal val DefaultItemKey: (ContinueItem) -> Any? = { null }
