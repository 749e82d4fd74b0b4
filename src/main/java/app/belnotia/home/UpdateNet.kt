package app.belnotia.home

import java.nio.file.Path

/** Como o agendador baixa: a rede é isto, substituível por um fake nos testes. */
interface UpdateNet {
    /** O texto da URL, ou null se não deu para obtê-lo. */
    fun text(url: String): String?

    /** Baixa [url] para [to], com teto de [max] bytes, anunciando bytes acumulados em [progress].
     *  Devolve se deu certo. */
    fun download(url: String, to: Path, max: Long, progress: (Long) -> Unit): Boolean
}
