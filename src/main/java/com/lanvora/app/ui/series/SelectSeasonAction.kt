/*
 * Binds a season name to the view model; invoking it selects that season.
 */
package com.lanvora.app.ui.series

internal class SelectSeasonAction(
    private val viewModel: EpisodesViewModel,
    private val season: String
) : () -> Unit {
    override fun invoke() {
        viewModel.selectSeason(season)
    }
}
