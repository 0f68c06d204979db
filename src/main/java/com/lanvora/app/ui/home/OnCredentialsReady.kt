package com.lanvora.app.ui.home

import com.lanvora.app.data.prefs.Credentials

/**
 *  carrega conteúdo quando as credenciais mudam.
 *  limpa também o cache de carrosséis e volta o estado pra carregando.
 */
suspend fun HomeViewModel.onCredentialsReady(creds: Credentials?) {
    // Server mudou — descarta listas pré-carregadas do anterior
    prefetchJob?.cancel()
    // The state switches to loading before the old lists are cleared, so the previous server's
    // content is never shown.
    _state.value = HomeUiState(isLoading = true)
    featuredMoviesRaw = emptyList()
    featuredSeriesRaw = emptyList()
    vodById = emptyMap()
    // The resume list may have arrived first: its row and shelf counts are rebuilt from it.
    HomeViewModelResumeCollector(this).emit(lastResumeEntities)
    // 1. carrega o conteúdo com as novas credenciais
    loadWithCreds(creds)
    // 2. prefetch das próximas abas em background
    if (creds != null) {
        // Runs only with non-null credentials, and only after loadWithCreds has returned.
        prefetchLists(creds)
    }
}
