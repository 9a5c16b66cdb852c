/*
 * Tests the farm-deliveries feature from several sides. ServiciosScreenTest runs the screen under
 * Robolectric against documents written into the Firestore collection
 * ServiciosEcoAndesRepository.COLECCION. ServiciosEcoAndesViewModelTest changes the farm code in
 * the middle of a read. ReglasEntregasTest calls the parsing, filtering and paging rules of
 * EntregasEcoAndes and clasificarFalloNube directly. payload builds the JSON string that each
 * document carries in payloadJson; extra is spliced in raw inside the object, so it must start
 * with a comma.
 */
package com.lannedor.sufinca.servicios

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreException.Code
import com.google.firebase.firestore.SetOptions
import com.lannedor.sufinca.EstadoLimpio
import com.lannedor.sufinca.MainActivity
import com.lannedor.sufinca.esperarTexto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

private fun payload(finca: String, tipo: String, titulo: String, extra: String = "") =
    """{"fincaCodigo":"$finca","tipo":"$tipo","titulo":"$titulo","resumen":"Resumen de $titulo"$extra}"""

/** Job 26: the farm's EcoAndes deliveries, read from the cloud as EcoAndes stores them. */
@RunWith(RobolectricTestRunner::class)
class ServiciosScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(EstadoLimpio("x@y.co")).around(compose)

    private val nube get() = FirebaseFirestore.getInstance().collection(ServiciosEcoAndesRepository.COLECCION)

    /**
     * payload is typed Any so that a test can store a non-string value, as the unreadable document
     * with 5 does.
     */
    private fun entrega(id: String, payload: Any, entidad: String = EntregasEcoAndes.ENTIDAD_TIPO, accion: String = "ENTREGAR") =
        nube.document(id).set(mapOf("entidadTipo" to entidad, "accion" to accion, "payloadJson" to payload))

    private fun abrirServicios() {
        compose.onNodeWithText("Servicios").performClick()
        compose.esperarTexto("Servicios EcoAndes")
    }

    private fun buscar(codigo: String) {
        // performTextReplacement replaces the whole field, so any code filled in from the profile
        // is overwritten.
        compose.onNodeWithText("Código de finca (el que le entrega EcoAndes)").performTextReplacement(codigo)
        compose.onNodeWithText("Buscar entregas").performClick()
    }

    @Test
    fun codigoDelPerfilYEntregasPorPaginas() {
        // a full first page of another farm's deliveries, so this farm's come on the second page
        for (i in 0 until EntregasEcoAndes.TAMANO_PAGINA) entrega("a%03d".format(i), payload("ZZ-9", "MAPA", "Relleno $i"))
        // b2 is dated later than b1, so with the newest first Informe de pastos must appear above
        // Conteo de reses.
        entrega("b1", payload("AB-1", "CONTEO", "Conteo de reses", ""","creadoEnEpochMillis":1781222400000,"datos":{"resesConfirmadas":42,"lote":"Potrero alto"}"""))
        // The lowercase ab-1 still matches, because the farm filter ignores case.
        entrega("b2", payload("ab-1", "INFORME", "Informe de pastos", ""","creadoEn":"2026-07-01T10:00:00Z""""))
        // Action BORRAR rejects the document, and b4's other entidadTipo rejects it too.
        entrega("b3", payload("AB-1", "MAPA", "Anulada"), accion = "BORRAR")
        entrega("b4", payload("AB-1", "MAPA", "De otro contrato"), entidad = "OTRA")
        // Waiting for the plots list first ensures a signed-in user, whose uid names the profile
        // document written next.
        compose.esperarTexto("Mis lotes")
        // The spaces around the profile's codigoFinca are trimmed, so the screen shows AB-1 and
        // searches with it without the user typing anything.
        FirebaseFirestore.getInstance().collection("usuarios").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .set(mapOf("codigoFinca" to " AB-1 "), SetOptions.merge())
        abrirServicios()

        compose.esperarTexto("Informe de pastos")
        compose.onNodeWithText("AB-1").assertExists()
        // Scrolling brings both delivery cards into the composed part of the lazy list before
        // their positions are compared.
        compose.onNode(hasScrollAction()).performScrollToIndex(1)
        // Reads a node's top edge in root coordinates, where a smaller value is higher on the
        // screen.
        val arriba = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(arriba("Informe de pastos") < arriba("Conteo de reses"))
        listOf("📄 Informe", "1 de julio de 2026", "🐄 Conteo", "12 de junio de 2026", "Reses contadas: 42", "Lote: Potrero alto")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Relleno 1 comes from the other farm's full first page, so its absence shows the farm
        // filter runs over every page read.
        listOf("Anulada", "De otro contrato", "Relleno 1").forEach { compose.onNodeWithText(it).assertDoesNotExist() }

        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        // A code that has no deliveries gives the empty-list message.
        buscar("QQ-7")
        compose.esperarTexto("Todavía no hay registros de EcoAndes para esta finca.")
    }

    @Test
    fun copiaGuardadaSinRedYFallos() {
        entrega("b1", payload("AB-1", "CONTEO", "Conteo de reses"))
        compose.esperarTexto("Mis lotes")
        abrirServicios()
        buscar("AB-1")
        compose.esperarTexto("Conteo de reses")
        // a document the repository cannot read fails the whole read
        entrega("b0", 5)
        // back to the screen: the saved copy first, then the failed read without network
        compose.onNodeWithText("Lotes").performClick()
        compose.esperarTexto("Mis lotes")
        abrirServicios()
        compose.esperarTexto("Sin internet. Conéctese y toque Actualizar.")
        compose.onNodeWithText("Se muestra la copia guardada en su celular; puede no estar al día.").assertExists()
        compose.onNodeWithText("Conteo de reses").assertExists()

        // Marking the active network VALIDATED turns the same failed read into a read error rather
        // than a no-internet message, so the wording depends on the connectivity state and not on
        // the failure alone.
        val cm = compose.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = ShadowNetworkCapabilities.newInstance()
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, red)
        compose.onNodeWithContentDescription("Actualizar").performClick()
        compose.esperarTexto("No se pudieron leer las entregas. Intente de nuevo.")
    }
}

/** Job 26 when the user saves another farm code while a read runs. */
@RunWith(RobolectricTestRunner::class)
class ServiciosEcoAndesViewModelTest {
    /**
     * Only the session rule is used, since no activity is launched here.
     */
    @get:Rule val sesion = EstadoLimpio("x@y.co")

    @Test
    fun otroCodigoDuranteUnaLecturaNoMuestraLaFincaAnterior() {
        for ((id, finca, titulo) in listOf(Triple("b1", "AB-1", "Conteo de reses"), Triple("b2", "QQ-7", "Mapa del potrero"))) {
            FirebaseFirestore.getInstance().collection(ServiciosEcoAndesRepository.COLECCION).document(id)
                .set(mapOf("entidadTipo" to EntregasEcoAndes.ENTIDAD_TIPO, "payloadJson" to payload(finca, "MAPA", titulo)))
        }
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Built directly, with no screen, so the test alone decides when each search starts.
        val vm = ServiciosEcoAndesViewModel(app)
        // The read for AB-1 ends by saving its copy; QQ-7 is saved just then.
        val escucha = SharedPreferences.OnSharedPreferenceChangeListener { _, clave ->
            if (clave!!.startsWith("cache_") && vm.codigo.value == "AB-1") vm.guardarCodigoYBuscar("QQ-7")
        }
        // SharedPreferences holds its listeners weakly, so escucha is kept in a local variable; it
        // switches to QQ-7 at the moment the AB-1 read stores its cache_ entry.
        app.getSharedPreferences("servicios_ecoandes", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(escucha)
        vm.guardarCodigoYBuscar("AB-1")
        // Runs the work queued on the main looper, both reads included, before the assertion.
        ShadowLooper.idleMainLooper()
        // Any AB-1 title here would mean the earlier read overwrote the later one.
        assertEquals(listOf("QQ-7", listOf("Mapa del potrero"), true), listOf(vm.codigo.value, vm.entregas.value.map { it.titulo }, vm.yaBusco.value))
    }
}

/** EntregasEcoAndes: what a document must carry, its fallbacks, and the farm filter over pages. */
class ReglasEntregasTest {
    /**
     * The defaults are the accepted entity type, no action and a fallback time of 7, which becomes
     * creadoEnEpochMillis when the payload has no usable date.
     */
    private fun doc(payload: String?, entidad: String? = "ENTREGA_SUFINCA", accion: String? = null, respaldo: Long = 7L) =
        EntregasEcoAndes.desdeDocumento(entidad, payload, "id1", respaldo, accion)

    @Test
    fun rechazos() {
        val bueno = payload("AB-1", "MAPA", "Mapa")
        // Each of these is rejected: another entity, the BORRAR action, a null payload, broken
        // JSON, a JSON array, a blank farm code, a lowercase tipo, and a non-string resumen.
        listOf(
            doc(bueno, entidad = "OTRA"), doc(bueno, accion = "BORRAR"), doc(null), doc("{no json"), doc("[1]"),
            doc(payload(" ", "MAPA", "Mapa")), doc(payload("AB-1", "mapa", "Mapa")),
            doc("""{"fincaCodigo":"AB-1","tipo":"MAPA","titulo":"Mapa","resumen":3}"""),
        ).forEach { assertNull(it) }
        // The ENTREGAR action is accepted, and the document id becomes entregaId.
        assertEquals("id1", doc(bueno, accion = "ENTREGAR")!!.entregaId)
    }

    @Test
    fun fechasYDatos() {
        val fecha = { extra: String -> doc(payload("AB-1", "CONTEO", "C", extra))!!.creadoEnEpochMillis }
        // creadoEnEpochMillis wins when creadoEn is also present.
        assertEquals(5L, fecha(""","creadoEnEpochMillis":5,"creadoEn":"2026-07-01T10:00:00Z""""))
        assertEquals(1782900000000L, fecha(""","creadoEn":"2026-07-01T10:00:00Z""""))
        // creadoEn is read as an ISO instant with an optional fraction, so .250 adds 250 ms; the
        // unparsable ayer, or no date at all, falls back to 7.
        assertEquals(1782900000250L, fecha(""","creadoEn":"2026-07-01T10:00:00.250Z""""))
        assertEquals(7L, fecha(""","creadoEn":"ayer""""))
        assertEquals(7L, fecha(""))
        val datos = { d: String -> doc(payload("AB-1", "CONTEO", "C", ""","datos":$d"""))!! }
        // resesConfirmadas 12.7 becomes 12, so the fraction is dropped rather than rounded.
        assertEquals(listOf(12, "Alto", 4.5), datos("""{"resesConfirmadas":12.7,"lote":"Alto","centroLat":4.5}""").let { listOf(it.resesConfirmadas, it.lote, it.centroLat) })
        // A negative count, a blank lote and an empty model URL each become null.
        assertEquals(listOf(null, null, null), datos("""{"resesConfirmadas":-1,"lote":" ","modelo3dGlbUrl":""}""").let { listOf(it.resesConfirmadas, it.lote, it.modelo3dGlbUrl) })
    }

    @Test
    fun filtroYPaginas() {
        fun e(finca: String, fecha: Long) = doc(payload(finca, "MAPA", "M", ""","creadoEnEpochMillis":$fecha"""))!!
        val paginas = listOf(listOf(e("AB-1", 1), e("ZZ-9", 5)), listOf(e(" ab-1 ", 3)))
        // The search Ab-1 matches both AB-1 and " ab-1 " after trimming and ignoring case, ZZ-9 is
        // dropped, and the result comes newest first: 3, then 1.
        assertEquals(listOf(3L, 1L), EntregasEcoAndes.acumularYFiltrar(paginas, "Ab-1").map { it.creadoEnEpochMillis })
        // A blank code matches nothing.
        assertEquals(emptyList<EntregaEcoAndes>(), EntregasEcoAndes.filtrarParaFinca(paginas.flatten(), " "))
        // A page of 100 asks for another page, while 99 ends the paging.
        assertEquals(listOf(true, false), listOf(100, 99).map { EntregasEcoAndes.debeContinuarPaginacion(it) })
    }

    @Test
    fun causasDeFallo() {
        // UNAUTHENTICATED maps to SIN_PERMISO, DEADLINE_EXCEEDED to SERVICIO_NO_DISPONIBLE, and an
        // exception that is not from Firestore to OTRO.
        assertEquals(
            listOf(CausaFalloNube.SIN_PERMISO, CausaFalloNube.SERVICIO_NO_DISPONIBLE, CausaFalloNube.OTRO),
            listOf(FirebaseFirestoreException("x", Code.UNAUTHENTICATED), FirebaseFirestoreException("x", Code.DEADLINE_EXCEEDED),
                IllegalStateException()).map { clasificarFalloNube(it) })
    }
}
