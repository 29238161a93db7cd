/*
 * Checks that each of the three list suppliers, called as a function, returns a new empty list
 * every time, so an item added to one result never appears in the next.
 */
package app.torlevo

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ListSupplierTest {
    @Test
    fun eachCallGivesANewEmptyList() {
        for (supplier in listOf(ListSupplierOne, ListSupplierTwo, ListSupplierThree)) {
            val first = supplier()
            first.add("x")
            val second = supplier()
            assertTrue(second.isEmpty())
            assertNotSame(first, second)
        }
    }
}
