/*
 * Records a named entry's path, byte size and SHA-256 hash.
 */
package ovh.sata.q2jump

data class DemoFile(val entryName: String, val path: String, val size: Long, val sha256: String)
