package app.belnotia.core.input

/** Efeito de alto nível devolvido a cada evento processado. */
sealed interface InputOutcome {

    /** Ação semântica resultante da entrada; `isRepeat` indica repetição. */
    data class Action(val action: SemanticAction, val isRepeat: Boolean) : InputOutcome

    /** Feedback de dígitos parciais/confirmados para salto por número de canal. */
    data class ChannelNumber(val digits: String, val committed: Boolean) : InputOutcome

    /** Passos de rolagem acumulados. */
    data class Scroll(val steps: Int) : InputOutcome

    /** Pedido para ativar o alvo indicado, se houver. */
    data class Activate(val targetId: String?) : InputOutcome

    /** Texto produzido pela entrada. */
    data class Text(val text: String) : InputOutcome

    /** A modalidade vigente mudou. */
    data class ModalityChanged(val from: Modality, val to: Modality) : InputOutcome

    /** Pedido para restaurar o foco no alvo indicado, se houver. */
    data class RestoreFocus(val targetId: String?) : InputOutcome
}
