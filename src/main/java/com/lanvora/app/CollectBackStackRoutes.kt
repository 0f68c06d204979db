package com.lanvora.app

import androidx.navigation.NavHostController

/** Coleta as rotas do back stack pra disparar o releaseIfIdle em SharedLivePlayer. */
internal suspend fun collectBackStackRoutes(navController: NavHostController): Unit =
    navController.currentBackStackEntryFlow.collect(BackStackRouteCollector)
