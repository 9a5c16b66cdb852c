package com.lannedor.sufinca.sensores

// Default item content type: none.
object ItemContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Any input yields null, so no item declares a content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
