package com.lannedor.sufinca.doctor.domain

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter

/**
 * Doctor V2: clasificador en cascada.
 *
 *   Etapa 1 — "compuerta" binaria: ¿es una planta? Si la probabilidad de ser
 *             planta es < 0.7, el análisis SE DETIENE.
 *   Etapa 2 — predice entre las clases de labels.txt (cultivo + estado sano/enfermedad).
 *   La confianza se lee de la SALIDA de la red.
 *
 * Zona gris: confianza < 0.8 O margen sobre la segunda clase < 0.15
 *   → "No se pudo identificar", con guía para tomar una mejor foto.
 */
class ClasificadorDoctorV2(appContext: Context) : ClasificadorCultivo {

    /**
     * Application context, so the classifier does not keep an Activity alive through its fields.
     */
    private val contexto = appContext.applicationContext
    /**
     * Read eagerly, so a missing labels.txt throws here in the constructor. Line order must match
     * stage-2 output indices, and the line count sizes the output buffer.
     */
    private val etiquetas2 = contexto.assets.open(LABELS_ETAPA2)
        .bufferedReader().readLines()

    // Lazy: si un asset no existe, el fallo ocurre al diagnosticar (atrapable),
    // no al instanciar el clasificador.
    private val interpreteEtapa1 by lazy { crearInterprete(MODELO_ETAPA1) }
    private val interpreteEtapa2 by lazy { crearInterprete(MODELO_ETAPA2) }
    // Los intérpretes ya creados, para liberar su memoria nativa en [cerrar].
    private val abiertos = mutableListOf<Interpreter>()

    private fun crearInterprete(asset: String): Interpreter {
        // Thread count capped at 4, even on devices with more cores.
        val opciones = Interpreter.Options().setNumThreads(
            Runtime.getRuntime().availableProcessors().coerceAtMost(4)
        )
        // openFd only works on assets stored uncompressed; offset and declared length select the
        // model bytes inside the package file.
        // The mapping stays valid once the stream and the descriptor are closed.
        val buffer = contexto.assets.openFd(asset).use { fd ->
            FileInputStream(fd.fileDescriptor).use { flujo ->
                flujo.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            }
        }
        return Interpreter(buffer, opciones).also { synchronized(this) { abiertos += it } }
    }

    /**
     * One unsigned byte per RGB channel: 224 × 224 × 3 = 150,528 bytes, matching a UINT8 model
     * input.
     */
    private fun bitmapAEntrada(imagen: Bitmap): ByteBuffer {
        // UINT8 directo: input = píxeles 0..255 tal cual, sin normalizar.
        val buffer = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3)
            .order(ByteOrder.nativeOrder())
        // Stretched to a square with bilinear filtering; aspect ratio is not preserved.
        val escalada = Bitmap.createScaledBitmap(imagen, INPUT_SIZE, INPUT_SIZE, true)
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        escalada.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        for (p in pixels) {
            // Pixels are packed ARGB ints; alpha (bits 24–31) is dropped.
            buffer.put(((p shr 16) and 0xFF).toByte()) // R
            buffer.put(((p shr 8) and 0xFF).toByte())  // G
            buffer.put((p and 0xFF).toByte())          // B
        }
        // Position back to 0 so the interpreter reads from the first byte.
        buffer.rewind()
        return buffer
    }

    /** Ejecuta el modelo (UINT8) y devuelve probabilidades float desdecuantizadas. */
    private fun inferir(interprete: Interpreter, entrada: ByteBuffer, nSalidas: Int): FloatArray {
        // One byte per class: assumes a UINT8 output tensor with nSalidas elements.
        val buffer = ByteBuffer.allocateDirect(nSalidas).order(ByteOrder.nativeOrder())
        // Under the same lock as [cerrar], so a model is never freed while it runs.
        synchronized(this) { interprete.run(entrada, buffer) }
        buffer.rewind()
        // Dequantize with the tensor's own parameters: value = (unsigned byte − zeroPoint) ×
        // scale. E.g. byte 0xCC reads as −52 signed; "and 0xFF" gives 204, and with scale 1/256
        // and zeroPoint 0 that is ≈ 0.797.
        val qp = interprete.getOutputTensor(0).quantizationParams()
        return FloatArray(nSalidas) { i ->
            ((buffer.get(i).toInt() and 0xFF) - qp.zeroPoint) * qp.scale
        }
    }

    /**
     * Inference is CPU-bound, so it runs on Dispatchers.Default rather than the caller's thread.
     */
    override suspend fun clasificar(imagen: Bitmap): ResultadoDiagnostico =
        withContext(Dispatchers.Default) {
            val entrada = bitmapAEntrada(imagen)

            // Only stage-1 failures, including lazy model loading, become an error result; stage-2
            // exceptions propagate to the caller.
            val esPlanta = try {
                // Clamped because dequantized values can fall slightly outside 0..1.
                inferir(interpreteEtapa1, entrada, 1)[0].coerceIn(0f, 1f)
            } catch (e: Exception) {
                Log.e("DoctorV2", "Etapa 1 no disponible", e)
                // return@withContext exits the whole withContext block, so this becomes the
                // function's result.
                return@withContext ResultadoDiagnostico(
                    cultivo = "",
                    diagnostico = "No se pudo analizar",
                    confianza = 0f,
                    sana = false,
                    productoSugeridoId = null,
                    recomendacion = "Error interno del analizador. Reinstale la app.",
                    concluyente = false,
                )
            }
            // Si la probabilidad de ser planta no alcanza el umbral, se detiene
            // y la confianza informada es la de no ser planta.
            val pNoPlanta = 1f - esPlanta
            // E.g. esPlanta 0.65 stops here with confianza 0.35, and the message shows 65%.
            // Exactly 0.7 continues.
            if (esPlanta < UMBRAL_ES_PLANTA) {
                return@withContext ResultadoDiagnostico(
                    cultivo = "",
                    diagnostico = "No se pudo identificar",
                    confianza = pNoPlanta,
                    sana = false,
                    productoSugeridoId = null,
                    recomendacion = "Esto no parece ser una hoja de planta " +
                        "(${(esPlanta * 100).toInt()}% de probabilidad de ser planta). " +
                        "El Doctor solo diagnostica hojas de café, maíz, papa y tomate. " +
                        "Tome una foto de cerca, solo de la hoja afectada, con buena luz.",
                    concluyente = false,
                )
            }

            // La etapa 2 reutiliza la misma entrada.
            entrada.rewind()
            // Output size comes from the label count, so labels.txt and the model must have the
            // same number of classes.
            val probs2 = inferir(interpreteEtapa2, entrada, etiquetas2.size)
            val idx = probs2.indices.maxByOrNull { probs2[it] } ?: 0
            val topProb = probs2[idx].coerceIn(0f, 1f)
            // Runner-up over all other indices; with a single label it is 0, so the margin equals
            // topProb.
            val segundo = probs2.indices.filter { it != idx }.maxOfOrNull { probs2[it] } ?: 0f
            val margen = topProb - segundo

            val etiqueta = etiquetas2[idx]
            val info = infoPara(etiqueta)

            // E.g. top 0.85 and runner-up 0.75 give margin 0.10, so it is rejected despite high
            // confidence. Top 0.90 with 0.05 passes.
            val enZonaGris = topProb < UMBRAL_CONFIANZA || margen < MARGEN_MINIMO
            if (enZonaGris) {
                ResultadoDiagnostico(
                    cultivo = "",
                    diagnostico = "No se pudo identificar",
                    confianza = topProb,
                    sana = false,
                    productoSugeridoId = null,
                    recomendacion =
                        "La foto no fue clara o no parece ser de una hoja de " +
                            "café, maíz, papa o tomate, que son los cultivos que " +
                            "el Doctor reconoce. Tome una foto de cerca, solo de " +
                            "la hoja afectada, con buena luz y sin sombras.",
                    concluyente = false,
                )
            } else {
                // The raw label is shown as diagnostico, including for healthy classes such as
                // "Café sano".
                ResultadoDiagnostico(
                    cultivo = info.cultivo,
                    diagnostico = etiqueta,
                    confianza = topProb,
                    sana = info.sana,
                    productoSugeridoId = info.productoId,
                    recomendacion = "${info.recomendacion} " +
                        "Diagnóstico preliminar: confirme siempre con un ingeniero agrónomo.",
                )
            }
        }

    /** Libera los modelos cargados; después el clasificador ya no diagnostica. */
    fun cerrar() = synchronized(this) { abiertos.forEach { it.close() }; abiertos.clear() }

    private data class InfoClase(
        val cultivo: String,
        val sana: Boolean,
        val productoId: String?,
        val recomendacion: String,
    )

    /**
     * Keys must match labels.txt lines exactly; any mismatch, even in whitespace, falls to else
     * with no product.
     */
    private fun infoPara(etiqueta: String): InfoClase = when (etiqueta) {
        // --- Clases con producto registrado en el catálogo ICA.
        "Roya del café (Hemileia vastatrix)" -> InfoClase(
            "Café (Coffea arabica)", false, "alto-100-sl",
            "Pústulas anaranjadas típicas de roya en el envés. Revise las hojas " +
                "bajeras donde inicia el ataque, monitoree cada 8 días y retire " +
                "hojas muy afectadas. ALTO 100 SL (ICA 1877) está registrado para " +
                "roya del café: la etiqueta física manda.",
        )
        "Gota de la papa (Phytophthora infestans)" -> InfoClase(
            "Papa (Solanum tuberosum)", false, "ridomil-gold-mz-68-wp",
            "Manchas húmedas con vellosidad en el envés: gota. Actúe rápido en " +
                "clima húmedo. RIDOMIL GOLD MZ 68 WP (ICA 1792) está registrado " +
                "para gota de la papa: la etiqueta física manda.",
        )
        "Gota del tomate (Phytophthora infestans)" -> InfoClase(
            "Tomate (Solanum lycopersicum)", false, "ridomil-gold-mz-68-wp",
            "Manchas húmedas en hojas y frutos: gota. RIDOMIL GOLD MZ 68 WP " +
                "(ICA 1792) está registrado para gota del tomate: la etiqueta " +
                "física manda.",
        )
        "Tizón temprano del tomate (Alternaria solani)" -> InfoClase(
            "Tomate (Solanum lycopersicum)", false, "amistar-50-wg",
            "Manchas concéntricas (amarillera). AMISTAR 50 WG (ICA 4376) está " +
                "registrado para amarillera (Alternaria solani) del tomate: la " +
                "etiqueta física manda.",
        )
        "Tizón del maíz (Exserohilum turcicum)" -> InfoClase(
            "Maíz (Zea mays)", false, "amistar-50-wg",
            "Lesiones alargadas color pardo (tizón foliar). AMISTAR 50 WG " +
                "(ICA 4376) está registrado para tizón foliar del maíz: la " +
                "etiqueta física manda.",
        )
        // --- Sanas.
        "Papa sana" -> InfoClase(
            "Papa (Solanum tuberosum)", true, null,
            "Sin síntomas visibles. En época de lluvias vigile la gota cada 5-7 días.",
        )
        "Tomate sano" -> InfoClase(
            "Tomate (Solanum lycopersicum)", true, null,
            "Sin síntomas visibles. Mantenga ventilación y riego al pie de la planta.",
        )
        "Café sano" -> InfoClase(
            "Café (Coffea arabica)", true, null,
            "No se observan síntomas visibles. Mantenga el monitoreo cada 8-15 días, " +
                "especialmente en época de lluvias.",
        )
        "Maíz sano" -> InfoClase(
            "Maíz (Zea mays)", true, null,
            "Sin síntomas visibles. Continúe el monitoreo del cultivo.",
        )
        // --- Clases SIN producto en catálogo: no se recomienda químico.
        "Tizón temprano de la papa (Alternaria solani)" -> InfoClase(
            "Papa (Solanum tuberosum)", false, null,
            "Manchas concéntricas en hojas bajeras. El catálogo ICA de la app " +
                "aún no incluye un producto verificado para tizón temprano de la " +
                "papa: consulte un ingeniero agrónomo.",
        )
        "Mancha gris del maíz (Cercospora)" -> InfoClase(
            "Maíz (Zea mays)", false, null,
            "Lesiones grisáceas rectangulares entre nervaduras. Favorecida por alta " +
                "humedad; mejore la aireación y consulte un ingeniero agrónomo para el " +
                "manejo.",
        )
        "Mancha bacteriana del tomate" -> InfoClase(
            "Tomate (Solanum lycopersicum)", false, null,
            "Puntos oscuros con halo en hojas y frutos. Evite mojar el follaje al " +
                "regar y desinfecte herramientas; consulte un ingeniero agrónomo.",
        )
        "Roya común del maíz (Puccinia sorghi)" -> InfoClase(
            "Maíz (Zea mays)", false, null,
            "Pústulas color ladrillo en ambas caras de la hoja. Monitoree el " +
                "avance y consulte un ingeniero agrónomo: el catálogo ICA de la app " +
                "aún no incluye un producto verificado para esta enfermedad.",
        )
        // --- Etiqueta desconocida: guiar hacia una mejor foto.
        else -> InfoClase(
            "Cultivo", false, null,
            "Diagnóstico no concluyente. Tome una foto más nítida de la hoja " +
                "afectada con buena luz y consulte un ingeniero agrónomo.",
        )
    }

    companion object {
        private const val MODELO_ETAPA1 = "modelo_etapa1.tflite"
        private const val MODELO_ETAPA2 = "modelo_etapa2.tflite"
        private const val LABELS_ETAPA2 = "labels.txt"
        /**
         * Side length of the square input; must match both models' input shape.
         */
        private const val INPUT_SIZE = 224
        /**
         * Applied only to stage 2; stage 1 uses UMBRAL_ES_PLANTA.
         */
        private const val UMBRAL_CONFIANZA = 0.8f
        private const val UMBRAL_ES_PLANTA = 0.7f
        private const val MARGEN_MINIMO = 0.15f
    }
}
