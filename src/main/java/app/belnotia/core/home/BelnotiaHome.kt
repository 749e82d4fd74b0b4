package app.belnotia.core.home

import app.belnotia.core.security.Sha256
import app.belnotia.core.sync.MiniJson
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Belnotia HOME SERVER — descoberta na LAN via mDNS/DNS-SD.
 *
 * Anunciamos o serviço `_belnotia._tcp.local` com IPv4 + TXT `id=` (identidade do servidor) e
 * o navegamos pra achar "servidores Belnotia ao redor".
 *
 * O mDNS é um DNS por UDP, então ESCREVEMOS o pacote de resposta à mão (bytes) e LEMOS o de forma tolerante
 * (compressão de nomes, ignora RR desconhecidos).
 */
object BelnotiaHome {

    // ────────────────────────────────────────────────────────────────────────────────────────────────
    // 1) LISTA LOCAL — URL permanente: `bhome://<id>?n=…&a=…&t=…&f=…`.
    //    O `id` casa com o do mDNS; o `f` é a impressão SHA-256 da TLS — opcional: sem ele, conecta em HTTP comum.
    // ────────────────────────────────────────────────────────────────────────────────────────────────

    const val SCHEME = "bhome://"
    /** Tipo DNS-SD do Belnotia (mDNS). */
    const val SERVICE = "_belnotia._tcp.local"
    /** Porta HTTP do servidor do HOME SERVER. */
    const val PORT = 47474
    /**
     * Path prefix of the HTTP API; playUrl builds file URLs as base + API + "/file/<root>/<path>".
     */
    const val API = "/belnotia/v1"
    /** Versão do protocolo anunciada no mDNS. */
    const val VERSION = 1
    /** Link de item: `bhome://` sem `?`. */
    fun isItem(url: String) = url.startsWith(SCHEME) && !url.contains('?')

    /**
     * Monta a URL de conexão. O `fingerprint` só entra (`&f=`) se for uma impressão SHA-256 válida.
     */
    fun url(serverId: String, name: String, address: String, token: String, fingerprint: String? = null): String {
        // An invalid or null fingerprint yields an empty suffix, so the link carries no `f` and
        // base() falls back to http.
        val f = fingerprint?.let { fingerprintOf(it) }?.let { "&f=$it" }.orEmpty()
        // The id is lowercased so serverId() and ownedUrl comparisons match. Each value goes
        // through pctEncode and param() reverses it with pctDecode, so an `&` or `?` inside a
        // value cannot split the query.
        return "$SCHEME${serverId.lowercase()}?n=${pctEncode(name)}&a=${pctEncode(address)}&t=${pctEncode(token)}${f}"
    }

    /** É LINK DE LISTA (`bhome://<id>?...`) — o formato é derivado do SCHEME, um só lugar. */
    fun isList(url: String) = url.startsWith(SCHEME) && url.contains('?')
    fun serverId(url: String): String? =
        url.takeIf { it.startsWith(SCHEME) }?.removePrefix(SCHEME)?.substringBefore('?')?.substringBefore('/')
            ?.lowercase()?.ifEmpty { null }
    /**
     * A link without `?` splits to a single empty string and never matches. With duplicate keys
     * the first one wins. An empty value becomes null.
     */
    private fun param(url: String, key: String): String? =
        url.substringAfter('?', "").split('&').firstOrNull { it.startsWith("$key=") }
            ?.substringAfter('=')?.let { pctDecode(it) }?.ifEmpty { null }
    fun name(url: String) = param(url, "n")
    fun address(url: String) = param(url, "a")
    fun token(url: String) = param(url, "t")
    /**
     * The pin is re-validated on every read, so a malformed `f` counts as absent.
     */
    fun fingerprint(url: String): String? = param(url, "f")?.let(::fingerprintOf)
    /** Mantém identidade/nome/token, trocando só HOST:PORTA. Sem pin, o link fica sem `f`. */
    fun moved(url: String, address: String, pin: String? = fingerprint(url)): String =
        url(serverId(url).orEmpty(), name(url).orEmpty(), address, token(url).orEmpty(), pin)

    /** Normaliza uma impressão SHA-256 (com ou sem `:`) em 64 hex minúsculos; `null` se inválida. */
    fun fingerprintOf(text: String): String? {
        // "AB:cd:…" with 32 byte pairs loses its colons and becomes 64 lowercase hex characters;
        // any other length or character gives null.
        val hex = text.trim().replace(":", "").lowercase()
        return hex.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
    }

    /** Raiz HTTP(S): HTTPS quando há pin. `null` = link sem endereço. */
    fun base(listUrl: String): String? {
        val a = address(listUrl) ?: return null
        // The scheme follows only from whether a valid pin is present, not from the port in the
        // address.
        return (if (fingerprint(listUrl) != null) "https://" else "http://") + a
    }
    /**
     * List links and item links of the same server give the same key, "bhome:<id>".
     */
    fun key(url: String) = serverId(url)?.let { "bhome:$it" }
    /** Link permanente do item. `/` é separador REAL da árvore; cada segmento viaja percent-encoded. */
    fun item(serverId: String, root: String, path: String): String {
        // Empty segments are dropped, so "/a//b/" becomes "a/b". Segments are encoded one by one,
        // so only the real separators stay as `/`.
        val segments = path.split('/').filter { it.isNotEmpty() }.joinToString("/") { pctEncode(it) }
        // An empty path leaves a trailing `/`, which itemPath rejects as an empty path.
        return "$SCHEME${serverId.lowercase()}/$root/$segments"
    }
    fun itemPath(url: String): Pair<String, String>? {
        if (!isItem(url)) return null
        // Skips the server id up to the first `/`; what follows is "<root>/<path>".
        val rest = url.removePrefix(SCHEME).substringAfter('/', "")
        val root = rest.substringBefore('/')
        val path = rest.substringAfter('/', "")
        // Each segment is decoded separately, so an encoded `/` inside a name stays inside its
        // segment after decoding. A missing root or path gives null.
        return if (root.isEmpty() || path.isEmpty()) null
        else root to path.split('/').joinToString("/") { pctDecode(it) }
    }
    /** URL autenticada (`/file/...?t=`) de um item; a biblioteca guarda só o link. */
    fun playUrl(itemUrl: String, listUrl: String): String? {
        // Any missing piece (item path, address or token) makes the whole result null.
        val (root, path) = itemPath(itemUrl) ?: return null
        val base = base(listUrl) ?: return null
        val token = token(listUrl) ?: return null
        // The decoded path is re-encoded per segment, the inverse of itemPath.
        val encoded = path.split('/').joinToString("/") { pctEncode(it) }
        return "$base$API/file/$root/$encoded?t=${pctEncode(token)}"
    }
    /** Id curto da raiz: FNV-1a 64 do caminho normalizado, em base32. */
    fun rootId(absolutePath: String): String {
        // FNV-1a 64 offset basis as a signed Long; the multiplication wraps mod 2^64, as the hash
        // requires.
        var h = 0xcbf29ce484222325uL.toLong()
        // Trailing separators are trimmed and case is folded, so "C:\Media\" and "c:\media" give
        // the same id.
        absolutePath.trimEnd('\\', '/').lowercase().encodeToByteArray().forEach {
            // Masks the signed byte to 0..255 before the xor.
            h = h xor (it.toLong() and 0xffL)
            h *= 0x100000001b3L
        }
        // Keeps the top 40 bits (64 − 24), which fill exactly 8 base32 characters of 5 bits each.
        return base32(h.toULong().shr(24).toLong(), 8)
    }
    /** Host fora de host:porta, inclusive IPv6 entre colchetes. */
    fun hostOf(address: String) =
        if (address.startsWith("[")) address.substringBefore(']') + "]" else address.substringBeforeLast(':')

    // ────────────────────────────────────────────────────────────────────────────────────────────────
    // 1.1) PAREAMENTO — nonce, compromisso e código de emparelhamento do HOME SERVER.
    // ────────────────────────────────────────────────────────────────────────────────────────────────

    /** Domínio fixo dos hashes de pareamento. */
    private const val PAIR_DOMAIN = "belnotia-home/pair/v1"

    /** Nonce aleatório de 128 bits, em hex. */
    fun newPairNonce(random: Random): String =
        random.nextBytes(16).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    /**
     * Accepts 32 to 64 lowercase hex characters. Uppercase is rejected here, although pairCommit
     * lowercases its input.
     */
    fun isPairNonce(nonce: String) = nonce.length in 32..64 && nonce.all { it in '0'..'9' || it in 'a'..'f' }
    /**
     * SHA-256 over a domain-separated string, so the commit cannot collide with hashes of the code
     * material.
     */
    fun pairCommit(nonce: String): String =
        Sha256.hex((PAIR_DOMAIN + "/commit\n" + nonce.lowercase()).encodeToByteArray())

    /** Código de 4 dígitos derivado da impressão + id + nonce + requisição. */
    fun pairCodeFor(fingerprint: String?, serverId: String, nonce: String, request: String): String {
        // Fields are joined with newlines. A missing or invalid pin adds an empty line, so both
        // sides must agree on whether a pin is present. Lowercasing keeps case differences out of
        // the code.
        val material = listOf(
            "$PAIR_DOMAIN/code", fingerprint?.let(::fingerprintOf).orEmpty(),
            serverId.lowercase(), nonce.lowercase(), request.lowercase(),
        ).joinToString("\n")
        val d = Sha256.digest(material.encodeToByteArray())
        // The first four digest bytes are read big-endian into a non-negative Long (0..2^32−1).
        val n = ((d[0].toLong() and 0xff) shl 24) or ((d[1].toLong() and 0xff) shl 16) or
            ((d[2].toLong() and 0xff) shl 8) or (d[3].toLong() and 0xff)
        // n = 123456789 gives 6789, "6789"; n = 42 gives "0042".
        return (n % 10000).toString().padStart(4, '0')
    }
    private const val B32 = "abcdefghijklmnopqrstuvwxyz234567"
    /**
     * Fills from the right with the low 5 bits, so the output is big-endian and fixed width. Bits
     * beyond chars×5 are dropped, and ushr keeps sign bits out.
     */
    private fun base32(value: Long, chars: Int): String {
        val out = CharArray(chars)
        var v = value
        for (i in chars - 1 downTo 0) {
            out[i] = B32[(v and 31).toInt()]
            v = v ushr 5
        }
        return String(out)
    }

    /**
     * 32 bytes become 64 lowercase hex characters.
     */
    fun newToken(random: Random = SecureRandom().asKotlinRandom()): String =
        random.nextBytes(32).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    /**
     * 60 bits make 12 characters (ushr 4) and 20 bits make 4 more (ushr 44), so the id has 16
     * characters. The default source is Random.Default, unlike newToken.
     */
    fun newServerId(random: Random = Random.Default): String =
        base32(random.nextLong() ushr 4, 12) + base32(random.nextLong() ushr 44, 4)
    /** Código de pareamento de 4 dígitos (0000–9999). */
    fun pairCode(random: Random = SecureRandom().asKotlinRandom()): String =
        random.nextInt(0, 10000).toString().padStart(4, '0')

    // ────────────────────────────────────────────────────────────────────────────────────────────────
    // 1.2) ÍNDICE REMOTO — JSON da raiz do home server.
    //      Cada vídeo diz COMO ABRIR (`url` permanente). Áudios, legendas, pôster e fanart ficam em `x`.
    // ────────────────────────────────────────────────────────────────────────────────────────────────

    /** Biblioteca lida do JSON do servidor. */
    class Library(
        val id: String,
        val name: String,
        val generation: String,
        val truncated: Boolean,
        val videos: List<HomeVideo>,
    )

    /**
     * Null fields are passed to MiniJson as they are. The extras are encoded and then parsed back,
     * so `x` is nested as a JSON object rather than a string; parseLibrary reverses this.
     */
    fun libraryJson(id: String, name: String, generation: String, truncated: Boolean, videos: List<HomeVideo>): String =
        MiniJson.write(mapOf(
            "id" to id, "name" to name, "generation" to generation, "truncated" to truncated,
            "videos" to videos.map {
                // Extras of a video in their own type; only a non-empty set is written.
                val x = HomeExtras.of(it)
                mapOf(
                    "key" to it.key,
                    "title" to it.title,
                    "group" to it.group,
                    "url" to it.url,
                    "seconds" to it.seconds,
                    "art" to it.art,
                    "folders" to it.folders,
                    // `x` só vai quando há extras.
                    "x" to if (x.isEmpty) null else MiniJson.parse(x.encode()),
                )
            },
        ))

    /** JSON malformado ou sem `id` cai em `null`; itens de outro servidor são descartados. */
    fun parseLibrary(json: String): Library? {
        // Any parse exception or a non-object root gives null.
        val root = runCatching { MiniJson.parse(json) }.getOrNull() as? Map<*, *> ?: return null
        val id = root["id"] as? String ?: return null
        // An entry is dropped if it is not an object, lacks `url`, `key` or `title`, or its url is
        // not an item link of this same server id.
        val videos = (root["videos"] as? List<*>).orEmpty().mapNotNull videos@{ entry ->
            val v = entry as? Map<*, *> ?: return@videos null
            val url = v["url"] as? String ?: return@videos null
            if (!isItem(url) || serverId(url) != id.lowercase()) return@videos null
            // `x` is written back to text and decoded by HomeExtras. A missing or non-object `x`
            // gives empty extras.
            val x = (v["x"] as? Map<*, *>)
                ?.let { HomeExtras.decode(MiniJson.write(it)) }
                ?: HomeExtras()
            HomeVideo(
                key = v["key"] as? String ?: return@videos null,
                title = v["title"] as? String ?: return@videos null,
                group = v["group"] as? String ?: "",
                url = url,
                seconds = (v["seconds"] as? Number)?.toInt(),
                art = ownedUrl(id, v["art"] as? String),
                folders = (v["folders"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
                audios = x.audios.filter { ownedUrl(id, it.url) != null },
                poster = ownedUrl(id, x.poster),
                fanart = ownedUrl(id, x.fanart),
                otherTitle = x.otherTitle,
                subtitles = x.subtitles.filter { ownedUrl(id, it.url) != null },
            )
        }
        // The id is lowercased to match serverId(). `truncated` is set only by a literal boolean
        // true; a string "true" does not count.
        return Library(
            id.lowercase(),
            root["name"] as? String ?: "",
            root["generation"] as? String ?: "",
            root["truncated"] == true,
            videos,
        )
    }

    // ────────────────────────────────────────────────────────────────────────────────────────────────
    // 2) mDNS — montar o pacote de RESPOSTA e ler o de descoberta.
    // ────────────────────────────────────────────────────────────────────────────────────────────────

    data class Found(
        val address: String,
        val name: String,
        val id: String,
        val fingerprint: String? = null,
        /** Porta TLS, anunciada SEPARADA da HTTP. */
        val tls: Int = 0,
    ) {
        /**
         * Needs both a TLS port and a pin. The host keeps IPv6 brackets through hostOf.
         */
        val secureAddress: String? get() = if (tls > 0 && fingerprint != null) "${hostOf(address)}:$tls" else null
    }

    /** Monta uma consulta mDNS PTR pelo serviço Belnotia. */
    fun mdnsQuery(): ByteArray {
        val out = mutableListOf<Byte>()
        // The 12-byte header has every count zero except qdcount.
        repeat(4) { out.add(0) }                                   // id=0 + flags=0
        out.add(0); out.add(1)                                     // qdcount=1
        repeat(6) { out.add(0) }                                   // an/ns/ar = 0
        writeName(out, SERVICE)
        out.add(0); out.add(12)                                    // QTYPE PTR
        // The high bit of the class asks for a unicast reply (QU).
        out.add((0x80).toByte()); out.add(1)                       // QU + IN (pede unicast de volta)
        return out.toByteArray()
    }

    /** O datagrama é uma consulta mDNS que pede o serviço Belnotia (PTR ou ANY)? */
    fun mdnsAsks(datagram: ByteArray): Boolean {
        // Rejects datagrams shorter than a header and responses (QR bit, the high bit of byte 2).
        if (datagram.size < 12 || datagram[2].toInt() and 0x80 != 0) return false
        val r = Reader(datagram)
        var at = 12
        // Walks qdcount questions; each is a name followed by 2 bytes of type and 2 of class.
        repeat(r.u16(4)) {
            val (name, after) = r.name(at); at = after
            // A question cut short ends the scan with false.
            if (at + 4 > datagram.size) return false
            val type = r.u16(at)
            // 12 is PTR and 255 is ANY; the name is compared case-insensitively.
            if (name.equals(SERVICE, true) && (type == 12 || type == 255)) return true
            at = after + 4
        }
        return false
    }

    /** Monta o pacote de RESPOSTA mDNS desta instância (PTR + SRV + TXT `id=` + A). */
    fun mdnsAnswer(
        instance: String,
        host: String,
        ipv4: String,
        port: Int,
        serverId: String,
        fingerprint: String? = null,
        tlsPort: Int = 0,
    ): ByteArray {
        // Dots become spaces so the instance stays one label. Blank names fall back to "Belnotia",
        // and writeName still caps each label at 63 bytes.
        val name = instance.replace('.', ' ').take(60).ifBlank { "Belnotia" } + "." + SERVICE
        // Only letters, digits and hyphens stay; "My PC.lan" becomes "My-PC-lan".
        val hostLabel = host.replace(Regex("[^A-Za-z0-9-]"), "-").trim('-').ifEmpty { "belnotia" }
        val hostName = "$hostLabel.local"
        val out = mutableListOf<Byte>()
        // cabeçalho: id=0, flags=0x8400 (resposta autoritativa), qd=0, an=4, ns=0, ar=0
        out.add(0); out.add(0); out.add(0x84.toByte()); out.add(0)
        // The counts are big-endian: qd=0, an=4, ns=0, ar=0. The 4 must match the four record()
        // calls below.
        for (c in listOf(0, 4, 0, 0)) { out.add((c shr 8).toByte()); out.add(c.toByte()) }

        // Appends owner, type, class, TTL, a 16-bit rdlength taken from data.size, and then the
        // rdata.
        fun record(owner: String, type: Int, flush: Boolean, data: List<Byte>) {
            writeName(out, owner)
            out.add((type shr 8).toByte()); out.add(type.toByte())
            out.add((if (flush) 0x80 else 0).toByte()); out.add(1)     // class IN (+ cache-flush se único por nome)
            for (b in listOf(0, 0, 0, 120)) out.add(b.toByte())        // TTL 120s
            out.add((data.size shr 8).toByte()); out.add(data.size.toByte())
            out.addAll(data)
        }

        // PTR  _belnotia._tcp.local -> nome da instância
        val ptr = mutableListOf<Byte>(); writeName(ptr, name)
        // PTR goes without cache-flush, since the service name is shared by every instance.
        record(SERVICE, 12, false, ptr)

        // SRV  nome -> porta + host   (prioridade=0, peso=0, port, target)
        val srv = mutableListOf<Byte>(); repeat(4) { srv.add(0) }
        // SRV rdata starts with 4 zero bytes (priority, weight); the port follows big-endian.
        srv.add((port shr 8).toByte()); srv.add(port.toByte())
        writeName(srv, hostName)
        record(name, 33, true, srv)

        // TXT  id=..., v=1, fp=... e s=PORTA_TLS (os dois últimos só quando há).
        val txt = mutableListOf<Byte>()
        // Each TXT string gets one length byte. The fp value goes out as passed; the reader
        // normalizes it with fingerprintOf.
        listOfNotNull(
            "id=${serverId.lowercase()}", "v=$VERSION",
            fingerprint?.let { "fp=$it" },
            tlsPort.takeIf { it > 0 }?.let { "s=$it" },
        ).forEach { entry -> val b = entry.encodeToByteArray(); txt.add(b.size.toByte()); txt.addAll(b.toList()) }
        record(name, 16, true, txt)

        // A  host -> IPv4
        val a = ipv4.split('.').map { it.toInt().toByte() }
        record(hostName, 1, true, a)
        return out.toByteArray()
    }

    /** Lê os servidores anunciados numa resposta mDNS recebida. Tolerante: ignora RRs desconhecidos. */
    fun mdnsFound(answer: ByteArray): List<Found> {
        // Anything shorter than the 12-byte header holds nothing to read.
        if (answer.size < 12) return emptyList()
        val r = Reader(answer)
        var at = 12
        // Skips each question: its name plus 4 bytes.
        repeat(r.u16(4)) { at = r.name(at).second + 4 }            // pula o bloco de perguntas

        // Keeps the order in which instances arrive and drops repeats.
        val instances = LinkedHashSet<String>()
        val targets = HashMap<String, Pair<String, Int>>()          // instância(lower) -> (host, port)
        val ids = HashMap<String, String>()
        val fps = HashMap<String, String>()
        val tls = HashMap<String, Int>()                            // instância(lower) -> porta TLS segura
        val addrs = HashMap<String, String>()                       // host(lower) -> ipv4

        // Answer, authority and additional sections are scanned as one run, since SRV, TXT and A
        // can arrive in any of them.
        val total = r.u16(6) + r.u16(8) + r.u16(10)                // an + ns + ar
        repeat(total) {
            // Each bounds failure sets `at` to the end, so the remaining iterations fall through
            // here.
            if (at >= answer.size) return@repeat
            val (owner, p) = r.name(at); at = p
            if (at + 10 > answer.size) { at = answer.size; return@repeat }
            val type = r.u16(at); val rdlen = r.u16(at + 8); val rd = at + 10
            if (rd + rdlen > answer.size) { at = answer.size; return@repeat }
            when (type) {
                // Only PTRs owned by the Belnotia service add instances.
                12 -> if (owner.equals(SERVICE, true)) instances.add(r.name(rd).first)      // PTR
                // The port sits at rd+4 and the target name at rd+6; rdlen ≥ 7 guarantees the port
                // and at least one name byte.
                33 -> if (rdlen >= 7) targets[owner.lowercase()] = r.name(rd + 6).first to r.u16(rd + 4) // SRV
                16 -> {                                                                      // TXT
                    var i = rd
                    while (i < rd + rdlen) {
                        val len = answer[i].toInt() and 0xff
                        // The last string is clamped to the end of the rdata. A later entry with
                        // the same key overwrites an earlier one.
                        val entry = answer.copyOfRange(i + 1, minOf(i + 1 + len, rd + rdlen)).decodeToString()
                        if (entry.startsWith("id=")) ids[owner.lowercase()] = entry.removePrefix("id=").lowercase()
                        // An invalid fp is ignored, and the TLS port is kept only within 1..65535.
                        if (entry.startsWith("fp=")) fingerprintOf(entry.removePrefix("fp="))?.let { fps[owner.lowercase()] = it }
                        if (entry.startsWith("s=")) entry.removePrefix("s=").toIntOrNull()?.takeIf { it in 1..65535 }
                            ?.let { tls[owner.lowercase()] = it }
                        i += 1 + len
                    }
                }
                1 -> if (rdlen == 4) {                                                       // A
                    // Four rdata bytes are printed unsigned and dotted, keyed by the lowercased
                    // host.
                    addrs[owner.lowercase()] = (0 until 4).joinToString(".") { (answer[rd + it].toInt() and 0xff).toString() }
                }
            }
            // Moves past rdlength whatever the type, which is how unknown records are skipped.
            at = rd + rdlen
        }
        return instances.mapNotNull { inst ->
            val (host, port) = targets[inst.lowercase()] ?: return@mapNotNull null
            val ip = addrs[host.lowercase()] ?: return@mapNotNull null
            val sid = ids[inst.lowercase()] ?: return@mapNotNull null   // sem id, descarta
            Found("$ip:$port", inst.removeSuffix(".$SERVICE"), sid, fps[inst.lowercase()], tls[inst.lowercase()] ?: 0)
        }
    }

    /** Codifica um nome DNS (labels com tamanho + terminador 0) — sem compressão de saída. */
    private fun writeName(out: MutableList<Byte>, name: String) {
        // Empty labels are skipped, since a zero length byte would end the name early.
        for (label in name.split('.').filter { it.isNotEmpty() }) {
            // 63 is the largest label length that leaves the two top bits clear, so they are not
            // read as a pointer.
            val b = label.encodeToByteArray().let { if (it.size > 63) it.copyOf(63) else it }
            out.add(b.size.toByte()); out.addAll(b.toList())
        }
        // The zero byte ends the name.
        out.add(0)
    }

    /** A URL só vive nesta lista se o MESMO server id for dono. */
    private fun ownedUrl(id: String, u: String?): String? =
        u?.takeIf { isItem(it) && serverId(it) == id.lowercase() }

    /** Leitor tolerante: decodifica nomes DNS com compressão (ponteiros), sem lançar em lixo. */
    private class Reader(val b: ByteArray) {
        /**
         * Reads past the end give 0, so a truncated header yields zero counts.
         */
        fun u16(i: Int): Int = if (i + 1 < b.size) ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff) else 0
        /**
         * Returns the dotted name and the offset just after it in the record.
         */
        fun name(start: Int): Pair<String, Int> {
            val parts = mutableListOf<String>()
            // After a pointer, the offset to return is the 2 bytes after the first pointer, not
            // the end of the target name. The guard allows at most 20 pointer jumps, so a looping
            // pointer chain still stops.
            var p = start; var jumped = -1; var guard = 0
            while (true) {
                if (p >= b.size) break
                val len = b[p].toInt() and 0xff
                when {
                    len == 0 -> { p++; break }
                    len and 0xc0 == 0xc0 -> {                       // ponteiro de compressão
                        // A pointer missing its second byte ends the name with what was read so
                        // far.
                        if (p + 1 >= b.size || ++guard > 20) break
                        if (jumped < 0) jumped = p + 2
                        p = ((len and 0x3f) shl 8) or (b[p + 1].toInt() and 0xff)
                    }
                    else -> {
                        // A label running past the buffer ends the name; the partial result still
                        // comes back.
                        if (p + 1 + len > b.size) break
                        parts.add(b.copyOfRange(p + 1, p + 1 + len).decodeToString())
                        p += 1 + len
                    }
                }
            }
            return parts.joinToString(".") to (if (jumped >= 0) jumped else p)
        }
    }
}
