/*
 * Races one or two blocking suppliers on their own daemon threads and hands the caller the first
 * success, noting which way produced it. The local functions share one future, an error slot per
 * way, a count of ways still running and a latch that the direct way releases when it fails. The
 * caller blocks on the future, and later results from either thread are refused by it. The away
 * way waits out its head start on that latch, so a direct failure starts it early.
 */
package app.belnotia.core.home

import java.io.InterruptedIOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray

object WayRace {

    class Won<T>(val value: T, val away: Boolean)

    /**
     * Races [direct] against [away], which starts after [awayAfterMs] or as soon as [direct] fails.
     * The first success wins; a late success is handed to [discard]. A [decisive] failure ends the
     * race at once; otherwise, once every way has failed, [failure] picks the error to throw.
     */
    fun <T> first(
        direct: () -> T,
        away: (() -> T)?,
        awayAfterMs: Long?,
        decisive: (Throwable) -> Boolean = { false },
        discard: (T) -> Unit = {},
        failure: (direct: Throwable, away: Throwable?) -> Throwable = { d, a -> a ?: d },
    ): Won<T> {
        // Both the away supplier and a delay are needed to race; otherwise only the direct way
        // runs and the count of running ways starts at 1.
        val racing = away != null && awayAfterMs != null
        val done = CompletableFuture<Won<T>>()
        // Each way writes its own error slot, so the final report can pass both errors to the
        // failure callback in a fixed order.
        val errors = AtomicReferenceArray<Throwable?>(2) // 0 = direct, 1 = away
        // Every way that ends, whether by failure or by standing down, decrements this count, and
        // the call that brings it to zero reports the combined failure.
        val left = AtomicInteger(if (racing) 2 else 1)
        val directFailed = CountDownLatch(1)

        fun settle(side: Int, outcome: kotlin.Result<T>) {
            // The future's complete call returns false once anything has settled the race, so only
            // the first success is delivered; a later success, or one after a decisive failure or
            // an interrupt, goes to discard instead.
            outcome.onSuccess { value ->
                if (!done.complete(Won(value, side == 1))) {
                    // The race is already settled: surrender the late result's resources.
                    runCatching { discard(value) }
                }
            }
            outcome.onFailure { t ->
                errors.set(side, t)
                // Releasing the latch lets the away thread stop waiting and start at once, rather
                // than after the rest of its head start.
                if (side == 0) directFailed.countDown()
                if (decisive(t)) {
                    done.completeExceptionally(t)
                } else if (left.decrementAndGet() == 0) {
                    // Reaching zero means every way has ended, so the error from a way that stood
                    // down is null and the current error stands in for a missing direct error.
                    done.completeExceptionally(failure(errors.get(0) ?: t, errors.get(1)))
                }
            }
        }

        fun runDirect() = settle(0, runCatching { direct() })

        fun runAway() {
            awayAfterMs!!
            if (awayAfterMs > 0) {
                // The wait ends early when the direct way fails, or otherwise when the time runs
                // out; an interrupt is swallowed, so the away way still goes on.
                runCatching { directFailed.await(awayAfterMs, TimeUnit.MILLISECONDS) }
            }
            if (done.isDone) { // the race was settled during the head start: stay home
                // Standing down still counts as this way ending, so the count stays consistent
                // with the ways actually running.
                left.decrementAndGet()
                return
            }
            settle(1, runCatching { away!!() })
        }

        // Daemon threads do not keep the JVM alive if the caller gives up while a way is still
        // blocked.
        Thread(::runDirect, "way-direct").apply { isDaemon = true }.start()
        if (racing) Thread(::runAway, "way-away").apply { isDaemon = true }.start()

        return try {
            done.get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            // Settling the future on interrupt makes any later success go to discard and makes a
            // waiting away thread stand down.
            done.completeExceptionally(InterruptedIOException("raced ways given up"))
            throw InterruptedIOException("interrupted")
        } catch (e: ExecutionException) {
            // The worker's own exception is rethrown, not the ExecutionException wrapper.
            throw e.cause ?: e
        }
    }

}
