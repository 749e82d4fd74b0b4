/*
 * Decides which reminders belong to a profile, moves pending reminders onto the guide slot that
 * now carries their programme, and plans which reminders to announce and when the next alarm
 * fires. follow takes the reminders and a per-channel guide lookup, and returns moves tagged with
 * each reminder's input index. plan sorts reminders by the wake reason and asks alarmAt for each
 * one's wake time, keeping the earliest. Every function takes the current time as an argument and
 * keeps no state between calls.
 */
package app.belnotia.core.epg

import app.belnotia.core.text.TextFold
import kotlin.math.abs

/**
 * The rules for which programme reminders still mean something.
 */
object ReminderRules {

  /**
   * How far a reminder will chase its programme, either side of the
   * start it was set on.
   */
  const val FOLLOW_WINDOW_MS = 3 * 60 * 60 * 1000L

  /** How long before a programme the card may draw over the video. */
  const val CARD_BEFORE_MS = 60_000L

  /**
   * How long before a programme starts the voice may tell of it while
   * the app is away.
   */
  const val TELL_FROM_MS = 2 * CARD_BEFORE_MS

  /**
   * Whether a reminder still belongs to the profile using the screen.
   *
   * A reminder with no owner belongs to every profile; an owned one
   * only to its owner.
   */
  fun belongs(owner: String?, profile: String): Boolean =
    owner == null || owner == profile

  /** The subset of [items] owned by [profile], order kept. */
  inline fun <T> mine(items: List<T>, profile: String, owner: (T) -> String?): List<T> =
    items.filter { belongs(owner(it), profile) }

  /**
   * Carry reminders to the programme they were actually set on.
   *
   * A reminder that has not started yet is brought along only to a
   * programme with the **same title** on its channel, within
   * [FOLLOW_WINDOW_MS] of its own start and not yet over, the nearest
   * one first. A start already held by another reminder of the same
   * owner on that channel is not taken. If no such programme is found,
   * or it has not moved, the reminder is left where it is.
   *
   * Returns the moves, ordered by the reminder's index in [reminders].
   */
  fun follow(
    reminders: List<Pending>,
    guide: (channelId: String) -> List<Slot>?,
    nowMs: Long,
  ): List<Moved> {
    // Every reminder's current start is claimed up front, including ones that have started or are
    // skipped below, so no reminder moves onto a start held by another reminder of the same owner
    // on that channel.
    val taken = reminders.mapTo(HashSet()) { key(it.owner, it.channelId, it.startMs) }

    // Reminders are handled earliest first, so an earlier one claims a
    // start time before a later one does.
    val moves = mutableListOf<Moved>()
    // Indices are sorted instead of the list, so each move can name the reminder's position in the
    // input.
    for (i in reminders.indices.sortedBy { reminders[it].startMs }) {
      val r = reminders[i]
      // Reminders at or past their start are never moved.
      if (r.startMs <= nowMs) continue
      val slots = guide(r.channelId)
      if (slots.isNullOrEmpty()) continue
      val wanted = TextFold.matchKey(r.title)
      // Slots are sorted nearest first, with ties going to the earlier start: for a reminder at
      // 20:00, slots at 19:30 and 20:30 are equally near, so 19:30 is picked.
      val near = slots
        .filter {
          abs(it.startMs - r.startMs) <= FOLLOW_WINDOW_MS &&
            it.stopMs > nowMs &&
            TextFold.matchKey(it.title) == wanted
        }
        .sortedWith(compareBy({ abs(it.startMs - r.startMs) }, { it.startMs }))
      val own = key(r.owner, r.channelId, r.startMs)
      // The reminder's own start is always accepted even though it is in taken, because that claim
      // is its own.
      val hit = near.firstOrNull {
        it.startMs == r.startMs || key(r.owner, r.channelId, it.startMs) !in taken
      } ?: continue
      // A slot with the same start but a new stop still gives a move; the start claim then stays
      // as it was.
      if (hit.startMs == r.startMs && hit.stopMs == r.stopMs) continue
      if (hit.startMs != r.startMs) {
        // Release the old start and claim the new one.
        taken.remove(own)
        taken += key(r.owner, r.channelId, hit.startMs)
      }
      moves += Moved(i, startMs = hit.startMs, stopMs = hit.stopMs)
    }
    // The moves come out in start order, so they are put back in input order.
    return moves.sortedBy { it.index }
  }

  data class Pending(
    val channelId: String,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val owner: String?,
  )

  /** One programme on a channel's own guide, as shown on the grid. */
  data class Slot(val title: String, val startMs: Long, val stopMs: Long)

  /** The new times for the reminder at [index]. */
  data class Moved(val index: Int, val startMs: Long, val stopMs: Long)

  /** Identifies a reminder's claim on a start time for its owner and channel. */
  private fun key(owner: String?, channelId: String, startMs: Long): String =
    "${owner.orEmpty()}|$channelId@$startMs"

  /**
   * Whether the voice should tell of a programme at [nowMs]: from
   * [TELL_FROM_MS] before [startMs] until [stopMs].
   */
  fun tells(startMs: Long, stopMs: Long, nowMs: Long): Boolean =
    startMs - TELL_FROM_MS <= nowMs && nowMs < stopMs

  /** How long before a programme starts its alarm is aimed. */
  const val TELL_BY_MS = 60_000L

  /** A wait shorter than this is not shortened for an inexact alarm. */
  const val UNSTRETCHED_MS = 10_000L

  enum class Wake { CHANGED, AWAY, IN_FRONT }

  /**
   * Reminders to tell of now, reminders still waiting, and when next
   * to wake, if at all.
   */
  data class AlarmPlan<T>(val tell: List<T>, val carry: List<T>, val atMs: Long?)

  /**
   * What each present reminder is owed, and when next to stand the
   * process up.
   *
   * Reminders whose programme has stopped are dropped. When [wake] is
   * [Wake.AWAY], those that [tells] are told now and the rest carried;
   * when [Wake.IN_FRONT], only those more than [TELL_BY_MS] ahead are
   * carried; when [Wake.CHANGED], all are carried.
   */
  fun <T> plan(
    items: List<T>,
    start: (T) -> Long,
    stop: (T) -> Long,
    nowMs: Long,
    exact: Boolean,
    wake: Wake,
  ): AlarmPlan<T> {
    /**
     * Stopped programmes are dropped first, so they are never told, carried or given an alarm.
     */
    val current = items.filter { stop(it) > nowMs }
    val tell = if (wake == Wake.AWAY) current.filter { tells(start(it), stop(it), nowMs) } else emptyList()
    val carry = when (wake) {
      Wake.AWAY -> current - tell.toSet()
      // Reminders within TELL_BY_MS of their start, or already started, are neither told nor
      // carried when in front.
      Wake.IN_FRONT -> current.filter { start(it) - TELL_BY_MS > nowMs }
      Wake.CHANGED -> current
    }
    /**
     * atMs is null when nothing is carried or when every carried reminder has already started,
     * because alarmAt returns null for those.
     */
    return AlarmPlan(tell, carry, carry.mapNotNull { alarmAt(start(it), nowMs, exact) }.minOrNull())
  }

  /**
   * When to wake for a programme starting at [startMs], or null if it
   * has already started.
   *
   * The mark is [TELL_BY_MS] before the start, or now if that has
   * passed. An inexact alarm with a wait of at least [UNSTRETCHED_MS]
   * is aimed at four sevenths of the wait instead.
   */
  fun alarmAt(startMs: Long, nowMs: Long, exact: Boolean): Long? {
    if (startMs <= nowMs) return null
    val mark = startMs - TELL_BY_MS
    val wait = mark - nowMs
    // Example with start 130_000 and now 0: the mark is 70_000 and the wait is 70_000. An exact
    // alarm aims at 70_000, and an inexact one at 0 + 70_000 * 4 / 7 = 40_000. With start 65_000
    // the wait is 5_000, which is below UNSTRETCHED_MS, so the alarm aims at the mark, 5_000.
    return when {
      // A start less than TELL_BY_MS away gives a mark that has already passed, so the alarm is
      // aimed at now.
      wait <= 0 -> nowMs
      exact || wait < UNSTRETCHED_MS -> mark
      else -> nowMs + wait * 4 / 7
    }
  }
}
