/*
 * Supplies the Compose content of the satellite destination: invoke reads loteId from the
 * back-stack entry's arguments and hands it to SateliteScreen, together with the controller stored
 * at construction, inside a trace section while composition tracing is active.
 */
package com.lannedor.sufinca.ui.navigation;

import android.os.Bundle;

import androidx.compose.animation.AnimatedContentScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavHostController;

import com.lannedor.sufinca.satelite.SateliteScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

final class SateliteRoute implements Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> {
    private final NavHostController navController;

    SateliteRoute(NavHostController navController) {
        this.navController = navController;
    }

    @Override
    public Unit invoke(AnimatedContentScope scope, NavBackStackEntry backStackEntry, Composer composer, Integer changed) {
        // Trace calls run only while composition tracing is active.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                    -2012423595,
                    changed,
                    -1,
                    "com.lannedor.sufinca.ui.navigation.GrafoPrincipal.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:221)");
        }
        Bundle arguments = backStackEntry.getArguments();
        // A null Bundle and a missing key both yield 0 here, since Bundle.getLong defaults to 0.
        long loteId = arguments != null ? arguments.getLong("loteId") : 0L;
        SateliteScreenKt.SateliteScreen(navController, loteId, composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
