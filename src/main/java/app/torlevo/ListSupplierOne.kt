/*
 * Returns a new, empty ArrayList each time it is invoked.
 */
package app.torlevo

internal object ListSupplierOne : () -> MutableList<Any> {
    override fun invoke(): MutableList<Any> {
        return ArrayList()
    }
}
