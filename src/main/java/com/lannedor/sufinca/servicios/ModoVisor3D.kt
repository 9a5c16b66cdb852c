package com.lannedor.sufinca.servicios

/** Modo del visor 3D. */
enum class ModoVisor3D {
    /**
     * Declaration order fixes ordinal values; reordering changes ordinal and compareTo.
     */
    MAPA_NATIVO,

    RELIEVE_WEB,

    MAQUETA_GLB
}
