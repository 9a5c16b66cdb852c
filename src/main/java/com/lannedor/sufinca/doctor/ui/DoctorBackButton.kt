/*
 * Shows a back-arrow icon button that pops the current destination off the NavController's back
 * stack when tapped.
 */
package com.lannedor.sufinca.doctor.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
private fun DoctorBackButton(navController: NavController) {
    IconButton(onClick = { navController.popBackStack() }) {
        // Screen readers read this label, since the button shows only an icon.
        Icon(Icons.Filled.ArrowBack, contentDescription = "Volver")
    }
}
