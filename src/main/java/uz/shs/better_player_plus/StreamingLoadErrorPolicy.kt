package uz.shs.better_player_plus

import android.os.SystemClock

import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.SSLException

import kotlin.math.min

import org.chromium.net.NetworkException

/**
 * [DefaultLoadErrorHandlingPolicy] that classifies each load failure and picks
 * its retry delay per load task.
 *
 * Policy rules:
 *  - A failure with an HTTP response is the server speaking: 404/410 are
 *    missing chunks; 408/429/5xx and statuses outside 4xx are server
 *    failures; other 4xx are rejections that fail at once.
 *  - Parser and loader errors in the cause chain mean corrupt bytes.
 *  - A failure that never reached an HTTP response is a connectivity failure;
 *    after [OUTAGE_CHECK_ATTEMPT] online attempts [onSuspectedOutage] fires.
 *  - While the device reports offline, remote loads poll every
 *    [OFFLINE_RETRY_MS] without counting against the online attempts.
 *
 * VOD media chunks that are verified broken are reported to [onBrokenSegment];
 * its [SegmentSkip] answer decides between polling and failing:
 *  - [SegmentSkip.SKIPPING] / [SegmentSkip.NOT_BLOCKING]: retry every
 *    [SKIP_PENDING_RETRY_MS].
 *  - [SegmentSkip.REFUSED] (or no answer): fail the load.
 *
 * A failure counts as verified broken after [MISSING_CHECKS], [SERVER_CHECKS]
 * or [CORRUPT_CHECKS] attempts, or once the network budget is spent.
 */
internal class StreamingLoadErrorPolicy(
    private val isLive: Boolean = false,
    private val isOnline: () -> Boolean = { true },
    private val onSuspectedOutage: () -> Unit = {},
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val onBrokenSegment: ((startMs: Long, endMs: Long, failure: LoadFailure) -> SegmentSkip)? = null,
) : DefaultLoadErrorHandlingPolicy() {

    private val attempts = ConcurrentHashMap<Long, Attempts>()

    internal class Attempts {
        /** Consecutive online load failures of the current run. */
        var online = 0

        /** [nowMs] time of the first online failure of the current run. */
        var firstOnlineFailureMs = 0L

        /** Set by an offline wait; the next online failure starts a fresh run. */
        var waitedOffline = false

        /** Last seen loader error count; a lower or equal one starts a fresh run. */
        var lastErrorCount = 0
    }

    /** One policy decision's attempt bookkeeping. */
    internal data class Attempt(val count: Int, val elapsedMs: Long)

    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val error = info.exception
        val failure = classify(error)
        /**
         * Rejections return before record(), so they never add to the attempt count.
         */
        if (failure == LoadFailure.REJECTED) return C.TIME_UNSET

        /**
         * Any HTTP response proves the network works, and non-HTTP URIs are never treated as
         * waiting for the network.
         */
        val online = failure.hasResponse || !isRemote(info) || isOnline()
        val attempt = record(info, online)

        if (!online) {
            // Offline: keep polling without spending the online attempts.
            return OFFLINE_RETRY_MS
        }

        /**
         * The check uses ==, so the callback fires once per run, on its second connectivity
         * failure.
         */
        if (failure == LoadFailure.CONNECTIVITY && attempt.count == OUTAGE_CHECK_ATTEMPT) {
            onSuspectedOutage()
        }

        return if (isLive) liveRetryDelay(info, failure, attempt) else vodRetryDelay(info, failure, attempt)
    }

    override fun getFallbackSelectionFor(
        fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
    ): LoadErrorHandlingPolicy.FallbackSelection? {
        val failure = classify(loadErrorInfo.exception)
        // While offline, no fallback is chosen.
        if (!failure.hasResponse && isRemote(loadErrorInfo) && !isOnline()) return null

        // A rendition that keeps failing is excluded for a while so another track can be picked.
        if (loadErrorInfo.errorCount >= 2 &&
            (failure == LoadFailure.CONNECTIVITY || failure == LoadFailure.SERVER || failure == LoadFailure.CORRUPT)
            && fallbackOptions.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK)
        ) {
            return LoadErrorHandlingPolicy.FallbackSelection(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK, RENDITION_EXCLUSION_MS)
        }
        return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
    }

    /** Drops the attempt bookkeeping of a finished load task. */
    override fun onLoadTaskConcluded(loadTaskId: Long) {
        // Removing the entry keeps the map from growing with finished tasks.
        attempts.remove(loadTaskId)
    }

    // With no retry-count floor, the only way a load gives up is a C.TIME_UNSET from
    // getRetryDelayMsFor.
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = Int.MAX_VALUE

    private fun record(info: LoadErrorHandlingPolicy.LoadErrorInfo, online: Boolean): Attempt {
        val attempts = attempts.getOrPut(info.loadEventInfo.loadTaskId) { Attempts() }
        // Locking the per-task object keeps the reads and writes of its fields consistent when
        // failures arrive on several loader threads.
        synchronized(attempts) {
            // An error count that does not rise means the loader began a new load for this task,
            // so the run and its clock restart.
            if (info.errorCount <= attempts.lastErrorCount) {
                // A lower or equal error count means a new load: start a fresh run.
                attempts.resetOnline()
            }
            attempts.lastErrorCount = info.errorCount
            if (!online) {
                // Mark the wait so the next online failure starts a fresh run.
                attempts.waitedOffline = true
                // The count is left unchanged and elapsed time is 0; the caller returns
                // OFFLINE_RETRY_MS without reading either.
                return Attempt(attempts.online, 0L)
            }
            if (attempts.waitedOffline) {
                // Back online after an offline wait: start a fresh run and clock.
                attempts.waitedOffline = false
                attempts.resetOnline()
            }
            val now = nowMs()
            // The budget clock starts at the first online failure of a run, so offline time never
            // counts against it.
            if (attempts.online == 0) attempts.firstOnlineFailureMs = now
            attempts.online += 1
            return Attempt(
                count = attempts.online,
                elapsedMs = now - attempts.firstOnlineFailureMs,
            )
        }
    }

    // Doubles per attempt, with the shift capped at 6 and the result capped at maxMs. With base
    // 500 and max 3000, attempts 1 to 4 wait 500, 1000, 2000 and 3000 ms, since 4000 is capped.
    private fun backoff(attempt: Attempt, baseMs: Long, maxMs: Long): Long =
        min(baseMs shl (attempt.count - 1).coerceIn(0, 6), maxMs)

    // && binds tighter than ||, so the budget is spent at 25 s on any attempt, or at 10 s once 3
    // attempts are made. Attempt 2 at 12 s is not spent; attempt 3 at 10 s is.
    private fun networkBudgetSpent(attempt: Attempt): Boolean =
        attempt.elapsedMs >= ONLINE_NETWORK_HARD_BUDGET_MS ||
        attempt.count >= ONLINE_NETWORK_MIN_ATTEMPTS &&
        attempt.elapsedMs >= ONLINE_NETWORK_BUDGET_MS

    private fun Attempts.resetOnline() {
        online = 0
        firstOnlineFailureMs = 0L
    }

    /** Retry delays for VOD; verified-broken media chunks are offered to [onBrokenSegment]. */
    private fun vodRetryDelay(info: LoadErrorHandlingPolicy.LoadErrorInfo, failure: LoadFailure, attempt: Attempt): Long {
        val mediaStartMs = info.mediaLoadData.mediaStartTimeMs
        val mediaEndMs = info.mediaLoadData.mediaEndTimeMs
        val durationMs = mediaEndMs - mediaStartMs
        // Only media chunks with a known duration from 1 ms to 30 s are offered, for example a 6 s
        // chunk spanning 12000 to 18000 ms.
        val brokenChunk = onBrokenSegment != null &&
            info.mediaLoadData.dataType == C.DATA_TYPE_MEDIA &&
            mediaStartMs != C.TIME_UNSET &&
            mediaEndMs != C.TIME_UNSET &&
            durationMs in 1L..MAX_SKIPPABLE_SEGMENT_MS &&
            isVerifiedBroken(failure, attempt)
        if (brokenChunk) {
            return when (onBrokenSegment?.invoke(info.mediaLoadData.mediaStartTimeMs, info.mediaLoadData.mediaEndTimeMs, failure)) {
                // Poll until the range becomes available.
                SegmentSkip.SKIPPING, SegmentSkip.NOT_BLOCKING -> SKIP_PENDING_RETRY_MS
                // No answer and a refusal both fail the load.
                SegmentSkip.REFUSED, null -> C.TIME_UNSET
            }
        }
        return when (failure) {
            // Missing chunks retry after 300 ms, then 600 ms, and fail on the third attempt.
            LoadFailure.MISSING -> if (attempt.count >= MISSING_CHECKS) C.TIME_UNSET else backoff(attempt, 300L, 700L)
            // Allows a single 300 ms recheck; a second corrupt result fails.
            LoadFailure.CORRUPT -> if (attempt.count >= CORRUPT_CHECKS) C.TIME_UNSET else CORRUPT_RECHECK_MS
            LoadFailure.CONNECTIVITY -> if (networkBudgetSpent(attempt)) {
                C.TIME_UNSET
            } else {
                backoff(attempt, 500L, 3_000L)
            }
            else -> boundedRetry(info, failure, attempt)
        }
    }

    /** Retry delays for live streams. */
    private fun liveRetryDelay(info: LoadErrorHandlingPolicy.LoadErrorInfo, failure: LoadFailure, attempt: Attempt): Long =
        when (failure) {
            // On live streams a missing chunk gets one 300 ms recheck before failing.
            LoadFailure.MISSING -> if (attempt.count >= 2) C.TIME_UNSET else LIVE_MISSING_RECHECK_MS
            LoadFailure.CORRUPT -> if (attempt.count >= CORRUPT_CHECKS) C.TIME_UNSET else CORRUPT_RECHECK_MS
            LoadFailure.CONNECTIVITY -> if (networkBudgetSpent(attempt)) C.TIME_UNSET else backoff(attempt, 500L, 3_000L)
            else -> boundedRetry(info, failure, attempt)
        }

    /** Backoff retries up to [MAX_ONLINE_ATTEMPTS]; unclassified failures also defer to the default policy. */
    private fun boundedRetry(info: LoadErrorHandlingPolicy.LoadErrorInfo, failure: LoadFailure, attempt: Attempt): Long =
        when {
            // Waits 500, 1000, 2000, 4000 and 4000 ms, then fails on the sixth attempt.
            attempt.count >= MAX_ONLINE_ATTEMPTS -> C.TIME_UNSET
            // For unclassified failures the default policy can veto a retry; its own delay is
            // never used.
            failure == LoadFailure.OTHER && super.getRetryDelayMsFor(info) == C.TIME_UNSET -> C.TIME_UNSET
            else -> backoff(attempt, 500L, 4_000L)
        }

    private fun isVerifiedBroken(failure: LoadFailure, attempt: Attempt): Boolean =
        when (failure) {
            LoadFailure.REJECTED -> false
            LoadFailure.MISSING -> attempt.count >= MISSING_CHECKS
            LoadFailure.SERVER -> attempt.count >= SERVER_CHECKS
            // Unclassified failures need as many attempts as corrupt ones before they count as
            // verified broken.
            LoadFailure.CORRUPT, LoadFailure.OTHER -> attempt.count >= CORRUPT_CHECKS
            LoadFailure.CONNECTIVITY -> networkBudgetSpent(attempt)
        }

    private fun isRemote(info: LoadErrorHandlingPolicy.LoadErrorInfo): Boolean {
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device locale. A
        // URI without a scheme counts as not remote.
        val scheme = info.loadEventInfo.uri.scheme?.lowercase(Locale.ROOT)
        return scheme == "http" || scheme == "https"
    }

    companion object {
        // Attempts before a failure counts as verified broken.
        internal const val MISSING_CHECKS = 3
        internal const val SERVER_CHECKS = 4
        internal const val CORRUPT_CHECKS = 2

        /** Poll cadence while waiting for a skipped or pending range. */
        const val SKIP_PENDING_RETRY_MS = 1_000L

        const val AHEAD_OF_PLAYBACK_RETRY_MS = 1_000L

        /** Poll cadence while the device reports offline. */
        const val OFFLINE_RETRY_MS = 1_000L

        /** Live retry delay for a missing chunk. */
        const val LIVE_MISSING_RECHECK_MS = 300L

        /** Retry delay for a corrupt chunk. */
        const val CORRUPT_RECHECK_MS = 300L

        /** Soft budget for connectivity failures, after [ONLINE_NETWORK_MIN_ATTEMPTS]. */
        const val ONLINE_NETWORK_BUDGET_MS = 10_000L

        /** Hard budget for connectivity failures. */
        const val ONLINE_NETWORK_HARD_BUDGET_MS = 25_000L

        const val ONLINE_NETWORK_MIN_ATTEMPTS = 3

        /** Attempts for server and unclassified failures. */
        const val MAX_ONLINE_ATTEMPTS = 6

        /** Connectivity attempt at which [onSuspectedOutage] fires. */
        const val OUTAGE_CHECK_ATTEMPT = 2

        /** Longest chunk that may be offered to the skip callback. */
        const val MAX_SKIPPABLE_SEGMENT_MS = 30_000L

        /** How long a failing rendition stays excluded. */
        private const val RENDITION_EXCLUSION_MS = 30_000L

        fun classify(error: IOException): LoadFailure {
            val causes = generateSequence(error as Throwable) { it.cause }.distinct().toList()
            // The first HTTP status anywhere in the cause chain decides.
            causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.let { exception ->
                return when (exception.responseCode) {
                    404, 410 -> LoadFailure.MISSING
                    // 408 and 429 are matched before the 4xx range, so they count as server
                    // failures. Statuses outside 4xx, such as 3xx, fall to the else branch.
                    408, 429, in 500..599 -> LoadFailure.SERVER
                    in 400..499 -> LoadFailure.REJECTED
                    else -> LoadFailure.SERVER
                }
            }
            // Corrupt data is checked before socket causes, so a parse failure wrapped with a
            // network exception still counts as CORRUPT.
            if (causes.any {
                    it is ParserException ||
                    it is Loader.UnexpectedLoaderException
                }) return LoadFailure.CORRUPT
            if (causes.any(::isConnectivityCause)) return LoadFailure.CONNECTIVITY
            val dataSourceException = causes.filterIsInstance<DataSourceException>().firstOrNull()
                ?: return LoadFailure.OTHER
            // Only connection failures and timeouts count as connectivity.
            return if (dataSourceException.reason == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                dataSourceException.reason == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            ) LoadFailure.CONNECTIVITY else LoadFailure.OTHER
        }

        /** Whether [error] is transient, so preparing playback again may succeed. */
        fun canRecover(error: PlaybackException): Boolean {
            generateSequence(error as Throwable) { it.cause }.distinct()
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.let {
                    // When an HTTP status is present it alone decides, so other 4xx statuses are
                    // never recoverable, whatever the error code.
                    return it.responseCode == 408 || it.responseCode == 429 || it.responseCode in 500..599
                }
            return when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                PlaybackException.ERROR_CODE_TIMEOUT,
                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> true
                else -> false
            }
        }

        private fun isConnectivityCause(cause: Throwable): Boolean = when (cause) {
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException,
            is SocketTimeoutException,
            is SocketException,
            is SSLException,
            is NetworkException -> true
            else -> false
        }
    }
}
