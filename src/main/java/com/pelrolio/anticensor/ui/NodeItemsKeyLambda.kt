/*
 * Adapts an (index, item) key function into a lambda that takes only the index.
 */
package com.pelrolio.anticensor.ui

class NodeItemsKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
