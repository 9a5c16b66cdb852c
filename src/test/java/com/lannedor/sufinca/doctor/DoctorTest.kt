/*
 * Drives the Doctor screen from camera permission to diagnosis and on to the pesticide calculator,
 * and checks how the camera request reacts to two denials. No camera exists under Robolectric, so
 * analizar reaches the screen's ViewModel by reflection and hands it a solid-color bitmap as if it
 * had just been captured. The first test first asserts the binding-failure text, then feeds two
 * colors: one must be rejected as not a leaf, and the other must yield a coffee rust diagnosis
 * with a calculator link. The second test sets the rationale flag on each pass before it delivers
 * a denied result, which is the order the screen reads them in.
 */
package com.lannedor.sufinca.doctor

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelStore
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.esperarTexto
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Builds a 64×48 ARGB_8888 bitmap filled with one RGB color, so the analysis sees a uniform image
 * whose result depends only on r, g and b.
 */
internal fun fotoDeColor(r: Int, g: Int, b: Int): Bitmap =
    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(r, g, b)) }

/** Job 21, and job 20 (the calculator opened with the suggested product). */
@RunWith(RobolectricTestRunner::class)
class DoctorTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * EstadoLimpio is the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after the activity ends.
     */
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("x@y.co")).around(compose)

    /** What the capture does with its photo; the screen's ViewModel is in the store NavController keeps per destination. */
    private fun analizar(r: Int, g: Int, b: Int) = compose.runOnUiThread {
        // Finds the NavControllerViewModel among the activity's ViewModels by class simple name;
        // firstNotNullOf throws NoSuchElementException if none is there.
        val nav = compose.activity.viewModelStore.let { t -> t.keys().firstNotNullOf { t[it]?.takeIf { vm -> vm.javaClass.simpleName == "NavControllerViewModel" } } }
        @Suppress("UNCHECKED_CAST")
        val tiendas = nav.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(nav) as Map<String, ViewModelStore>
        // Takes the first DoctorViewModel in any destination store and passes it the bitmap, on
        // the UI thread because the whole block runs inside runOnUiThread.
        tiendas.values.firstNotNullOf { t -> t.keys().firstNotNullOfOrNull { t[it] as? DoctorViewModel } }.onFotoCapturada(fotoDeColor(r, g, b))
    }

    @Test
    fun permisoCapturaDiagnosticoYCalculadora() {
        compose.esperarTexto("Mis lotes")
        compose.onNodeWithText("Doctor").performClick()
        compose.esperarTexto("Permitir uso de la cámara")
        // Granted before the tap, so the permission request the button starts comes back granted
        // and the screen goes on to bind the camera.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Permitir uso de la cámara").performClick()
        // no camera under Robolectric: the binding fails and the screen says so, with its retry
        compose.esperarTexto("No se pudo abrir la cámara. Inténtelo de nuevo.")
        compose.onNodeWithText("Tomar otra foto").assertExists()

        // The 128,128,128 gray must be rejected as not a leaf, with no fertilizer suggestion
        // offered.
        analizar(128, 128, 128)
        compose.esperarTexto("No pude identificar la planta")
        compose.onNodeWithText("Esto no parece ser una hoja de planta", substring = true).assertExists()
        compose.onNodeWithText("Calcular fertilizante sugerido").assertDoesNotExist()
        // performScrollTo brings the retry button on screen before clicking it, since the result
        // card can push it below the visible area.
        compose.onNodeWithText("Tomar otra foto").performScrollTo().performClick()

        // The uniform color 165,120,45 must be diagnosed as coffee rust on coffee, with a
        // confidence line and a registered-product note.
        analizar(165, 120, 45)
        compose.esperarTexto("Roya del café (Hemileia vastatrix)")
        compose.onNodeWithText("Café (Coffea arabica)").assertExists()
        compose.onNodeWithText("Confianza:", substring = true).assertExists()
        compose.onNodeWithText("ALTO 100 SL (ICA 1877) está registrado", substring = true).assertExists()
        compose.onNodeWithText("Calcular fertilizante sugerido").performScrollTo().performClick()
        compose.esperarTexto("Calculadora de pesticidas")
        compose.onNodeWithText("ALTO 100 SL").assertExists()
        // The calculator arrives with the suggested product already selected and a "disease —
        // crop" label built from the diagnosis.
        compose.onNodeWithText("Roya del café (Hemileia vastatrix) — Café").assertExists()
    }

    /** The system's "no", then "no, and don't ask again": the Settings text replaces the button at once. */
    @Test
    fun segundoNoLlevaAAjustes() {
        compose.esperarTexto("Mis lotes")
        compose.onNodeWithText("Doctor").performClick()
        val actividad = shadowOf(compose.activity)
        // The first pass (true) is an ordinary denial and the second (false) is "don't ask again";
        // the screen only switches to the Settings text after the second one.
        for (preguntaOtraVez in listOf(true, false)) {
            compose.onNodeWithText("Permitir uso de la cámara").performClick()
            // The rationale flag is set after the tap but before the result is delivered, so the
            // screen reads the value for this pass when it handles the denial.
            shadowOf(compose.activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, preguntaOtraVez)
            // The shadow keeps the last request, so its requestCode and permissions can be echoed
            // back in a denied result.
            val pedido = actividad.lastRequestedPermission
            compose.runOnUiThread { compose.activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
            // Waits for recomposition so the next pass clicks a button in its settled state.
            compose.waitForIdle()
        }
        compose.onNodeWithText("El permiso fue denegado", substring = true).assertExists()
        compose.onNodeWithText("Permitir uso de la cámara").assertDoesNotExist()
    }
}
