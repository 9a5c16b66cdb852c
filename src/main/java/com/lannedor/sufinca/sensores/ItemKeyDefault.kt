package com.lannedor.sufinca.sensores

// Default item key: no explicit key.
object ItemKeyDefault : (Any?) -> Nothing? {
    /**
     * Any input yields null, so no item is given an explicit key.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
