/*
 * Starts the app's Compose UI: on creation the activity sets AppNav, wrapped in a MaterialTheme
 * with its default values, as its content.
 */
package com.lannedor.sufinca

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.lannedor.sufinca.ui.navigation.AppNav

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppNav() } }
    }
}
