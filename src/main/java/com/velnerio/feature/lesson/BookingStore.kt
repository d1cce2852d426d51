package com.velnerio.feature.lesson

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-local cache of bookings, keyed by id. Also records the ids of
 * bookings that were stored through the admin path.
 */
class BookingStore {
    private val items = ConcurrentHashMap<String, Booking>()
    private val adminViewed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun put(booking: Booking) {
        items[booking.id] = booking
    }

    /**
     * An id stays admin-viewed once marked. A later put, or putAll with admin false, for the same
     * id keeps the mark until clear().
     */
    fun putAll(bookings: Collection<Booking>, admin: Boolean = false) {
        bookings.forEach {
            put(it)
            if (admin) adminViewed += it.id
        }
    }

    fun get(id: String): Booking? = items[id]

    fun isAdminViewed(id: String): Boolean = id in adminViewed

    fun clear() {
        items.clear()
        adminViewed.clear()
    }
}
