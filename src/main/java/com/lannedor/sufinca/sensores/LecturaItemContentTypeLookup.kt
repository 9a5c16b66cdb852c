package com.lannedor.sufinca.sensores

// Resolves the content type of the reading at the given index.
class LecturaItemContentTypeLookup(
    private val contentType: (LecturaSensor) -> Any?,
    private val items: List<LecturaSensor>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
