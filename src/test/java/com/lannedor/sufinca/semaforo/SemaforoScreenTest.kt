/*
 * Drives the fumigation traffic-light screen of MainActivity under Robolectric: manual entry, the
 * location-permission dialog, and failures of the GPS and of the weather service. The RuleChain
 * puts EstadoLimpio outside the compose rule, so its setup runs before the activity starts and its
 * cleanup after the activity ends. Before each test, abrirSemaforo starts ServiciosLocales, waits
 * for the plots list and opens the screen from the bar. gps reaches the shadow of the activity's
 * LocationManager, through which tests turn the provider off, set a last known fix or deliver a
 * new one.
 */
package com.lannedor.sufinca.semaforo

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.esperarTexto
import com.lannedor.sufinca.stubs.ServiciosLocales
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SemaforoScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("ana@finca.co")).around(compose)
    /**
     * A getter rather than a field, because compose.activity exists only after the rule has
     * launched the activity.
     */
    private val gps get() = shadowOf(compose.activity.application.getSystemService(LocationManager::class.java))

    @Before
    fun abrirSemaforo() {
        ServiciosLocales.iniciar()
        compose.esperarTexto("Mis lotes")
        compose.onNodeWithText("Sem\u00e1foro").performClick()
        compose.esperarTexto("Sem\u00e1foro de fumigaci\u00f3n")
    }

    /**
     * Each field is found by its label, cleared and retyped; Evaluar is scrolled into view first
     * because it may lie below the visible part of the screen.
     */
    private fun evaluar(viento: String, temperatura: String, humedad: String) {
        mapOf("Viento (km/h)" to viento, "Temperatura (\u00b0C)" to temperatura, "Humedad relativa (%)" to humedad)
            .forEach { (campo, valor) -> compose.onNodeWithText(campo).apply { performTextClearance(); performTextInput(valor) } }
        compose.onNodeWithText("Evaluar").performScrollTo().performClick()
    }

    /**
     * Waits for each text in turn, each matched as a substring.
     */
    private fun ve(vararg textos: String) = textos.forEach { compose.esperarTexto(it, substring = true) }

    @Test
    fun manual() {
        evaluar("7", "22.5", "65")
        // Wind and temperature are echoed with one decimal while humidity stays whole: 7 shows as
        // 7.0 km/h and 65 as 65 %.
        ve("Sem\u00e1foro: VERDE", "Viento: 7.0 km/h", "Temperatura: 22.5 \u00b0C", "Humedad relativa: 65 %", "Lluvia: Sin lluvia", "APLIQUE.", "Datos: Manual")
        // the second switch: rain forecast in the next hours
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // The numbers are the same as before, so the red level comes from the rain switch alone.
        evaluar("7", "22.5", "65")
        ve("Sem\u00e1foro: ROJO", "Lluvia: Pron\u00f3stico de lluvia en < 6 h", "NO APLIQUE.")

        // Non-numeric wind gives the format message; the loop then tries wind -1 and humidity 101,
        // each just outside its allowed range.
        evaluar("siete", "22", "65")
        ve("Ingrese el viento (km/h), la temperatura (\u00b0C) y la humedad (%) con n\u00fameros v\u00e1lidos.")
        for ((viento, humedad) in listOf("-1" to "65", "7" to "101")) {
            evaluar(viento, "22", humedad)
            ve("Revise los valores: el viento no puede ser negativo y la humedad debe estar entre 0 y 100 %.")
        }
    }

    /** The answer of the system's permission dialog, delivered to the activity as Android delivers it. */
    private fun responderPermiso(resultado: Int) {
        // The permission request arrives as an activity started for result, and its intent lists
        // the requested permissions.
        val pedido = shadowOf(compose.activity).nextStartedActivityForResult
        val permisos = pedido.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(ACCESS_FINE_LOCATION), permisos.toList())
        // Granting on the application shadow first makes later permission checks agree with the
        // result delivered next.
        if (resultado == PERMISSION_GRANTED) shadowOf(compose.activity.application).grantPermissions(*permisos)
        shadowOf(compose.activity).receiveResult(pedido.intent, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, permisos).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(resultado)))
        if (resultado == PERMISSION_DENIED) ve("Sin permiso de ubicaci\u00f3n no se puede usar el GPS.")
    }

    @Test
    fun usarMiUbicacion() {
        // Denied first, then granted, so the prompt is met twice in the same activity and the
        // second pass leaves the permission in place for the GPS step.
        for (resultado in listOf(PERMISSION_DENIED, PERMISSION_GRANTED)) {
            compose.onNodeWithText("Usar mi ubicaci\u00f3n").performClick()
            ve("necesita permiso de ubicaci\u00f3n")
            compose.onNodeWithText("Dar permiso").performClick()
            responderPermiso(resultado)
        }
        // granted: the GPS is asked for a fresh reading; a fix near Fusagasugá arrives
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.3402; longitude = -74.3671; time = System.currentTimeMillis()
        })
        // the nearest place of the stand-ins' lugares.json: 6.1 km/h, 21.4 °C, 72 %, no rain soon
        ve("Sem\u00e1foro: VERDE", "Lugar: Fusagasug\u00e1, Cundinamarca", "Datos: GPS + clima en l\u00ednea", "Coordenadas: 4.34020, -74.36710")
        // These three must match whole node texts, not substrings as the ve checks do.
        listOf("6.1", "21.4", "72").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun fallasDeUbicacion() {
        // Granted up front, so this test never meets the permission prompt of usarMiUbicacion.
        shadowOf(compose.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        gps.setLocationEnabled(false) // GPS off and no saved fix
        compose.onNodeWithText("Usar mi ubicaci\u00f3n").performClick()
        ve("No se pudo obtener la ubicaci\u00f3n GPS.")

        gps.setLocationEnabled(true)
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.15; longitude = -74.88; time = System.currentTimeMillis()
        })
        // A last known fix now exists, so the failure moves on to the weather request, and port 1
        // on loopback refuses the connection.
        System.setProperty("sufinca.openMeteoUrl", "http://127.0.0.1:1/") // nothing listens there
        compose.onNodeWithText("Usar mi ubicaci\u00f3n").performClick()
        ve("No se pudo contactar el servicio del clima")
    }
}
