/*
 * Supplies the Compose content of the sensor destination: invoke reads loteId and nombreLote from
 * the back-stack entry's arguments and passes both to SensoresScreen, together with the controller
 * stored at construction, inside a trace section while composition tracing is active.
 */
package com.lannedor.sufinca.ui.navigation;

import android.os.Bundle;

import androidx.compose.animation.AnimatedContentScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavHostController;

import com.lannedor.sufinca.sensores.SensoresScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

final class SensoresRoute implements Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> {
    private final NavHostController navController;

    SensoresRoute(NavHostController navController) {
        this.navController = navController;
    }

    @Override
    public Unit invoke(AnimatedContentScope scope, NavBackStackEntry backStackEntry, Composer composer, Integer changed) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                    -1644063510,
                    changed,
                    -1,
                    "com.lannedor.sufinca.ui.navigation.GrafoPrincipal.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:309)");
        }
        Bundle arguments = backStackEntry.getArguments();
        // A null Bundle gives loteId 0, the same value getLong returns for a missing key.
        long loteId = arguments != null ? arguments.getLong("loteId") : 0L;
        String nombreLote;
        // The assignment inside the condition reads nombreLote only when a Bundle exists; a null
        // Bundle, a missing key or a null value all fall back to "Lote".
        if (arguments == null || (nombreLote = arguments.getString("nombreLote")) == null) {
            nombreLote = "Lote";
        }
        SensoresScreenKt.SensoresScreen(navController, loteId, nombreLote, composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
