package com.lannedor.sufinca.calculadora.domain

import com.lannedor.sufinca.calculadora.model.Aeronave

/**
 * RecomendadorGota — MOTOR PURO (solo Kotlin). Sin Android.
 *
 * Datos de preparación de spray, NO cálculo de dosis.
 *
 * AVISO GENERAL: el tamaño de gota recomendado es un dato agronómico de REFERENCIA (ASABE),
 * no reemplaza la etiqueta del producto ni la asesoría de un ingeniero agrónomo.
 *
 * La compatibilidad de dron se compara contra [Aeronave.verificado]. Si la aeronave no está
 * verificada, el motor NO declara compatibilidad: devuelve advertencia explícita y alcanza=false.
 */
object RecomendadorGota {

    /**
     * Tipo de producto según su identificador en el catálogo; los identificadores no
     * conocidos se clasifican como OTRO.
     */
    fun tipoParaProducto(productoId: String): TipoProducto = when (productoId) {
        "amistar-top" -> TipoProducto.FUNGICIDA_SISTEMICO
        "amistar-50-wg" -> TipoProducto.FUNGICIDA_SISTEMICO
        "tilt-250-ec" -> TipoProducto.FUNGICIDA_SISTEMICO
        "ridomil-gold-mz-68-wp" -> TipoProducto.FUNGICIDA_SISTEMICO
        "engeo" -> TipoProducto.INSECTICIDA_SISTEMICO
        "facet-sc" -> TipoProducto.HERBICIDA
        "manzate-200-wg" -> TipoProducto.FUNGICIDA_CONTACTO
        "clincher-ec" -> TipoProducto.HERBICIDA
        "alto-100-sl" -> TipoProducto.FUNGICIDA_SISTEMICO
        "curzate-60" -> TipoProducto.FUNGICIDA_CONTACTO
        "dual-gold-960-ec" -> TipoProducto.HERBICIDA
        "daconil-720-sc" -> TipoProducto.FUNGICIDA_CONTACTO
        "cormoran-ec" -> TipoProducto.INSECTICIDA_SISTEMICO
        else -> TipoProducto.OTRO
    }

    /**
     * Recomendación: rango por tipo (ASABE S572.3), advertencia si no se confirma que la
     * aeronave alcanza, y nota de deriva según el viento (si el agricultor no midió, ADVIERTE
     * en vez de asumir 0).
     *
     * La advertencia embebe [Aeronave.nombre] (y sus micras cuando están verificadas).
     */
    fun recomendar(tipo: TipoProducto, aeronave: Aeronave, vientoKmh: Double? = null): RecomendacionGota {
        // This when covers every TipoProducto, so a new type will not compile until it gets a
        // range here and a message in textoSimple.
        val (minMicras, maxMicras) = when (tipo) {
            TipoProducto.INSECTICIDA_CONTACTO -> Pair(106, 340)
            TipoProducto.INSECTICIDA_SISTEMICO -> Pair(236, 340)
            TipoProducto.FUNGICIDA_SISTEMICO -> Pair(236, 340)
            TipoProducto.FUNGICIDA_CONTACTO -> Pair(106, 340)
            TipoProducto.HERBICIDA -> Pair(236, 403)
            TipoProducto.OTRO -> Pair(106, 403)
        }
        // The class comes from the integer midpoint. 236–340 gives 288 (MEDIA), 106–340 gives 223
        // (FINA), 236–403 gives 319 (MEDIA), and 106–403 gives 254 (MEDIA).
        val clase = ClaseAsabe.paraMicras((minMicras + maxMicras) / 2)

        // The verification check must stay first. It keeps alcanzaRango and the last message away
        // from null micras. An unverified aircraft is reported as not reaching the range even if
        // its stated micras would cover it.
        val (alcanza, advertencia) = when {
            // Aeronave NO verificada contra ficha oficial: no se declara compatible.
            !aeronave.verificado || aeronave.micrasMin == null || aeronave.micrasMax == null ->
                false to "Los datos de gota de ${aeronave.nombre} no están verificados con ficha oficial del fabricante. " +
                    "No se puede confirmar el ajuste: verifique el manual de su equipo o consulte un ingeniero agrónomo."
            aeronave.alcanzaRango(minMicras, maxMicras) -> true to null
            else -> false to "${aeronave.nombre} genera gotas de ${aeronave.micrasMin}–${aeronave.micrasMax} μm " +
                "y no alcanza el rango recomendado para este producto ($minMicras–$maxMicras μm). " +
                "Ajuste la configuración del equipo o consulte un ingeniero agrónomo antes de aplicar."
        }

        // notaGeneral keeps its default, so every recommendation carries the same general notice.
        return RecomendacionGota(
            micrasMin = minMicras,
            micrasMax = maxMicras,
            claseAsabe = clase,
            aeronaveAlcanza = alcanza,
            advertencia = advertencia,
            notaDeriva = notaDeriva(vientoKmh),
            textoSimple = textoSimple(tipo, aeronave, alcanza)
        )
    }

    /**
     * Mensaje sencillo para el agricultor: qué gota conviene según el tipo de producto, y si
     * su equipo la da. Si no se confirmó que el equipo alcanza, lo dice.
     */
    fun textoSimple(tipo: TipoProducto, aeronave: Aeronave, alcanza: Boolean): String {
        val gota = when (tipo) {
            TipoProducto.HERBICIDA ->
                "Use gota gruesa: cae rápido al suelo y el viento se la lleva menos."
            TipoProducto.INSECTICIDA_CONTACTO, TipoProducto.FUNGICIDA_CONTACTO ->
                "Use gota fina: cubre mejor la hoja por todos lados."
            TipoProducto.INSECTICIDA_SISTEMICO, TipoProducto.FUNGICIDA_SISTEMICO ->
                "Use gota media: buen equilibrio entre cubrir bien y que no se la lleve el viento."
            TipoProducto.OTRO ->
                "Use gota media y revise lo que dice la etiqueta del producto."
        }
        // alcanza is false both for unverified equipment and for equipment outside the range. This
        // text only says the fit could not be confirmed.
        val equipo = if (alcanza) {
            "Su ${aeronave.nombre} sí puede dar ese tamaño de gota."
        } else {
            "Revise su equipo: no se pudo confirmar que su ${aeronave.nombre} dé ese tamaño de gota."
        }
        return "$gota $equipo"
    }

    /**
     * Nota de deriva según viento en km/h. Si [vientoKmh] es null (el agricultor no midió), el
     * texto ADVIERTE — NUNCA asume 0 km/h. Base: <3 leve, 3–11 moderado, 11–15 alto riesgo,
     * >15 NO aplicar.
     */
    fun notaDeriva(vientoKmh: Double?): String = when {
        // Null is handled before any comparison. 3.0 and 11.0 count as moderate, 15.0 counts as
        // strong, and anything above 15 means do not apply. NaN fails every comparison and lands
        // in the do-not-apply branch.
        vientoKmh == null ->
            "Sin dato de viento: mida el viento a la altura del cultivo antes de aplicar. " +
                "Sobre ~15 km/h NO aplique."
        vientoKmh < 0 ->
            "Dato de viento inválido."
        vientoKmh < 3.0 ->
            "Viento leve (< 3 km/h): condiciones favorables. Ojo con inversión térmica al amanecer/atardecer."
        vientoKmh <= 11.0 ->
            "Viento moderado (3–11 km/h): rango de trabajo normal. Con gota fina, mantenga franjas de seguridad hacia cultivos vecinos."
        vientoKmh <= 15.0 ->
            "Viento fuerte (11–15 km/h): alto riesgo de deriva. Solo aplique con gota gruesa y bajo criterio técnico."
        else ->
            "NO APLIQUE: viento sobre 15 km/h. La deriva pone en riesgo cultivos vecinos, fuentes de agua y su salud."
    }
}
