package utils

/**
 * A movable range in a doubly linked list.
 *
 * The range lies between the delimiting nodes [pred] and [succ] of the underlying list, which begins with a
 * [StartNode] and ends with an [EndNode].
 *
 * The range can be moved around using [move], and new values can be added next to it using [append] and [insert].
 *
 * When nodes are replaced using [change], a range referring to them returns a range with the new delimiting nodes.
 */
abstract class Range<V> private constructor() : Iterable<V>, HasInvariant {
    companion object {
        fun <V> empty(): Range<V> = Empty()
        /**
         * insert moves the empty range behind the new node, and the node's singleton range is
         * returned.
         */
        fun <V> singleton(value: V): Range<V> = Empty<V>().insert(value)
    }

    /**
     * Returns the empty range delimited by this range's [pred]
     */
    fun justBefore(): Range<V> = Empty(pred)

    /**
     * Returns the empty range right before this range's [succ]
     */
    fun justAfter(): Range<V> = Empty(succ.prev)

    /**
     * Returns the range spanning from this range to [end], inclusive of both ends.
     */
    open infix fun through(end: Range<V>): Range<V> = helpers.between(pred, end.succ)

    /**
     * Returns whether this range is empty.
     */
    val isEmpty get() = this !is Nonempty<V>

    /**
     * Returns the range's first value, or `null` if the range is empty.
     */
    fun firstOrNull() = (this as? Nonempty<V>)?.first

    /**
     * Returns the range's last value, or `null` if the range is empty.
     */
    fun lastOrNull() = (this as? Nonempty<V>)?.last

    /**
     * Adds a new node holding [value] right after this range and returns the singleton range of that node.
     */
    fun append(value: V): Range<V> = Nonempty(succ.prev, value)


    /**
     * Adds a new node holding [value] right after this range, then moves this range behind the new node.
     * Returns the singleton range of the new node.
     */
    fun insert(value: V): Range<V> {
        val range = append(value)
        // The new node is the appended singleton's last node, so passing it to move makes it this
        // range's predecessor and leaves this range right after it.
        move(range.succ.prev)
        return range
    }

    /**
     * Moves this range out of its list into a new, separate list.
     * Returns the empty range left at the range's former place.
     */
    fun remove(): Range<V> {
        // Captured before the move, because for a nonempty range pred is derived from begin and
        // changes once the nodes are moved.
        val range = Empty(pred)
        // A fresh empty list whose start node is linked only to its end node, so the moved nodes
        // end up alone in a new list.
        move(empty<V>().pred)
        return range
    }

    /**
     * Returns the range spanning the whole underlying list.
     */
    fun everything(): Range<V> {
        // Walks back to the start node and forward to the end node, taking time linear in the list
        // length.
        var begin: HasNext<V> = pred
        while (begin is Node) begin = begin.prev
        var end: HasPrev<V> = succ
        while (end is Node) end = end.next
        return helpers.between(begin, end)
    }

    /**
     * Moves this range such that its predecessor is the indicated [pred].
     */
    protected abstract fun move(pred: HasNext<V>)

    /**
     * The node right after this range.
     */
    protected abstract val succ: HasPrev<V>

    /**
     * Returns the singleton range of the node after this range, or an empty range if there is none.
     */
    fun next(): Range<V> = succ.let { succ -> if (succ is Node) Nonempty(succ) else Empty(succ.prev) }

    /**
     * Returns the singleton range of the node before this range, or an empty range if there is none.
     */
    fun prev(): Range<V> = pred.let { pred -> if (pred is Node) Nonempty(pred) else Empty(pred) }

    /**
     * The node right before this range.
     */
    protected abstract val pred: HasNext<V>

    /**
     * Returns this range adjusted for the [from] node being replaced by the [to] node, if applicable.
     */
    protected abstract fun change(from: HasNext<V>, to: HasNext<V>): Range<V>

    /**
     * Returns this range adjusted for the [from] node being replaced by the [to] node, if applicable.
     */
    protected abstract fun change(from: Node<V>, to: Node<V>): Range<V>

    /**
     * Iterates over the range's nodes, from the one after [pred] to the one before [succ].
     */
    protected fun nodes(): Iterator<Node<V>> = object : Iterator<Node<V>> {
        var current: HasNext<V> = pred

        // Stops at succ; the cast yields null at an end node, so the walk never runs past the
        // list.
        fun nextOrNull(): Node<V>? = if (current.next == succ) null else current.next as? Node<V>

        override fun hasNext() = nextOrNull() != null

        // current advances only when a next node exists.
        override fun next(): Node<V> = nextOrNull()?.let { current = it; it } ?: throw NoSuchElementException()
    }

    /**
     * Returns an iterator over the range's values.
     */
    override fun iterator(): Iterator<V> = object : Iterator<V> {
        val nodes = this@Range.nodes()

        override fun hasNext() = nodes.hasNext()

        override fun next(): V = if (hasNext()) nodes.next().value else throw NoSuchElementException()
    }

    /**
     * Returns a range equal to this one.
     */
    abstract fun copy(): Range<V>

    /**
     * Copies the nodes of this range into a new list.
     *
     * Returns the range of the copied nodes, together with the [subranges] adjusted to refer to the copied nodes.
     */
    fun deepCopy(vararg subranges: Range<V>): Pair<Range<V>, List<Range<V>>> {
        val adjusted = mutableListOf(*subranges)
        val start = StartNode<V>()
        // Only empty subranges sitting at this range's predecessor are rebound here; nonempty ones
        // ignore this overload.
        adjusted.forEachIndexed { i, range -> adjusted[i] = range.change(pred, start) }
        var last: HasNext<V> = start
        for (node in nodes()) {
            val copy = Node(node.value)
            // A nonempty subrange may briefly mix copied and original nodes until its end node is
            // reached; nodes outside this range are never changed.
            adjusted.forEachIndexed { i, range -> adjusted[i] = range.change(node, copy) }
            helpers.juxtapose(last, copy)
            last = copy
        }
        val end = EndNode<V>()
        helpers.juxtapose(last, end)
        return helpers.between(start, end) to adjusted
    }

    /**
     * Values are joined with no separator.
     */
    override fun toString() = joinToString("")
    /**
     * Prints a string representation of the range, with the values separated using `sep`.
     */
    fun toString(sep: String) = joinToString(sep) { it.toString() }

    protected class Empty<V>(override var pred: HasNext<V>) : Range<V>() {
        /**
         * A new list holding only a start node and an end node.
         */
        constructor() : this(StartNode<V>()) { helpers.juxtapose(pred, EndNode<V>()) }

        override fun move(pred: HasNext<V>) { this.pred = pred }

        /**
         * Derived from pred, so a value inserted right after pred ends up after this empty range.
         */
        override val succ get() = pred.next

        override fun change(from: HasNext<V>, to: HasNext<V>): Range<V> =
            if (pred == from) Empty(to) else this

        override fun change(from: Node<V>, to: Node<V>): Range<V> =
            change(from as HasNext<V>, to as HasNext<V>)

        override fun copy(): Range<V> = Empty(pred)

        /**
         * Identity on pred: two empty ranges are equal only when they sit in the same gap of the
         * same list.
         */
        override fun equals(other: Any?) = other is Empty<*> && other.pred === pred

        override fun hashCode() = System.identityHashCode(pred)

        override fun checkInvariant() {
            // No checks
        }
    }

    protected class Nonempty<V> : Range<V> {
        protected val begin: Node<V>
        protected val end: Node<V>
        val first: V
        val last: V

        constructor(singleton: Node<V>) : this(singleton, singleton)
        constructor(begin: Node<V>, end: Node<V>) : super() {
            this.begin = begin
            this.end = end
            this.first = begin.value
            this.last = end.value
        }
        /**
         * Links end to the old pred.next before pred.next is overwritten on the next line.
         */
        constructor(pred: HasNext<V>, value: V) : this(Node(value)) {
            helpers.juxtapose(end, pred.next)
            helpers.juxtapose(pred, begin)
        }

        override fun move(pred: HasNext<V>) {
            // Closes the gap first so the old predecessor and successor link to each other, which
            // also makes moving to the current predecessor work.
            helpers.juxtapose(this.pred, succ)
            // Reads pred.next before the next line overwrites it; swapping these two lines would
            // link end to begin.
            helpers.juxtapose(end, pred.next)
            helpers.juxtapose(pred, begin)
        }

        override val succ get() = end.next

        override val pred: HasNext<V>
            get() = begin.prev

        override fun change(from: HasNext<V>, to: HasNext<V>): Range<V> = this

        override fun change(from: Node<V>, to: Node<V>): Range<V> =
            Nonempty(if (begin == from) to else begin, if (end == from) to else end)

        /**
         * All fields are vals, so the same object can be returned; an Empty range has a mutable
         * pred and needs a new object.
         */
        override fun copy(): Range<V> = this

        override fun equals(other: Any?) = other is Nonempty<*> && other.begin == begin && other.end == end

        override fun hashCode() = 31 * begin.hashCode() + end.hashCode()

        override fun checkInvariant() {
            var node = begin
            while (node != end) {
                assert(node.next is Node<V>) { "underlying list must not end before range's end" }
                // Detects only loops that come back to begin.
                assert(node.next != begin) { "underlying list must not be circular" }
                node.checkInvariant()
                node = node.next as Node<V>
            }
        }
    }

    /**
     * A list node holding a value, with both a predecessor and a successor.
     */
    protected class Node<V>(val value: V) : HasNext<V>, HasPrev<V> {
        /**
         * Stays a placeholder until juxtapose links the node; reading it before then throws.
         */
        override var prev: HasNext<V> = Placeholder()

        override var next: HasPrev<V> = Placeholder()

        override fun checkInvariant() {
            super<HasNext>.checkInvariant()
            super<HasPrev>.checkInvariant()
        }
    }

    /**
     * A start node marks the beginning of an underlying list.
     */
    protected class StartNode<V> : HasNext<V> {
        override var next: HasPrev<V> = Placeholder()
    }

    /**
     * An end node marks the end of an underlying list.
     */
    protected class EndNode<V> : HasPrev<V> {
        override var prev: HasNext<V> = Placeholder()
    }

    /**
     * Stands in for a link that has not been set yet.
     */
    protected class Placeholder<V> : HasNext<V>, HasPrev<V> {
        override var prev: HasNext<V>
            get() = throw NotImplementedError("Placeholders should never be accessed")
            set(_) {
                throw NotImplementedError("Placeholders should never be accessed")
            }
        override var next: HasPrev<V>
            get() = throw NotImplementedError("Placeholders should never be accessed")
            set(_) {
                throw NotImplementedError("Placeholders should never be accessed")
            }

        /**
         * Always fails, since no placeholder may remain in a linked list.
         */
        override fun checkInvariant() = assert(false) { "Placeholders must be immediately discarded" }
    }

    /**
     * A traversable node, which knows its successor.
     */
    protected interface HasNext<V> : HasInvariant {
        var next: HasPrev<V>

        override fun checkInvariant() = assert(next.prev == this) { "next node's previous must be this" }
    }

    /**
     * A traversable node, which knows its predecessor.
     */
    protected interface HasPrev<V> : HasInvariant {
        var prev: HasNext<V>

        override fun checkInvariant() = assert(prev.next == this) { "previous node's next must be this" }
    }

    protected object helpers {
        /**
         * Return the range between two nodes.
         */
        fun <V> between(before: HasNext<V>, after: HasPrev<V>): Range<V> =
            before.next.let { first ->
                after.prev.let { last ->
                    when {
                        // No node lies between before and after.
                        first == after ->
                            Empty(before)
                        else -> {
                            // Throws IllegalArgumentException when before and after are not
                            // ordered with nodes between them, e.g. when first is an end node.
                            require(first is Node)
                            require(last is Node)
                            Nonempty(first, last)
                        }
                    }
                }
            }

        /**
         * Links [prev] and [next] to each other.
         */
        fun <V> juxtapose(prev: HasNext<V>, next: HasPrev<V>) {
            prev.next = next
            next.prev = prev
        }
    }
}
