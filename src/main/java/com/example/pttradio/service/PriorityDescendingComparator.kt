/*
 * Orders groups from highest to lowest priority by swapping the arguments to compareValues.
 */
package com.example.pttradio.service

import com.example.pttradio.data.GroupEntity

class PriorityDescendingComparator : Comparator<GroupEntity> {
    override fun compare(a: GroupEntity, b: GroupEntity): Int {
        return compareValues(b.priority, a.priority)
    }
}
