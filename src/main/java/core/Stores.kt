/*
 * Blob turns a Serializable object into Base64 text and back, giving null for unreadable text.
 * StateStore and EventStore both write to the "state" preferences file, under different keys. They
 * use commit, so each save returns only after the write is done. StateStore keeps ClientState as a
 * positional list, so load and save must keep the same order.
 */
package core

import android.content.Context
import android.util.Base64
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.ShiftPeriod
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Java serialization to Base64 text for SharedPreferences; unreadable text gives null. */
internal object Blob {
    fun encode(o: Any): String {
        val b = ByteArrayOutputStream()
        ObjectOutputStream(b).use { it.writeObject(o) }
        // NO_WRAP keeps the text on one line; decode uses the same flag.
        return Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP)
    }

    fun decode(s: String?): Any? = s?.let {
        // A null input, bad Base64, or any stream or class error while reading all give null
        // instead of throwing.
        runCatching { ObjectInputStream(ByteArrayInputStream(Base64.decode(it, Base64.NO_WRAP))).use { i -> i.readObject() } }.getOrNull()
    }
}

/** Session.ClientState across restarts (SharedPreferences "state", key "client_state"). */
class StateStore(context: Context) {
    private val sp = context.getSharedPreferences("state", Context.MODE_PRIVATE)

    fun load(s: Session.ClientState) {
        // An absent or unreadable value leaves the state unchanged. Indexes 0 to 9 must match the
        // order of the list built in save; a list with other element types throws
        // ClassCastException in the casts below.
        val v = Blob.decode(sp.getString("client_state", null)) as? List<*> ?: return
        s.state = v[0] as Int
        s.statePhotoOsmotr = v[1] as Int
        s.subState = v[2] as Int
        s.message = v[3] as String
        s.isHasNotCompleteOrder = v[4] as Boolean
        s.dynKoef = v[5] as Double
        s.gradeDynKoef = v[6] as Int
        s.photoDelayNote = v[7] as String
        s.setOrderRecord(v[8] as OrderRecord)
        s.shiftPeriod = v[9] as ShiftPeriod?
    }

    fun save(s: Session.ClientState) {
        val v = arrayListOf(s.state, s.statePhotoOsmotr, s.subState, s.message, s.isHasNotCompleteOrder, s.dynKoef,
            s.gradeDynKoef, s.photoDelayNote, s.getOrderRecord(), s.shiftPeriod)
        // commit writes synchronously, so the state is on disk when save returns.
        sp.edit().putString("client_state", Blob.encode(v)).commit()
    }
}

/** The last undelivered event (SharedPreferences "state", key "event"); save(null) clears it. */
class EventStore(context: Context) {
    private val sp = context.getSharedPreferences("state", Context.MODE_PRIVATE)

    fun load(): PacketClientEventRequest? = Blob.decode(sp.getString("event", null)) as? PacketClientEventRequest

    fun save(ev: PacketClientEventRequest?) {
        // Putting a null string removes the key in SharedPreferences, so save(null) makes load
        // return null.
        sp.edit().putString("event", ev?.let { Blob.encode(it) }).commit()
    }
}
