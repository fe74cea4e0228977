/*
 * Wraps a group comparator and breaks its ties by name. For example, two groups with equal
 * priority under PriorityDescendingComparator fall back to name order.
 */
package com.example.pttradio.service

import com.example.pttradio.data.GroupEntity

class ThenByNameComparator(
    private val comparator: Comparator<GroupEntity>,
) : Comparator<GroupEntity> {
    override fun compare(a: GroupEntity, b: GroupEntity): Int {
        return comparator.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.name, b.name)
    }
}
