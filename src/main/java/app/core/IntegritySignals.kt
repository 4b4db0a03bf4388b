package app.core

/**
 * The text form of integrity signals exchanged with the licence server: constant names, sorted,
 * joined by commas; empty for none.
 */
object IntegritySignals {
    @JvmField val apkDigestFormat = Regex("[0-9a-f]{64}")
    private val names = IntegritySignal.values().map { it.name }.toSet()

    @JvmStatic
    fun encode(signals: Collection<IntegritySignal>): String = signals.map { it.name }.sorted().joinToString(",")

    @JvmStatic
    fun isValid(encoded: String): Boolean = encoded.isEmpty() || encoded.split(',').all { it in names }

    @JvmStatic
    fun parse(encoded: String): Set<IntegritySignal> {
        require(isValid(encoded)) { "Invalid client integrity signals" }
        return if (encoded.isEmpty()) emptySet() else encoded.split(',').map { IntegritySignal.valueOf(it) }.toSet()
    }

    /** No signal in the set blocks. */
    @JvmStatic
    fun isTrusted(signals: Set<IntegritySignal>): Boolean = signals.none { it.blocking }
}
