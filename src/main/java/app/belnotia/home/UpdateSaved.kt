package app.belnotia.home

/** O que o agendador deixa no arquivo entre uma execução e outra da belnotia. */
data class UpdateSaved(
    val auto: Boolean = true,
    /** Quando conferiu pela última vez. */
    val checkedAt: Long = 0,
    /** Última versão vista, por peça. */
    val found: Map<String, Long> = emptyMap(),
    /** Contagem de falhas, por peça. */
    val failures: Map<String, Int> = emptyMap(),
    /** Uma atualização em andamento. */
    val pending: Pending? = null,
    /** A última atualização que aconteceu. */
    val done: Done? = null,
)
