/*
 * Holds an archive's URL, byte size and SHA-256 hash.
 */
package ovh.sata.q2jump

data class DemoArchive(val url: String, val size: Long, val sha256: String)
