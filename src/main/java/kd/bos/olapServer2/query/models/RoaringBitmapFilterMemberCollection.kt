/*
 * Holds a set of members as a RoaringBitmap of their position values and exposes it as a mutable
 * collection, mapping each set bit back to a Member through the MemberCollection when iterated.
 * Every mutator calls checkIsFrozen first, so after freeze() the set can only be read or copied.
 * cloneWithoutFrozen gives an independent mutable copy, while clone on a frozen set hands back the
 * same instance. Bulk operations work bitmap-to-bitmap when the argument is another instance of
 * this class, and otherwise fall back to one index lookup per member.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import org.roaringbitmap.PeekableIntIterator
import org.roaringbitmap.RoaringBitmap

/**
 * _isFrozen only moves from false to true here; getting a writable set again means taking
 * cloneWithoutFrozen.
 */
class RoaringBitmapFilterMemberCollection private constructor(
        private val _bitSet: RoaringBitmap,
        private val members: MemberCollection,
        private var _isFrozen: Boolean) : MutableCollection<Member> {

    constructor(members: MemberCollection) : this(RoaringBitmap(), members, false)

    override val size: Int
        get() = _bitSet.cardinality

    /**
     * Bits are member positions, so iteration follows ascending position: members added with
     * positions 5 then 2 come back as 2 then 5.
     */
    private fun memberToIndex(element: Member): Int {
        return element.position
    }


    override fun contains(element: Member): Boolean {
        val index = memberToIndex(element)
        return _bitSet.contains(index)
    }

    /**
     * Fast path asks the bitmap whether it contains every bit of the other; an empty argument
     * yields true on either path.
     */
    override fun containsAll(elements: Collection<Member>): Boolean {
        if( elements is RoaringBitmapFilterMemberCollection)
        {
            return _bitSet.contains(elements._bitSet)
        }
        else
        {
            for (member in elements)
            {
                if( !_bitSet.contains(memberToIndex(member)))
                    return false
            }
        }
        return true
    }

    override fun isEmpty(): Boolean {
        return _bitSet.isEmpty
    }

    /**
     * Returns true even when the position was already set.
     */
    override fun add(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.add(memberToIndex(element))
        return true
    }

    /**
     * Unlike the bitmap path, the per-member path returns true even for an empty argument.
     */
    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if( elements is RoaringBitmapFilterMemberCollection)
        {
            // first() and last() throw on an empty RoaringBitmap, so emptiness is checked before
            // reading them; an empty argument returns false and changes nothing.
            if( !elements.isEmpty())
            {
                val first = elements._bitSet.first()
                val last = elements._bitSet.last()
                // Equal first and last means exactly one bit, so a single add replaces the full
                // OR.
                if( first == last)
                {
                    _bitSet.add(first)
                }
                else {
                    _bitSet.or(elements._bitSet)
                }
                return true
            }
            return false
        }
        else {
            for (member in elements) {
                _bitSet.add(memberToIndex(member))
            }
            return true
        }
    }

    override fun clear() {
        checkIsFrozen()
        _bitSet.clear()
    }

    fun freeze() {
        if( !_isFrozen) {
            _isFrozen = true
        }
    }
    fun isFrozen(): Boolean { return _isFrozen }

    private fun checkIsFrozen() {
        if(isFrozen())
            // The message embeds toString, which lists every member name, so it grows with the
            // set.
            throw IllegalArgumentException("$this is isFrozen.")
    }

    fun clone(): RoaringBitmapFilterMemberCollection
    {
        return clone(isFrozen())
    }
    fun cloneWithoutFrozen(): RoaringBitmapFilterMemberCollection
    {
        return clone(false)
    }
    /**
     * A frozen copy would be unchangeable anyway, so the instance itself is shared; require never
     * fails from the public callers, since clone passes isFrozen() and cloneWithoutFrozen passes
     * false.
     */
    private fun clone(newFilterIsFrozen:Boolean): RoaringBitmapFilterMemberCollection
    {
        return if( newFilterIsFrozen)
        {
            require(isFrozen())
            this
        }
        else
        {
            // Only the bitmap is copied; the MemberCollection used to resolve positions is shared
            // with the source.
            val bitmap = _bitSet.clone()
            RoaringBitmapFilterMemberCollection(bitmap,members,false)
        }
    }

    override fun iterator(): MutableIterator<Member> {
        return Itr(_bitSet, members)
    }

    /**
     * Returns true whether or not the position was present.
     */
    override fun remove(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.remove(memberToIndex(element))
        return true
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if( elements is RoaringBitmapFilterMemberCollection)
        {
            // andNot clears every bit that is set in the argument; the result is true even when
            // nothing was cleared.
            _bitSet.andNot(elements._bitSet)
        }
        else {
            for (member in elements) {
                _bitSet.remove(memberToIndex(member))
            }
        }
        return true
    }

    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()

        if( elements is RoaringBitmapFilterMemberCollection) {
            _bitSet.and(elements._bitSet)
        }
        else{
            // A temporary bitmap built from the argument lets a single intersection drop every
            // position the argument lacks.
            val other = RoaringBitmap()
            for (member in elements) {
                other.add(memberToIndex(member))
            }
            _bitSet.and(other)
        }
        return true
    }

    override fun toString(): String {
        // Cardinality plus two is only a starting capacity; the builder grows as names are
        // appended.
        val b = StringBuilder(_bitSet.cardinality + 2)
        b.append('{')
        for(item in this)
        {
            // Length above one means a name already follows the opening brace, so commas go before
            // every name but the first.
            if( b.length > 1)
            {
                b.append(",")
            }
            b.append(item.name)
        }
        b.append('}')
        return b.toString()
    }

    /**
     * Turns each bit from the bitmap's int iterator into a Member via members.get(position);
     * removal through the iterator throws NotSupportedException.
     */
    private class Itr(bitSet: RoaringBitmap, private val members:MemberCollection) : MutableIterator<Member> {
        private val proxy : PeekableIntIterator = bitSet.intIterator

        override fun hasNext(): Boolean {
            return proxy.hasNext()
        }

        override fun next(): Member {
            val i = proxy.next()
            val member = members.get(i)
            return member
        }

        override fun remove(){
            throw NotSupportedException()
        }
    }
}
