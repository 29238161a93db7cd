/*
 * Returns a new, empty mutable list each time it is invoked.
 */
package app.torlevo

internal object ListSupplierThree : () -> MutableList<Any> {
    override fun invoke(): MutableList<Any> {
        return mutableListOf()
    }
}
