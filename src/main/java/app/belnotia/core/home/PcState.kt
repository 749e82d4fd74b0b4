/*
 * Holds the home PC's status and power-control logic as pure functions, with no shared state. json
 * writes a Status that parse reads back; parse drops, caps and defaults whatever it cannot trust,
 * and Lan.encode and Lan.decode do the same for the LAN record. A power request is built with
 * powerPath and its HTTP reply is mapped by outcome. The waking and addressing helpers only accept
 * hosts that HomeKnock.onOwnNetwork places on one of the given own networks.
 */
package app.belnotia.core.home

import app.belnotia.core.playback.HomeKnock
import app.belnotia.core.sync.MiniJson

/**
 * The home PC's status and power control: the wire format, its parsing and
 * the small rules around waking it and asking it to sleep or shut down.
 */
object PcState {
    const val ROUTE = "/pc"

    const val POWER = "/pc/power"

    /**
     * Fallback limit that awayMax returns when the PC states no valid limit.
     */
    const val AWAY_MAX = 3

    const val SAY_AGE_MS = 10_000L

    const val WATCH_MS = 10_000L

    const val HOME_CONNECT_MS = 1_500

    const val HOME_LOOK_MS = 2_500L

    const val WAKE_POLL_MS = 2_000L

    const val WAKE_RESEND_MS = 20_000L

    const val WAKE_WAIT_MS = 120_000L

    /**
     * Human-readable size: divided by 1024 from 1000 up, one decimal below
     * 100 of a unit, whole numbers above; a trailing zero decimal is dropped.
     * Below 1000 the plain byte count is shown.
     */
    fun size(bytes: Long, decimal: Char = ','): String {
        val units = listOf("B", "KB", "MB", "GB", "TB", "PB")
        var v = bytes.coerceAtLeast(0).toDouble()
        var u = 0
        // Divides by 1024 until the value drops below 1000, so 1000 to 1023 bytes already count as
        // about 1 KB; the loop stops at PB.
        while (v >= 1000 && u < units.lastIndex) { v /= 1024; u++ }
        if (u == 0) return "$bytes B"
        // Rounded once to tenths; from 100 up only the whole part is shown.
        val tenths = kotlin.math.round(v * 10).toLong()
        // For example, 1536 becomes 1.5 KB, so tenths is 15 and the text is "1,5". 102400 is
        // exactly 100 KB, so tenths is 1000 and the text is "100".
        val text = if (tenths >= 1000) "${tenths / 10}" else "${tenths / 10}$decimal${tenths % 10}"
        // Only drops a zero decimal: 1000 bytes is 0.977 KB, which rounds to "1,0" and prints as
        // "1 KB".
        return "${text.removeSuffix("${decimal}0")} ${units[u]}"
    }

    enum class Action(val word: String) {
        SLEEP("sleep"), OFF("off");

        companion object {
            /**
             * Input is trimmed and lowercased before matching, so " Sleep " gives SLEEP; null or
             * an unknown word gives null.
             */
            fun of(word: String?): Action? = entries.firstOrNull { it.word == word?.trim()?.lowercase() }
        }
    }

    /** One disk as the PC reports it. */
    data class Disk(val drive: String, val label: String, val free: Long, val total: Long)

    /** What is known about the PC's power state. */
    enum class Known { ON, SILENT, ASLEEP, OFF }

    /** The PC's place on the LAN; at least a MAC or an IP. */
    data class Lan(val mac: String?, val ip: String?, val broadcast: String?, val wifi: Boolean = false) {
        /** JSON form, read back by [decode]. */
        fun encode(): String = MiniJson.write(mapOf("mac" to mac, "ip" to ip, "broadcast" to broadcast, "wifi" to wifi))

        companion object {
            // Null text, unparseable JSON, a non-object or a record that from rejects all give
            // null.
            fun decode(text: String?): Lan? =
                text?.let { (runCatching { MiniJson.parse(it) }.getOrNull() as? Map<*, *>)?.let(::from) }

            /** Keeps only a valid MAC and IPv4 addresses; null without both MAC and IP. */
            internal fun from(o: Map<*, *>): Lan? {
                // The MAC is run through WakeOnLan.mac and then macText, so it is stored in
                // macText's form; a null from either step drops it.
                val mac = (o["mac"] as? String)?.let(WakeOnLan::mac)?.let(WakeOnLan::macText)
                val ip = (o["ip"] as? String)?.takeIf(PcState::isV4)
                val broadcast = (o["broadcast"] as? String)?.takeIf(PcState::isV4)
                // wifi is true only when the JSON holds the boolean true.
                return if (mac == null && ip == null) null else Lan(mac, ip, broadcast, o["wifi"] == true)
            }
        }
    }

    /** The status the PC reports. */
    data class Status(
        val id: String,
        val name: String,
        val version: String,
        val upSeconds: Long,
        val bootSeconds: Long?,
        val playing: List<String>,
        val others: Int,
        val transcoding: Int,
        val disks: List<Disk>,
        val lan: Lan?,
        val actions: List<Action>,
        val control: Boolean = true,
    )

    /** Wire form of a status, as read by [parse]. */
    fun json(s: Status): String = MiniJson.write(mapOf(
        "id" to s.id,
        "name" to s.name,
        "version" to s.version,
        "up" to s.upSeconds,
        "boot" to s.bootSeconds,
        "playing" to s.playing,
        "others" to s.others,
        "transcoding" to s.transcoding,
        "disks" to s.disks.map { mapOf("drive" to it.drive, "label" to it.label, "free" to it.free, "total" to it.total) },
        "lan" to s.lan?.let { mapOf("mac" to it.mac, "ip" to it.ip, "broadcast" to it.broadcast, "wifi" to it.wifi) },
        "actions" to s.actions.map { it.word },
        "control" to s.control,
    ))

    /**
     * Parses a status. Null when the text is not a JSON object or has no id.
     * Disks without a positive total or a free size are dropped; strings and
     * lists are capped, and unknown actions are left out.
     */
    fun parse(json: String): Status? {
        val o = runCatching { MiniJson.parse(json) }.getOrNull() as? Map<*, *> ?: return null
        // The id is lowercased, so ids that differ only in case parse to the same id.
        val id = (o["id"] as? String)?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        // Non-object entries are skipped.
        val disks = (o["disks"] as? List<*>).orEmpty().mapNotNull { entry ->
            val d = entry as? Map<*, *> ?: return@mapNotNull null
            // A disk whose total is missing, zero, negative or at least 9e15 is dropped.
            val total = long(d["total"])?.takeIf { it > 0 } ?: return@mapNotNull null
            Disk((d["drive"] as? String).orEmpty().take(64), (d["label"] as? String).orEmpty().take(64),
                long(d["free"])?.coerceAtMost(total) ?: return@mapNotNull null, total)
        }.take(26)
        return Status(
            id = id,
            name = (o["name"] as? String).orEmpty().take(64),
            version = (o["version"] as? String).orEmpty().take(32),
            upSeconds = long(o["up"]) ?: 0L,
            bootSeconds = long(o["boot"]),
            playing = (o["playing"] as? List<*>).orEmpty().filterIsInstance<String>()
                .map { it.take(60) }.take(16),
            others = (long(o["others"]) ?: 0L).toInt(),
            transcoding = (long(o["transcoding"]) ?: 0L).toInt(),
            disks = disks,
            lan = (o["lan"] as? Map<*, *>)?.let(Lan::from),
            actions = (o["actions"] as? List<*>).orEmpty().mapNotNull { Action.of(it as? String) }.distinct(),
            control = o["control"] != false,
        )
    }

    /**
     * For example, SLEEP with force gives "/belnotia/v1/pc/power?do=sleep&force=1".
     */
    fun powerPath(action: Action, force: Boolean): String =
        "/belnotia/v1/pc/power?do=${action.word}${if (force) "&force=1" else ""}"

    /** A PC with other TVs watching refuses unless forced. */
    fun refuses(others: Int, force: Boolean): Boolean = others > 0 && !force

    /** Result of a power request, by HTTP status. */
    sealed class Outcome {
        data object Done : Outcome()
        data class Busy(val tvs: List<String>) : Outcome()
        data object Unsupported : Outcome()
        data object NotAllowed : Outcome()
        data object Failed : Outcome()
    }

    /**
     * Both 200 and 202 count as done.
     */
    fun outcome(status: Int, body: String?): Outcome = when (status) {
        200, 202 -> Outcome.Done
        403 -> Outcome.NotAllowed
        404, 501 -> Outcome.Unsupported
        // A 409 reply whose body cannot be parsed or has no "tvs" list still yields Busy, with an
        // empty list.
        409 -> Outcome.Busy((body?.let { runCatching { MiniJson.parse(it) }.getOrNull() } as? Map<*, *>)?.let { (it["tvs"] as? List<*>)?.filterIsInstance<String>() }.orEmpty())
        else -> Outcome.Failed
    }

    /** Waking needs a valid MAC and an IP on our own network. */
    fun canWake(lan: Lan?, own: List<String>): Boolean {
        val ip = lan?.ip
        // The stored MAC is validated again, and the IP must be on one of the own networks.
        return lan?.mac?.let(WakeOnLan::mac) != null && ip != null && HomeKnock.onOwnNetwork(ip, own)
    }

    /** Wake-on-LAN destinations: the limited broadcast, then the reported directed broadcast. */
    fun wakeTargets(lan: Lan?): List<String> =
        (listOf("255.255.255.255") + listOfNotNull(lan?.broadcast?.takeIf(::isV4))).distinct()

    /** Delay before checking that a power action took effect. */
    fun confirmAfterMs(action: Action): Long = if (action == Action.OFF) 25_000L else 10_000L

    /**
     * The PC's address on our own network: the reported LAN IP, else the
     * listed host, with the listed port. Null without a valid port or a host
     * on our network.
     */
    fun homeAddress(listAddress: String?, lan: Lan?, own: List<String>): String? {
        val address = listAddress ?: return null
        val port = address.substringAfterLast(':', "").toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val host = listOfNotNull(lan?.ip, BelnotiaHome.hostOf(address))
            .firstOrNull { HomeKnock.onOwnNetwork(it, own) } ?: return null
        return "$host:$port"
    }

    /** After the PC stops answering: asleep or off stays, anything else becomes silent. */
    fun silent(previous: Known?): Known =
        previous?.takeIf { it == Known.ASLEEP || it == Known.OFF } ?: Known.SILENT

    /** The away limit the PC stated: a whole number in 1..100, else [AWAY_MAX]. */
    fun awayMax(said: Any?): Int =
        (said as? Number)?.toDouble()?.takeIf { it in 1.0..100.0 && it == Math.floor(it) }?.toInt()
            ?: AWAY_MAX

    /**
     * A TV already counted is always admitted; any other TV is admitted only while others is below
     * max, so others 2 with max 3 admits and others 3 refuses.
     */
    fun awayAdmits(others: Int, counted: Boolean, max: Int): Boolean =
        counted || others < max

    /** Body of an away_full refusal. */
    fun awayFullJson(max: Int, watching: List<String>): String = MiniJson.write(
        mapOf("error" to "away_full", "max" to max, "watching" to watching),
    )

    /** Reads an away_full refusal: the limit and who is watching. */
    fun awayFull(body: String?): Pair<Int, List<String>>? {
        // A missing or unparseable body, or any error other than away_full, gives null.
        val o = body?.let { runCatching { MiniJson.parse(it) }.getOrNull() } as? Map<*, *> ?: return null
        if (o["error"] != "away_full") return null
        // The limit goes through awayMax, so an invalid max reads as AWAY_MAX; names are capped at
        // 60 characters and 16 entries, the same as playing in parse.
        return awayMax(o["max"]) to (o["watching"] as? List<*>).orEmpty().filterIsInstance<String>()
            .map { it.take(60) }.take(16)
    }

    /** A non-negative number below 9e15 as a Long, else null. */
    private fun long(v: Any?): Long? =
        ((v as? Number)?.toDouble())?.takeIf { it >= 0 && it < 9e15 }?.toLong()

    /** Dotted-quad IPv4 check. */
    internal fun isV4(s: String): Boolean {
        val p = s.split(".")
        return p.size == 4 && p.all { it.length in 1..3 && it.toIntOrNull() in 0..255 }
    }
}
