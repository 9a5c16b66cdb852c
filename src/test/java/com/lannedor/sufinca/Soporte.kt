package com.lannedor.sufinca

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lannedor.sufinca.data.AppDatabase
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * Outer rule of every app test: the stand-ins' stores and the database singleton live as long as the JVM,
 * (and AndroidX keeps the first Application in its view model factory), so each test starts clean (and, with [correo], signed in) before MainActivity comes up.
 */
class EstadoLimpio(private val correo: String? = null, private val clave: String = "secreta1") : ExternalResource() {
    override fun before() {
        FirebaseAuth.getInstance().reset()
        FirebaseFirestore.getInstance().reset()
        AppDatabase::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, null)
        // AndroidViewModelFactory's singleton keeps the first Application of the JVM; each test has its own
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // the stand-in's tasks are already complete when returned
        if (correo != null) FirebaseAuth.getInstance().createUserWithEmailAndPassword(correo, clave).result
    }
}

/** Waits until [texto] shows, running what was posted to the paused main looper meanwhile (waitUntil alone doesn't). */
fun ComposeTestRule.esperarTexto(texto: String, substring: Boolean = false) = waitUntil(5_000) {
    ShadowLooper.idleMainLooper()
    onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/** Taps the node with [texto], scrolled into view first. */
fun ComposeTestRule.tocar(texto: String) = onNodeWithText(texto).performScrollTo().performClick()

/** Replaces the text of the field labelled [campo], scrolled into view first. */
fun ComposeTestRule.escribir(campo: String, texto: String) = onNodeWithText(campo).performScrollTo().performTextReplacement(texto)
