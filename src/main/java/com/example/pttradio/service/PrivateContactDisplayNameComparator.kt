/*
 * Orders private contacts by display name in ascending order.
 */
package com.example.pttradio.service

import com.example.pttradio.data.PrivateContact

class PrivateContactDisplayNameComparator : Comparator<PrivateContact> {
    override fun compare(a: PrivateContact, b: PrivateContact): Int {
        return compareValues(a.displayName, b.displayName)
    }
}
