package app.belnotia.core.playback

/** La clase de motivo por la que un video no se reprodujo. */
enum class FailureKind {
    /** El teléfono no está conectado a ninguna red. */
    NO_INTERNET,
    /** Hay red pero no se pudo alcanzar el servidor. */
    UNREACHABLE,
    /** El servidor tardó demasiado en responder. */
    TIMEOUT,
    /** El servidor contestó y RECHAZÓ el acceso (401/403/429/456/458/509). A diferencia de
     *  [NOT_FOUND], la ruta existe: se negó el acceso. */
    REFUSED,
    /** El servidor respondió que el medio no existe en esa ruta (404/410). */
    NOT_FOUND,
    /** El servidor dijo estar fallando (5xx). */
    SERVER,
    /** El archivo existe pero está dañado. */
    DAMAGED,
    /** Se pudo abrir pero el dispositivo no tiene códec que lo decodifique. */
    UNSUPPORTED,
    /** El decodificador del dispositivo no pudo inicializar el video. Se distingue de
     *  [UNSUPPORTED], donde no hay códec para el formato. */
    DECODER,
    /** El contenido exige DRM y el dispositivo no puede hacerse cargo. */
    DRM,
    /** Un stream en vivo quedó demasiado atrás de la emisión. */
    BEHIND_LIVE,
    /** Se abrió pero se cortó a mitad de camino. */
    UNSTABLE,
    /** Señal observable ausente o insuficiente para no inventar el motivo. */
    UNKNOWN
}
