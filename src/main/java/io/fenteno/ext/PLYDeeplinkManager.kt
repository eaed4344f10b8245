/*
 * Turns URIs that carry a "ply" host or a "ply" path segment into PLYDeepLink values, queues them
 * and dispatches each one either to the registered UI handler or straight to a presentation
 * display. handle() filters and deduplicates the URI, picks a builder from the first path segment,
 * enqueues the result under the waitingList lock, records it as handled and then calls
 * openDeepLinks(). openDeepLinks() checks which queued links the allow flags permit and launches a
 * coroutine that dispatches them one batch at a time under dispatchMutex. The queue, the dedup map
 * and the host activity live in this singleton. Each dispatch path removes its own link from
 * waitingList. Deduplication uses both an extra on the activity intent and a 5-second in-memory
 * map keyed by the full URI string.
 */
package io.fenteno.ext

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.annotation.VisibleForTesting

import io.fenteno.common.fentenoScope
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest

import java.lang.ref.WeakReference

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object PLYDeeplinkManager {

    /**
     * Extra set on the host activity's intent once a link has been handled, so the same intent
     * seen again is skipped.
     */
    private const val PLY_DEEPLINK_CONSUMED = "io.fenteno.deeplink.consumed"
    /**
     * When the queue reaches this size, enqueue drops the oldest entry first, so a 51st link
     * evicts the first one.
     */
    private const val MAX_QUEUE_SIZE = 50
    /**
     * An identical URI string arriving within this window is ignored; older entries are purged on
     * each isRecentlyHandled check.
     */
    internal const val DEDUP_TTL_MS = 5_000L

    /**
     * Pending links in arrival order, always accessed inside synchronized(waitingList);
     * openDeepLinks only reads it, and the dispatch methods remove entries.
     */
    internal val waitingList: MutableList<PLYDeepLink> = mutableListOf()
    /**
     * Serializes dispatch coroutines so that two openDeepLinks calls never walk the queue at the
     * same time.
     */
    internal val dispatchMutex = Mutex()
    /**
     * Held weakly so a finished activity is not kept alive; preferred over the fallback context
     * when displaying.
     */
    private var hostActivity: WeakReference<Activity>? = null

    @VisibleForTesting
    internal val recentlyHandled = mutableMapOf<String, Long>()

    /**
     * Leaves dispatchMutex alone, so a dispatch that is already running continues.
     */
    fun reset() {
        synchronized(waitingList) { waitingList.clear() }
        synchronized(recentlyHandled) { recentlyHandled.clear() }
        hostActivity = null
    }

    internal fun isFentenoUri(uri: Uri): Boolean = try {
        ("ply".equals(uri.host, ignoreCase = true) || "ply" in uri.pathSegments)
    } catch (e: Exception) {
        false
    }

    /**
     * Only the exact value "1" counts, so preview=true is not a preview.
     */
    private fun isPreviewDeeplink(deeplink: Uri): Boolean = try {
        deeplink.getQueryParameter("preview") == "1"
    } catch (e: Exception) {
        false
    }

    @VisibleForTesting
    internal fun isRecentlyHandled(deeplink: Uri, activity: Activity?): Boolean {
        // The intent flag has no time limit. The map check does: an entry stored at 1000 and
        // checked at 6001 gives 5001 > 5000 and is removed, while at 6000 it still blocks.
        if (isIntentConsumed(activity)) return true
        val now = System.currentTimeMillis()
        // Drop expired entries, then check the in-memory map.
        return synchronized(recentlyHandled) {
            recentlyHandled.entries.removeAll { now - it.value > DEDUP_TTL_MS }
            recentlyHandled.containsKey(deeplink.toString())
        }
    }

    private fun isIntentConsumed(activity: Activity?): Boolean = try {
        activity?.intent?.getBooleanExtra(PLY_DEEPLINK_CONSUMED, false) == true
    } catch (e: Exception) {
        false
    }

    /**
     * Mutates the activity's current intent, so later checks against the same activity
     * short-circuit in isIntentConsumed.
     */
    private fun markIntentConsumed(activity: Activity?) {
        activity?.intent?.putExtra(PLY_DEEPLINK_CONSUMED, true)
    }

    @VisibleForTesting
    internal fun markHandled(deeplink: Uri, activity: Activity?) {
        markIntentConsumed(activity)
        synchronized(recentlyHandled) {
            recentlyHandled[deeplink.toString()] = System.currentTimeMillis()
        }
    }

    /**
     * Returns true only when the link was parsed and queued, not when it was displayed, since
     * openDeepLinks may hold it back. Returns false for non-ply, duplicate, unparsable or
     * unrecognised links.
     */
    fun handle(deeplink: Uri, activity: Activity? = null): Boolean {
        if (!isFentenoUri(deeplink)) return false

        if (isRecentlyHandled(deeplink, activity)) {
            // The intent is marked even on a map hit, so the next check on this activity stops at
            // the intent flag.
            markIntentConsumed(activity)
            return false
        }

        if (activity != null) {
            hostActivity?.clear()
            hostActivity = WeakReference(activity)
        }

        // With a "ply" host all path segments are used; otherwise only those after the first "ply"
        // segment, so /a/ply/plans/p1/x gives [plans, p1, x].
        val segments = try {
            if (deeplink.host.equals("ply", ignoreCase = true)) {
                deeplink.pathSegments
            } else {
                val plyIndex = deeplink.pathSegments.indexOf("ply")
                if (plyIndex == -1) return false
                deeplink.pathSegments.drop(plyIndex + 1)
            }
        } catch (e: Exception) {
            PLYLogger.e("Unable to parse deeplink $deeplink", e)
            return false
        }

        // The preview flag reaches only flows and presentations; trigger_event always uses
        // DEFAULT, and the other builders take no mode.
        val displayMode = if (isPreviewDeeplink(deeplink)) {
            PLYPresentationDisplayMode.PREVIEW
        } else {
            PLYPresentationDisplayMode.DEFAULT
        }

        // A builder returns null when a required id is missing, and that null, like an unknown
        // first segment, returns false before the URI is marked handled.
        val link = when (segments.firstOrNull()) {
            "products" -> product(segments, deeplink)
            "plans" -> plan(segments, deeplink)
            "flows" -> flow(segments, deeplink, displayMode)
            "presentations" -> presentation(segments, deeplink, displayMode)
            "placements" -> placement(segments, deeplink)
            "trigger_event" -> event(segments, deeplink, PLYPresentationDisplayMode.DEFAULT)
            "update_billing" -> updateBilling(deeplink)
            else -> null
        } ?: return false

        synchronized(waitingList) {
            enqueue(link)
        }
        // Marking happens only after a successful enqueue, so a rejected URI can still be retried
        // within the TTL.
        markHandled(deeplink, activity)
        openDeepLinks()
        return true
    }

    @VisibleForTesting
    internal fun eligibleDeeplinks(
        list: List<PLYDeepLink>,
        allowDeeplink: Boolean = Fenteno.allowDeeplink,
        allowCampaigns: Boolean = Fenteno.allowCampaigns,
    ): List<PLYDeepLink> {
        // Events need allowCampaigns, previews always pass, and other links need allowDeeplink.
        // The output order is events, then previews, then the rest, so with both flags on
        // [Presentation, Event] becomes [Event, Presentation].
        val (events, nonEvents) = list.partition { it is PLYDeepLink.Event }
        return buildList {
            if (allowCampaigns) addAll(events)
            addAll(nonEvents.filter { it.isPreview() })
            if (allowDeeplink) addAll(nonEvents.filter { !it.isPreview() })
        }
    }

    fun openDeepLinks() {
        // Warns only when a non-event, non-preview link is waiting while deeplinks are disallowed;
        // such links stay queued until a later call.
        val hasEligible = synchronized(waitingList) {
            if (!Fenteno.allowDeeplink &&
                waitingList.any { it !is PLYDeepLink.Event && !it.isPreview() }
            ) {
                "To enable deeplinks/campaigns, first call Fenteno.allowDeeplink = true or use the Builder method .allowDeeplink(true).".toLog("https://docs.example/su/OnTXIWhk", LogLevel.WARN)
            }
            eligibleDeeplinks(waitingList).isNotEmpty()
        }
        // Avoids launching a coroutine when nothing can be dispatched.
        if (!hasEligible) return
        fentenoScope.launch {
            dispatchMutex.withLock {
                // Re-evaluated inside the mutex because an earlier coroutine may already have
                // removed entries. The copy keeps iteration unaffected by removals made during
                // dispatch.
                val eligible = synchronized(waitingList) { eligibleDeeplinks(waitingList.toList()) }
                // Fenteno.uiHandler is read again for each link.
                eligible.forEach { deepLink ->
                    if (Fenteno.uiHandler != null) sendDeeplinkView(deepLink) else openDeeplinkActivity(deepLink)
                }
            }
        }
    }

    /**
     * The caller must hold the waitingList lock, as handle does.
     */
    private fun enqueue(deepLink: PLYDeepLink) {
        if (waitingList.size >= MAX_QUEUE_SIZE) {
            PLYLogger.w("Deeplink queue full ($MAX_QUEUE_SIZE), dropping oldest entry")
            waitingList.removeFirstOrNull()
        }
        waitingList.add(deepLink)
    }

    private fun updateBilling(deeplink: Uri): PLYDeepLink =
        PLYDeepLink.UpdateBilling(intentUrl = deeplink.toString())

    private fun presentation(
        segments: List<String>,
        deeplink: Uri,
        displayMode: PLYPresentationDisplayMode
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null

        // presentations/{presentationId_input}
        val presentationId = segments.getOrNull(1)

        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            displayMode = displayMode,
            source = deeplink.toString(),
            query = queryParamsToMap(deeplink),
        )
    }

    private fun flow(
        segments: List<String>,
        deeplink: Uri,
        displayMode: PLYPresentationDisplayMode
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null

        //flows/{flowId_input}
        val flowId = segments.getOrNull(1)

        return PLYDeepLink.Flow(
            flowId = flowId,
            displayMode = displayMode,
            source = deeplink.toString(),
        )
    }

    private fun event(
        segments: List<String>,
        deeplink: Uri,
        displayMode: PLYPresentationDisplayMode
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null

        //trigger_event/{eventId}?campaignIds=x,y,z
        val eventId = segments.getOrNull(1)
            ?: return null

        val campaignIds = deeplink.getQueryParameter("campaignIds")
            ?.split(",") ?: emptyList()

        return PLYDeepLink.Event(
            eventId = eventId,
            campaignIds = campaignIds,
            displayMode = displayMode,
            source = deeplink.toString(),
        )
    }

    private fun placement(
        segments: List<String>,
        deeplink: Uri
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null

        // placements/{placementId_input}
        val placementId = segments.getOrNull(1)

        return PLYDeepLink.Presentation(
            presentationId = null,
            placementId = placementId,
            source = deeplink.toString(),
        )
    }

    private fun product(
        segments: List<String>,
        deeplink: Uri
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null

        //products/{productId}/{presentationId_input}
        val productId = segments.getOrNull(1)
        val presentationId = segments.getOrNull(2)

        // Products require a non-empty productId, whereas plans accept a missing planId.
        if (productId.isNullOrEmpty()) {
            return null
        }

        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            productId = productId,
            source = deeplink.toString(),
        )
    }

    private fun plan(
        segments: List<String>,
        deeplink: Uri
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null

        //plans/{planId}/{presentationId_input?}
        val planId = segments.getOrNull(1)
        val presentationId = segments.getOrNull(2)

        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            planId = planId,
            source = deeplink.toString(),
        )
    }

    /**
     * Only Presentation links carry their query map into the request; link types other than
     * Presentation, Flow and Event produce an empty request.
     */
    private fun PLYDeepLink.toRequest(): PLYPresentationRequest = when (this) {
        is PLYDeepLink.Presentation -> PLYPresentationRequest(
            placementId = placementId,
            presentationId = presentationId,
            contentId = productId,
            planId = planId,
            deeplinkUrl = query,
        )
        is PLYDeepLink.Flow -> PLYPresentationRequest(
            flowId = flowId,
        )
        is PLYDeepLink.Event -> PLYPresentationRequest(
            campaignIds = campaignIds,
            eventId = eventId,
        )
        else -> PLYPresentationRequest()
    }

    /**
     * Only Presentation and Event supply their own mode; every other type gets DEFAULT.
     */
    private fun PLYDeepLink.resolveDisplayMode(): PLYPresentationDisplayMode = when (this) {
        is PLYDeepLink.Presentation -> displayMode
        is PLYDeepLink.Event -> displayMode
        else -> PLYPresentationDisplayMode.DEFAULT
    }

    /**
     * Events are never previews, so allowCampaigns alone gates them.
     */
    private fun PLYDeepLink.isPreview(): Boolean = when (this) {
        is PLYDeepLink.Presentation -> displayMode == PLYPresentationDisplayMode.PREVIEW
        is PLYDeepLink.Flow -> displayMode == PLYPresentationDisplayMode.PREVIEW
        else -> false
    }

    @VisibleForTesting
    internal suspend fun sendDeeplinkView(deeplink: PLYDeepLink) {
        // Removed before fetching, so a failed or null fetch drops the link instead of leaving it
        // for a retry.
        synchronized(waitingList) { waitingList.remove(deeplink) }
        val loaded = try {
            Fenteno.fetchAsyncPresentationInternal(
                deeplink.toRequest(),
                deeplink.resolveDisplayMode()
            )
        } catch (e: Exception) {
            PLYLogger.e("Error fetching presentation for deeplink ${deeplink.source}; dropping it", e)
            null
        }

        // A null result ends here without an event.
        if (loaded == null) return

        PLYEventManager.newEvent(PLYEvent.DeepLinkOpened(deeplink.source, loaded))

        val uiHandler = Fenteno.uiHandler
        if (uiHandler != null) {
            // The callback displays through openDeeplinkActivity with the preloaded presentation,
            // which skips a second fetch and a second DeepLinkOpened event.
            uiHandler.onPresentation(loaded) {
                fentenoScope.launch { openDeeplinkActivity(deeplink, loaded) }
            }
        }
    }

    @VisibleForTesting
    internal suspend fun openDeeplinkActivity(
        deepLink: PLYDeepLink,
        presentationLoaded: PLYPresentationBase.Loaded? = null
    ) {
        // Presentation, Flow and Event links resolve a presentation; any other link passes through
        // with null.
        val presentation = if (deepLink is PLYDeepLink.Presentation ||
            deepLink is PLYDeepLink.Flow ||
            deepLink is PLYDeepLink.Event
        ) {
            // Reuses the presentation already fetched on the UI handler path.
            val loaded = presentationLoaded ?: try {
                Fenteno.fetchAsyncPresentationInternal(
                    deepLink.toRequest(),
                    deepLink.resolveDisplayMode()
                )
            } catch (e: Exception) {
                PLYLogger.e("Error fetching presentation", e)
                synchronized(waitingList) { waitingList.remove(deepLink) }
                return
            }

            // DEACTIVATED and CLIENT presentations are dropped with no display and no event.
            when (loaded.type) {
                PLYPresentationType.DEACTIVATED,
                PLYPresentationType.CLIENT -> {
                    synchronized(waitingList) { waitingList.remove(deepLink) }
                    return
                }
                else -> loaded
            }
        } else {
            null // passthrough : UpdateBilling, etc.
        }

        // Emitted only when sendDeeplinkView has not already emitted it.
        if (presentationLoaded == null) {
            PLYEventManager.newEvent(PLYEvent.DeepLinkOpened(deepLink.source, presentation))
        }

        val context = hostActivity?.get() ?: PLYManager.getSafeContext()

        when (deepLink) {
            is PLYDeepLink.UpdateBilling -> {
                // Started from the fallback context with FLAG_ACTIVITY_NEW_TASK. The link is
                // removed even when no context is available.
                PLYManager.getSafeContext()?.let { ctx ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.intentUrl))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    ctx.startActivity(intent)
                }
                synchronized(waitingList) { waitingList.remove(deepLink) }
            }
            else -> {
                PLYEvent.fromDeeplink = true
                synchronized(waitingList) { waitingList.remove(deepLink) }
                // Without a context the link is still removed, but nothing is displayed.
                context?.let { presentation?.display(it) }
            }
        }
    }


    /**
     * Splits the raw encoded query on "&" and on the first "=", then decodes each side.
     * "a=1&&b=x%3Dy&c" gives {a=1, b=x=y, c=""}; blank pieces are skipped, and for a repeated key
     * the last value wins. Any parsing exception yields an empty map.
     */
    internal fun queryParamsToMap(deeplink: Uri): Map<String, String> {
        return try {
            deeplink.encodedQuery?.let { query ->
                query.split("&")
                    .filter { it.isNotBlank() }
                    .associate { param ->
                        val parts = param.split("=", limit = 2)
                        val key = Uri.decode(parts[0])
                        val value = if (parts.size > 1) Uri.decode(parts[1]) else ""
                        key to value
                    }
            } ?: emptyMap()
        } catch (e: Exception) {
            PLYLogger.e("Error parsing deeplink query parameters", e)
            emptyMap()
        }
    }
}
