/*
 * Exercises the plot form and the plot detail screen, then the deletion of a synced plot. The
 * first test walks the form's validation, fills in the crop picker and the farm sheet, and steers
 * the GPS button through a denied permission, a granted one with a simulated fix, and a case with
 * every provider off. It then checks the saved plot both on screen and in the DAO. The second test
 * seeds and syncs a plot that has one spray record, deletes it from the UI, and waits for the sync
 * that the delete schedules to remove the cloud document.
 */
package com.lannedor.sufinca.lotes

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.SuFincaApp
import com.lannedor.sufinca.escribir
import com.lannedor.sufinca.esperarTexto
import com.lannedor.sufinca.tocar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9 to 12, signed in as x@y.co. */
@RunWith(RobolectricTestRunner::class)
class LotesTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("x@y.co")).around(compose)
    private val app = ApplicationProvider.getApplicationContext<SuFincaApp>()

    /**
     * Reads the signed-in user's plots straight from the DAO, bypassing the UI.
     */
    private fun lotes() = runBlocking { app.baseDatos.loteDao().obtenerPorDueno(app.authManager.uidActual!!) }

    @Test
    fun crearVerYEditarUnLote() {
        compose.esperarTexto("Aún no tiene lotes", substring = true)
        compose.onNodeWithText("Nuevo lote").performClick()
        compose.esperarTexto("Crear lote")
        // The name is checked before the hectares, so an empty form reports only the name.
        compose.tocar("Crear lote"); compose.esperarTexto("El nombre del lote es obligatorio.")
        compose.escribir("Nombre del lote", "Lote de arriba"); compose.escribir("Hectáreas (área aproximada)", "0")
        // Zero is rejected because hectares must be greater than 0; the comma form "1,5" is
        // accepted next.
        compose.tocar("Crear lote"); compose.esperarTexto("Las hectáreas deben ser un número mayor que 0.")
        compose.escribir("Hectáreas (área aproximada)", "1,5")
        compose.onNodeWithText("Cultivo (ej: Café)").performScrollTo().performClick()
        compose.esperarTexto("Café"); compose.onNodeWithText("Café").performClick()

        // GPS: permission asked only on tap; denied, then granted; then no provider on.
        val actividad = shadowOf(compose.activity)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // No permission has been requested yet, so opening the form alone must not ask for
        // location.
        assertNull(actividad.lastRequestedPermission)
        compose.tocar("Tomar ubicación GPS")
        val pedido = actividad.lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0])
        // The denial array matches the request's size, with one PERMISSION_DENIED for each
        // permission asked.
        compose.activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        compose.esperarTexto("Sin permiso de ubicación no se puede tomar el GPS.")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        compose.tocar("Tomar ubicación GPS")
        // The fix is simulated after the tap, so the request the tap started is the one that
        // receives it, shown with six decimals.
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 4.6; longitude = -74.1 })
        compose.esperarTexto("GPS: 4.600000, -74.100000")
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With both the GPS and network providers off, the tap must end in the "Revisa el GPS"
        // error instead of waiting forever.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        compose.tocar("Tomar ubicación GPS"); compose.esperarTexto("No se pudo obtener la ubicación. Revisa el GPS.")

        compose.escribir("Notas", "junto al río")
        compose.tocar("Ficha de la finca")
        compose.tocar("Goteo"); compose.tocar("Goteo") // a second tap clears the choice
        compose.tocar("Plano"); compose.tocar("Negra (buena)")
        compose.escribir("Historial (editable luego)", "maíz")
        compose.tocar("Crear lote")

        compose.esperarTexto("Café · 1,5 ha")
        compose.onNodeWithText("Lote de arriba").performClick()
        // "Agua: —" is there because the second tap on Goteo cleared the water choice.
        for (texto in listOf("Cultivo: Café", "Hectáreas: 1,5", "GPS: 4.600000, -74.100000", "Notas: junto al río",
                "Tierra: Negra (buena)", "Agua: —", "Terreno: Plano", "Historial: maíz")) compose.esperarTexto(texto)

        compose.tocar("Editar lote")
        // Waits until an editable field holds the saved name, meaning the form has loaded the
        // plot, before typing over its fields.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasSetTextAction() and hasText("Lote de arriba")).fetchSemanticsNodes().isNotEmpty()
        }
        // A dot decimal is accepted as well, and is displayed back with a comma as "2,25".
        compose.escribir("Cultivo (ej: Café)", "Yuca"); compose.escribir("Hectáreas (área aproximada)", "2.25")
        compose.tocar("Guardar cambios")
        compose.esperarTexto("Cultivo: Yuca")
        compose.esperarTexto("Hectáreas: 2,25")
        compose.esperarTexto("Terreno: Plano")
        val guardado = lotes().single()
        // Editing the crop and hectares must keep the GPS fix and the notes saved earlier.
        assertEquals(listOf(4.6, -74.1, "junto al río"), listOf(guardado.latitud, guardado.longitud, guardado.notas))
    }

    @Test
    fun borrarUnLoteSincronizadoSeLlevaSusFumigacionesYLaNube() {
        compose.esperarTexto("Mis lotes")
        val id = runBlocking { app.loteRepository.guardar("Potrero", "Maíz", 2.0, null, null, "") }
        val aplicacion = runBlocking { app.aplicacionRepository.guardar(id, 0L, "x", "X", 1.0, "L/ha", null, 5000.0, "") }
        sincronizar(app.sincronizador)
        val idRemoto = lotes().single().idRemoto!!

        compose.esperarTexto("Potrero"); compose.onNodeWithText("Potrero").performClick()
        compose.esperarTexto("Eliminar lote"); compose.tocar("Eliminar lote")
        compose.onNodeWithText("Sí, eliminar").performClick()
        compose.esperarTexto("Aún no tiene lotes", substring = true)
        // Deleting the plot also removes its spray record from the local database.
        assertNull(runBlocking { app.baseDatos.aplicacionDao().obtenerPorId(aplicacion) })
        // The sync that the delete schedules removes it from the cloud.
        compose.waitUntil(10_000) { !nubeLotes().document(idRemoto).get().result.exists() }
    }
}
