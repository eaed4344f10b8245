/*
 * Lets non-parcelable callbacks survive parcelling. A RegistryParceler stores the callback under a
 * fresh UUID in a process-wide map and writes only the key, and reading the parcel looks the key
 * back up. A null callback writes a null key and reads back as null. Entries leave the private
 * maps only through clear, so a key written before clear reads back as null.
 */
package io.fenteno.internal.presentation

import android.os.Parcel
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.PLYError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.parcelize.Parceler

/**
 * Holds what can't be parcelled: the fetched presentations by request id, and the callbacks of
 * parcelled presentations and requests by the key written in their place.
 */
internal object PresentationRegistry {
    private val presentations = ConcurrentHashMap<String, PLYPresentationBase.Loaded>()
    private val callbacks = ConcurrentHashMap<String, Any>()

    fun register(presentation: PLYPresentationBase.Loaded) {
        // A presentation without a requestId is not registered.
        presentation.requestId?.let { presentations[it] = presentation }
    }

    fun presentation(requestId: String?): PLYPresentationBase.Loaded? = requestId?.let { presentations[it] }

    /**
     * Every call makes a new key, so parcelling the same callback twice stores it twice.
     */
    fun keep(callback: Any?): String? = callback?.let { UUID.randomUUID().toString().also { key -> callbacks[key] = it } }

    @Suppress("UNCHECKED_CAST")
    fun <T> callback(key: String?): T? = key?.let { callbacks[it] as T? }

    fun clear() {
        presentations.clear()
        callbacks.clear()
    }
}

internal abstract class RegistryParceler<T> : Parceler<T?> {
    override fun create(parcel: Parcel): T? = PresentationRegistry.callback(parcel.readString())

    override fun T?.write(parcel: Parcel, flags: Int) {
        parcel.writeString(PresentationRegistry.keep(this))
    }
}

internal object OnLoadedParceler : RegistryParceler<(Boolean) -> Unit?>()
internal object ActionParceler : RegistryParceler<() -> Unit>()
internal object OutcomeParceler : RegistryParceler<(PLYPresentationOutcome) -> Unit>()
internal object PresentedParceler : RegistryParceler<(PLYPresentationBase.Loaded?, PLYError?) -> Unit>()
