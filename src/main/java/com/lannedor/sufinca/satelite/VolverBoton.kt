package com.lannedor.sufinca.satelite

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/** Boton de volver de la barra superior: vuelve a la pantalla anterior. */
@Composable
internal fun VolverBoton(navController: NavController) {
    // popBackStack returns false and changes nothing when there is no entry to pop; its result is
    // ignored here.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }
}
