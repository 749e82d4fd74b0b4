/*
 * Turns the real progress of one opening or stall into a pie fraction, a smoothed drawn value and
 * a status label. Callers report events through plan, route, enter, restart, search, buffered and
 * finish, then call tick once per frame. tick derives best from time spent in the current stage
 * and from buffer fill, moves drawn toward it and picks the words. A restart keeps best as base
 * and spreads the remaining share over the stages from the new one onward.
 */
package app.belnotia.core.playback

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * La cara honesta de una carga: el avance de UN solo recorrido y las palabras que lo acompañan.
 *
 * No es una animación. Mide en qué etapa está la apertura o el rebufo y fracciona el pastel en
 * etapas de peso fijo más la descarga del búfer.
 *
 * El avance es monótono respecto a [tick]: solo crece. Un re-Open o un rebufo retrasan, no
 * vacían: lo ya ganado queda como base y el resto se reparte entre las etapas que faltan.
 */
class LoadMeter private constructor(
    private val needMs: Long,
    nowMs: Long,
    first: LoadStage,
) {
    /** Por dónde está viajando la imagen ahora. */
    var route: LoadRoute = LoadRoute.INTERNET
        private set
    var stage = first
        private set
    /**
     * Known good total time for the channel. A value of 0 means unknown, which turns off scaling
     * in expected and the history branch of etaSeconds.
     */
    private var historyMs = 0L
    /**
     * Start of the current stage; target measures the time spent in the stage from here.
     */
    private var stageAt = nowMs
    private val openedAt = nowMs

    /**
     * Progress already won before the last restart; target maps the remaining stages onto the
     * range from base to 1.
     */
    private var base = 0.0
    /**
     * First stage counted after the last restart; earlier stages are left out of the weight total.
     */
    private var from = first
    private var best = 0.0
    private var done = false

    /** El avance calculado, sin suavizar. */
    val fraction: Double get() = best

    /** El avance que se le muestra al usuario. Se mueve parejo hacia best, con velocidad acotada. */
    var drawn = 0.0
        private set
    /**
     * Time of the previous tick, used for the easing step.
     */
    private var lastTickAt = nowMs

    private var searching = false

    private var ahead = 0L
    /**
     * Time of the last buffer sample, or -1 before the first one; rate and rateSince also use -1
     * to mean not yet measured.
     */
    private var aheadAt = -1L
    /**
     * Buffer growth in buffered milliseconds per wall-clock millisecond, smoothed.
     */
    private var rate = -1.0
    private var rateSince = -1L

    /**
     * Declared after route, stage and searching because wordsNow reads them during construction.
     */
    private var said: LoadWords = wordsNow()
    private var saidAt = nowMs
    /**
     * Stays false until the first tick, so the first change of words is not held back.
     */
    private var ticked = false

    /** La carga lleva al menos [SLOW_MS] sin terminar. */
    fun slow(nowMs: Long): Boolean = !done && nowMs - openedAt >= SLOW_MS

    /** La imagen ya llegó: el avance quedó completo. */
    val finished: Boolean get() = done

    /** La bitácora honesta de lo que el meter está mostrando ahora. */
    val words: LoadWords get() = said

    /** Ruta y tiempo bueno conocido: lo único que deja estimar el ETA con honestidad. */
    fun plan(route: LoadRoute, historyMs: Long) {
        this.route = route
        this.historyMs = max(0L, historyMs)
    }

    /** La ruta cambió a media apertura. Lo admite la bitácora; el avance no se toca: ninguna
     *  etapa se cumple de golpe. */
    fun route(route: LoadRoute) {
        this.route = route
    }

    /** Avanza a una etapa posterior del mismo intento; nunca retrocede. */
    fun enter(stage: LoadStage, nowMs: Long) {
        // Stages compare by declaration order (FIND < CONNECT < PREPARE < BUFFER), so an equal or
        // earlier stage is ignored.
        if (done || stage <= this.stage) return
        this.stage = stage
        stageAt = nowMs
    }

    /**
     * Otro Open de la misma apertura: se guarda lo ganado como base, se repone el reloj de la
     * etapa y se vuelve a contar desde ahí, nunca hacia atrás.
     */
    fun restart(stage: LoadStage, nowMs: Long) {
        if (done) return
        // Keeping best as base is what makes a restart delay the pie rather than empty it.
        base = best
        from = stage
        this.stage = stage
        stageAt = nowMs
        searching = false
        // Buffer samples are cleared so a rate from the previous try never feeds the ETA.
        ahead = 0L
        aheadAt = -1L
        rate = -1.0
        rateSince = -1L
    }

    /** Reinicia en FIND marcando que se está buscando el PC. */
    fun search(nowMs: Long) {
        restart(LoadStage.FIND, nowMs)
        // Set after restart, because restart clears searching.
        searching = true
    }

    /** Registra cuánto hay en el búfer por delante y estima la velocidad con que se llena. */
    fun buffered(aheadMs: Long, nowMs: Long) {
        if (done || aheadMs < 0L) return
        if (aheadMs > 0L) enter(LoadStage.BUFFER, nowMs)
        // Needs an earlier sample and a strictly later time, which also avoids dividing by zero.
        // Example: 500 ms ahead, then 1,100 ms ahead 300 ms later, gives 2.0.
        if (aheadAt >= 0L && nowMs > aheadAt) {
            val measured = (aheadMs - ahead).toDouble() / (nowMs - aheadAt)
            // A draining buffer gives a negative value and is skipped, leaving the estimate
            // unchanged. Example of smoothing: rate 2.0 and a new 1.0 give 1.7.
            if (measured >= 0) {
                rate = if (rate < 0) measured else rate * (1 - RATE_SMOOTHING) + measured * RATE_SMOOTHING
                // Marks the earlier sample of the first accepted measurement, so RATE_MIN_MS
                // counts from there.
                if (rateSince < 0) rateSince = aheadAt
            }
        }
        ahead = aheadMs
        aheadAt = nowMs
    }

    /**
     * Un cuadro del avance. Lee el reloj y solo agranda el avance. Cada palabra distinta se
     * mantiene al menos [WORDS_HOLD_MS], salvo la primera.
     */
    fun tick(nowMs: Long): Double {
        if (done) return 1.0
        // best never falls, and it stays below CEILING until finish.
        best = max(best, min(CEILING, target(nowMs)))
        // responde con la constante de tiempo, pero con techo: no salta y llega vivo
        val dt = max(0L, nowMs - lastTickAt)
        lastTickAt = nowMs
        val gap = best - drawn
        // Example: dt 100 ms with a gap of 0.5 gives 0.5×(1−e^−0.25) ≈ 0.11, but the cap of
        // 0.25×0.1 allows only 0.025, so drawn moves 0.025.
        if (gap > 0) drawn += min(gap * (1 - exp(-dt / SMOOTH_MS)), MAX_SPEED * dt / 1000)
        val now = wordsNow()
        // A new label replaces the old one only after WORDS_HOLD_MS, except before the first tick.
        if (now != said && (!ticked || nowMs - saidAt >= WORDS_HOLD_MS)) {
            said = now
            saidAt = nowMs
        }
        ticked = true
        return best
    }

    /** Imagen adentro: el avance queda completo. */
    fun finish() {
        done = true
        // drawn is not touched here; from now on tick returns 1.0 straight away.
        best = 1.0
    }

    /**
     * El tiempo restante, solo cuando se sabe mirar: de la medida real del búfer en formación, o,
     * en una apertura sin reintentos, del histórico del canal menos lo que va corrido. -1 si no
     * se sabe.
     */
    fun etaSeconds(nowMs: Long): Int {
        if (done) return -1
        val seconds = when {
            // The missing buffer divided by the fill rate gives the time left in milliseconds.
            stage == LoadStage.BUFFER && rate > 0 && rateSince >= 0 && nowMs - rateSince >= RATE_MIN_MS ->
                max(0L, needMs - ahead) / rate
            // History is used only when nothing was carried over: base is still 0 and counting
            // starts at FIND.
            historyMs > 0 && base == 0.0 && from == LoadStage.FIND ->
                (historyMs - (nowMs - openedAt)).toDouble()
            else -> return -1
        }
        if (seconds.isNaN() || seconds <= 0) return -1
        // Rounds milliseconds up to whole seconds, capped at an hour. Example: 22,100 ms becomes
        // 23 s, then 25; 95,000 ms becomes 95 s, then 120.
        val rounded = ((seconds + 999) / 1000).toLong().coerceAtMost(3600L).toInt()
        return when {
            rounded < ETA_MIN_S -> -1 // demasiado poco para anunciarlo
            rounded <= 10 -> rounded
            rounded <= 60 -> (rounded + 4) / 5 * 5
            else -> (rounded + 59) / 60 * 60
        }
    }

    /** La duración esperada de una etapa en esta ruta, escalada por el histórico del canal
     *  cuando se conoce, acotada entre [MIN_SCALE] y [MAX_SCALE]. */
    internal fun expected(stage: LoadStage): Double {
        val plain = route.expectedMs[stage.ordinal].toDouble()
        if (historyMs <= 0) return plain
        // The scale is the history divided by the route's sum. Example: INTERNET sums to 4,100 ms;
        // a history of 8,200 ms doubles CONNECT to 3,000 ms, while 41,000 ms is clamped to 3.0.
        return plain * (historyMs.toDouble() / route.expectedMs.sum()).coerceIn(MIN_SCALE, MAX_SCALE)
    }

    /** Fracción objetivo: las etapas pasadas desde [from] más el avance dentro de la actual,
     *  repartidas sobre lo que queda por encima de [base]. */
    private fun target(nowMs: Long): Double {
        val t = max(0L, nowMs - stageAt).toDouble()
        val within = if (stage == LoadStage.BUFFER) {
            // A needMs of 0 counts the buffer as full.
            val bytes = if (needMs > 0) min(1.0, ahead.toDouble() / needMs) else 1.0
            BYTES_SHARE * bytes + (1 - BYTES_SHARE) * part(t, expected(stage))
        } else part(t, expected(stage))
        val stages = LoadStage.entries.filter { it >= from }
        val total = stages.sumOf { it.weight }
        val passed = stages.filter { it < stage }.sumOf { it.weight }
        // Example: from FIND with base 0, in CONNECT at a quarter of its expected time, within is
        // 0.5 and p = (0.15 + 0.075)/1.0 = 0.225. After a restart at PREPARE with base 0.4, the
        // total is 0.7 and the same point gives 0.4 + 0.6×0.05/0.7 ≈ 0.443.
        val p = (passed + stage.weight * within) / total
        return base + (1 - base) * p
    }

    private fun wordsNow(): LoadWords = when (stage) {
        // INTERNET always shows the server label, whatever searching is.
        LoadStage.FIND -> when {
            route == LoadRoute.INTERNET -> LoadWords.CONNECTING_SERVER
            searching -> LoadWords.SEARCHING_PC
            else -> LoadWords.CONNECTING_PC
        }
        LoadStage.CONNECT -> if (route == LoadRoute.INTERNET) LoadWords.CONNECTING_SERVER else LoadWords.CONNECTING_PC
        LoadStage.PREPARE -> LoadWords.PREPARING
        LoadStage.BUFFER -> LoadWords.LOADING
    }

    companion object {
        const val CEILING = 0.99           // el pastel cierra solo cuando hay imagen de verdad
        const val BYTES_SHARE = 0.9        // del tramo del búfer: descarga real, no tiempo
        const val SMOOTH_MS = 400.0        // constante de acercamiento: visible, nunca brusco
        const val MAX_SPEED = 0.25         // y con techo: como mucho 0.25 por segundo
        const val SLOW_MS = 6_000L         // a partir de aquí la carga cuenta como lenta
        const val ETA_MIN_S = 3            // por debajo no se anuncia el tiempo restante
        const val WORDS_HOLD_MS = 700L     // lo justo para leer
        const val RATE_MIN_MS = 1_000L     // medir antes es adivinar
        private const val RATE_SMOOTHING = 0.3
        private const val MIN_SCALE = 0.5
        private const val MAX_SCALE = 3.0

        /** Una apertura que parte de cero. */
        fun opening(needMs: Long, nowMs: Long) = LoadMeter(needMs, nowMs, LoadStage.FIND)

        /** Una detención a media reproducción: empieza directamente en el búfer. */
        fun stall(needMs: Long, nowMs: Long) = LoadMeter(needMs, nowMs, LoadStage.BUFFER)

        /** Avance dentro de una etapa: la mitad a expected/4, acercándose a 1 sin llegar. */
        fun part(t: Double, expected: Double): Double = if (expected <= 0) 1.0 else t / (t + expected / 4.0)
    }
}
