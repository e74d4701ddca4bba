/*
 * Stores the per-offer cartoon records and a queue of pending events as two JSON list strings in
 * one private SharedPreferences file. Moshi list adapters from Api.moshi convert the lists to and
 * from JSON. Each write reads the whole list, rebuilds it and saves it with a blocking commit().
 * Methods are synchronized on the object, so one read-modify-write in this process cannot
 * interleave with another. update holds the same lock while it calls get and put, which is allowed
 * because the lock is reentrant.
 */
package zw.co.localhost.tuckmein.cartoon

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import zw.co.localhost.tuckmein.net.Api

/**
 * Per-offer persisted cartoon state (moshi over SharedPreferences, commit()
 * writes) plus the pending event queue. Keyed by offer id.
 */
object CartoonStore {
    private const val PREFS = "tuckmein_cartoons"
    private const val KEY_OFFERS = "offers"
    private const val KEY_EVENTS = "events"

    @Synchronized
    fun all(context: Context): List<CartoonLocal> {
        // A missing key gives an empty list, and so does JSON that fails to parse, so the next put
        // or remove replaces unreadable data.
        val raw = prefs(context).getString(KEY_OFFERS, null) ?: return emptyList()
        return runCatching { offersAdapter.fromJson(raw) }.getOrNull() ?: emptyList()
    }

    fun get(context: Context, id: Long): CartoonLocal? = all(context).firstOrNull { it.id == id }

    @Synchronized
    fun put(context: Context, offer: CartoonLocal) {
        // Any record with the same id is removed and the new one is appended, so an updated offer
        // moves to the end of the list.
        val next = all(context).filterNot { it.id == offer.id } + offer
        prefs(context).edit().putString(KEY_OFFERS, offersAdapter.toJson(next)).commit()
    }

    @Synchronized
    fun update(context: Context, id: Long, f: (CartoonLocal) -> CartoonLocal): CartoonLocal? {
        // When no offer has this id, f is never called, nothing is written and the result is null.
        val cur = get(context, id) ?: return null
        val next = f(cur)
        put(context, next)
        return next
    }

    @Synchronized
    fun remove(context: Context, id: Long) {
        val next = all(context).filterNot { it.id == id }
        prefs(context).edit().putString(KEY_OFFERS, offersAdapter.toJson(next)).commit()
    }

    @Synchronized
    fun pendingEvents(context: Context): List<PendingCartoonEvent> {
        val raw = prefs(context).getString(KEY_EVENTS, null) ?: return emptyList()
        return runCatching { eventsAdapter.fromJson(raw) }.getOrNull() ?: emptyList()
    }

    @Synchronized
    fun addEvent(context: Context, e: PendingCartoonEvent) {
        val next = pendingEvents(context) + e
        prefs(context).edit().putString(KEY_EVENTS, eventsAdapter.toJson(next)).commit()
    }

    /** Drop the first n events, FIFO. */
    @Synchronized
    fun dropEvents(context: Context, n: Int) {
        // drop returns an empty list when n is at least the queue length, and throws
        // IllegalArgumentException when n is negative.
        val next = pendingEvents(context).drop(n)
        prefs(context).edit().putString(KEY_EVENTS, eventsAdapter.toJson(next)).commit()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Built lazily, so the Moshi adapter is created on first use rather than when the object
     * loads.
     */
    private val offersAdapter: JsonAdapter<List<CartoonLocal>> by lazy {
        Api.moshi.adapter<List<CartoonLocal>>(
            Types.newParameterizedType(List::class.java, CartoonLocal::class.java),
        )
    }
    private val eventsAdapter: JsonAdapter<List<PendingCartoonEvent>> by lazy {
        Api.moshi.adapter<List<PendingCartoonEvent>>(
            Types.newParameterizedType(List::class.java, PendingCartoonEvent::class.java),
        )
    }
}
