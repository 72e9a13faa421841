package com.pelrolio.anticensor.ui

/**
 * Every index yields null, so no item gets a distinct content type.
 */
class NodeItemsTypeLambda<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up, but no content type is assigned.
        items[index]
        return null
    }
}
