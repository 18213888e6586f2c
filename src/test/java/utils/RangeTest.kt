/*
 * Tests a doubly linked list whose handle, Range, marks either a run of nodes or an empty gap
 * between two neighbours. Most tests build a list with the nodes helper and destructure it into
 * singleton ranges. They then make edits with append, insert, remove or deepCopy and check the
 * whole list by printing it through everything(). Empty ranges are compared by position: two gaps
 * between the same neighbours are equal, while gaps on different sides of a node or in different
 * lists are not.
 */
package utils

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RangeTest {
    /** Builds one list holding [values] and returns the singleton range of each node. */
    private fun nodes(vararg values: Char): List<Range<Char>> {
        val ranges = mutableListOf(Range.singleton(values.first()))
        // Each value goes after the previous node, so the ranges come back in list order. Calling
        // with no values throws NoSuchElementException from first().
        for (value in values.drop(1)) ranges += ranges.last().append(value)
        return ranges
    }

    @Test
    fun `empty and singleton start a list`() {
        val empty = Range.empty<Char>()
        assertTrue(empty.isEmpty)
        assertEquals("", empty.everything().toString())
        val single = Range.singleton('a')
        assertEquals("a", single.toString())
        assertEquals("a", single.everything().toString())
    }

    @Test
    fun `append adds a node right after the range`() {
        val a = Range.singleton('a')
        // append places the new node directly after the range it is called on. So 'b', appended
        // after 'c' was added, lands between a and c and gives "abc".
        a.append('c')
        val b = a.append('b')
        assertEquals("b", b.toString())
        assertEquals("abc", a.everything().toString())
    }

    @Test
    fun `insert types values in before the range`() {
        val cursor = Range.empty<Char>()
        // The empty cursor stays after each inserted value, so successive inserts type "ab" in
        // order and prev() is the last value typed.
        cursor.insert('a')
        cursor.insert('b')
        assertEquals("ab", cursor.everything().toString())
        assertEquals("b", cursor.prev().toString())
        assertTrue(cursor.next().isEmpty)

        val (_, b) = nodes('a', 'b')
        // Inserting before b returns the new node, and b keeps its place after it.
        assertEquals("x", b.insert('x').toString())
        assertEquals("axb", b.everything().toString())
        assertEquals("x", b.prev().toString())
    }

    @Test
    fun `remove moves the range into a list of its own`() {
        val (a, b, c, d) = nodes('a', 'b', 'c', 'd')
        val middle = b through c
        // The returned gap is where the nodes used to be, which is both just after a and just
        // before d.
        val gap = middle.remove()
        assertEquals("bc", middle.everything().toString())
        assertEquals("ad", d.everything().toString())
        assertEquals(a.justAfter(), gap)
        assertEquals(d.justBefore(), gap)
    }

    @Test
    fun `through spans both ends`() {
        val (a, b, c) = nodes('a', 'b', 'c')
        assertEquals("abc", (a through c).toString())
        // Spanning two gap ends with nothing between them gives the empty range equal to that gap.
        val gap = (a.justAfter() through b.justBefore())
        assertTrue(gap.isEmpty)
        assertEquals(a.justAfter(), gap)
    }

    @Test
    fun `walking moves between neighbours and stops at the ends`() {
        val (a, b, c) = nodes('a', 'b', 'c')
        assertEquals(c, b.next())
        assertEquals(a, b.prev())
        assertEquals(a.justAfter(), b.justBefore())
        assertEquals("abc", b.everything().toString())
        // At either end, walking returns the empty gap beyond the end node rather than failing.
        assertTrue(a.prev().isEmpty)
        assertEquals(a.justBefore(), a.prev())
        assertTrue(c.next().isEmpty)
        assertEquals(c.justAfter(), c.next())
    }

    @Test
    fun `reading gives values and strings`() {
        val (a, _, c) = nodes('a', 'b', 'c')
        val range = a through c
        assertFalse(range.isEmpty)
        assertEquals('a', range.firstOrNull())
        assertEquals('c', range.lastOrNull())
        assertNull(a.justAfter().firstOrNull())
        assertNull(a.justAfter().lastOrNull())
        assertEquals(listOf('a', 'b', 'c'), range.toList())
        assertEquals("abc", range.toString())
        assertEquals("a, b, c", range.toString(", "))
    }

    @Test
    fun `copy equals its range and empty ranges are equal only in one gap`() {
        val (a, b) = nodes('a', 'b')
        assertEquals(a, a.copy())
        assertEquals(a.justAfter(), a.justAfter().copy())
        assertNotEquals(a.justBefore(), a.justAfter())
        assertNotEquals(Range.empty<Char>(), Range.empty<Char>())
        assertNotEquals(a, b)
    }

    @Test
    fun `deepCopy makes a new list and moves subranges into it`() {
        val (a, b, c, _) = nodes('a', 'b', 'c', 'd')
        val range = b through c
        // The listed ranges are mapped into the copy. a lies outside the copied range and comes
        // back as itself. Edits to the original afterwards leave the copy as "bc".
        val (copy, subranges) = range.deepCopy(range.justBefore(), b.justAfter(), c, a)
        range.append('x')
        b.remove()
        assertEquals("bc", copy.everything().toString())
        assertEquals(copy.justBefore(), subranges[0])
        assertEquals(copy.justBefore().next().justAfter(), subranges[1])
        assertEquals(copy.justAfter().prev(), subranges[2])
        assertEquals(a, subranges[3])
    }

    @Test
    fun `checkInvariant passes on built lists and fails across two lists`() {
        val (a, b, c) = nodes('a', 'b', 'c')
        b.insert('x')
        a.everything().checkInvariant()
        (b through c).checkInvariant()
        a.justAfter().checkInvariant()
        val other = Range.singleton('z')
        // Spanning from a node in one list to a node in another breaks the invariant and raises
        // AssertionError.
        assertFailsWith<AssertionError> { (a through other).checkInvariant() }
    }

    @Test
    fun `error paths`() {
        val (_, last) = nodes('a', 'b')
        // Ends given in reverse order, the gap after b before the gap before b, are rejected.
        assertFailsWith<IllegalArgumentException> { last.justAfter() through last.justBefore() }
        val values = last.iterator()
        values.next()
        // The iterator over the single node b holds one value, so a second next() throws.
        assertFailsWith<NoSuchElementException> { values.next() }
    }
}
