package io.github.quasaza.pikpak

/**
 * Instant rapid-upload ([PikPakClient.instantCreate]) could not import the content because
 * PikPak does not hold the hash; [phase] names the step that failed.
 *
 * The content needs a real upload (or an offline task) instead.
 */
class InstantContentUnavailableException(
    private val gcid: String,
    private val fileName: String,
    private val phase: String
) :
    PikPakException(-1, "instantCreate: PikPak does not hold hash $gcid (phase=$phase); " +
            "$fileName needs a real upload or an offline task")
