package com.lannedor.sufinca.sensores

// Resolves the key of the reading at the given index.
class LecturaItemKeyLookup(
    private val key: (LecturaSensor) -> Any?,
    private val items: List<LecturaSensor>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
