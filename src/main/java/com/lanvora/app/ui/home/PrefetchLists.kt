/*
 * Fetches live channels and home rows concurrently from a repository chosen by the credentials,
 * and stores both in HomeViewModel in one call only after both succeed; failures are swallowed.
 */
package com.lanvora.app.ui.home

import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Pré-carrega apenas Na TV (live) e Em Destaque (home) em paralelo e coloca no HomeViewModel.
 */
suspend fun prefetchLists(creds: Credentials, model: HomeViewModel) {
    try {
        val repo = ChannelsSourceFactory.create(creds)
        coroutineScope {
            val liveDef = async {
                // Only PassionTv credentials fetch categories; other sources pass an empty
                // category list.
                when (creds) {
                    is Credentials.PassionTv -> {
                        val (list, groups) = repo.getLiveChannelsWithCategories()
                        list to groups
                    }
                    else -> repo.getLiveChannels() to emptyList()
                }
            }
            val homeDef = async { repo.getHomeRows() }
            // If either load throws, coroutineScope cancels the other and the catch below swallows
            // it.
            val (liveChannels, categories) = liveDef.await()
            val homeRows = homeDef.await()
            model.setPrefetched(liveChannels, emptyList(), homeRows, categories)
        }
    } catch (e: Throwable) {
        // Falhas no pré-carregamento são ignoradas.
    }
}
