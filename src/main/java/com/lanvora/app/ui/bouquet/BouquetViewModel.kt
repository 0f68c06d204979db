/*
 * Loads the live categories once with the stored credentials, puts them in the saved order, and
 * publishes the result through a StateFlow. moveUp and moveDown swap the selected category with a
 * neighbour, keep it selected, and save the new order in the background. toggleHidden flips a
 * category in the stored hidden set and then rereads that set.
 */
package com.lanvora.app.ui.bouquet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BouquetViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = UserPrefs.get(app)
    private val _state = MutableStateFlow(BouquetState())
    val state: StateFlow<BouquetState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Without stored credentials nothing loads and the state stays at isLoading = true.
            val creds = prefs.credentialsFlow.first() ?: return@launch
            val src = ChannelsSourceFactory.create(creds)
            src.getCategories().fold(
                onSuccess = { cats ->
                    val hidden = prefs.categoryHiddenFlow.first()
                    val savedOrder = prefs.categoryOrderFlow.first()
                    val byId = cats.associateBy { it.categoryId }
                    // Saved order first, then any categories not yet in the saved order
                    val ordered = savedOrder.mapNotNull { byId[it] } + cats.filter { it.categoryId !in savedOrder }
                    _state.value = BouquetState(
                        isLoading = false,
                        categories = ordered,
                        hiddenIds = hidden,
                    )
                },
                onFailure = { e ->
                    _state.value = BouquetState(
                        isLoading = false,
                        error = "Impossibile caricare categorie: ${e.message}",
                    )
                }
            )
        }
    }

    fun moveUp() {
        val s = _state.value
        val sel = s.selectedIndex
        // At the top row, or on an empty list where selectedIndex is 0, nothing moves.
        if (sel <= 0) return
        val list = s.categories.toMutableList()
        val item = list[sel]; list[sel] = list[sel - 1]; list[sel - 1] = item
        _state.value = s.copy(categories = list, selectedIndex = sel - 1)
        persistOrder(list)
    }

    fun moveDown() {
        val s = _state.value
        val sel = s.selectedIndex
        // On an empty list lastIndex is -1, so 0 >= -1 returns early.
        if (sel >= s.categories.lastIndex) return
        val list = s.categories.toMutableList()
        val item = list[sel]; list[sel] = list[sel + 1]; list[sel + 1] = item
        _state.value = s.copy(categories = list, selectedIndex = sel + 1)
        persistOrder(list)
    }

    fun select(index: Int) {
        if (_state.value.categories.isEmpty()) return
        // The index is clamped: index 9 with four categories selects 3.
        _state.value = _state.value.copy(
            selectedIndex = index.coerceIn(0, _state.value.categories.lastIndex),
        )
    }

    fun toggleHidden(categoryId: String) {
        viewModelScope.launch {
            prefs.toggleCategoryHidden(categoryId)
            // Rereading the stored set keeps the state equal to what was saved.
            val newHidden = prefs.categoryHiddenFlow.first()
            _state.value = _state.value.copy(hiddenIds = newHidden)
        }
    }

    /**
     * The ids are saved in display order, and each move starts its own write.
     */
    private fun persistOrder(list: List<LiveCategory>) {
        viewModelScope.launch {
            prefs.saveCategoryOrder(list.map { it.categoryId })
        }
    }
}
