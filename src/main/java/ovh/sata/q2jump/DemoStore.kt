/*
 * Downloads a ZIP archive described by a manifest, checks the archive's size and SHA-256, unpacks
 * only the listed entries into a staging folder, swaps that folder into place, and then serves the
 * installed files by path. prepare drives the whole path under one 180-second deadline. It first
 * rehashes any existing installation. If that fails, it streams the download to a temporary file,
 * parses the ZIP end record and central directory with zipDirectory, extracts through a
 * size-capped stream with saveVerified, and moves staging over the installed folder. ready,
 * storedBytes and status are volatile so other threads can poll them, and file() can drop ready
 * back to false.
 */
package ovh.sata.q2jump

import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.math.min

class DemoStore(
    private val root: File,
    private val archive: DemoArchive,
    files: List<DemoFile>,
    private val download: (DemoArchive) -> InputStream = ::openDemoArchive,
) {
    private val files = files.toList()
    /**
     * Keyed by manifest path; duplicate paths would collapse here, which init catches by comparing
     * this map's size with the list's size.
     */
    private val byPath = files.associateBy(DemoFile::path)
    private val installed = File(root, "files")
    private val staging = File(root, "extracting")
    private val temporaryArchive = File(root, "download.tmp")
    private val totalBytes = files.sumOf(DemoFile::size)

    @Volatile
    var ready = false
        private set

    /**
     * Sum of the lengths of manifest files currently on disk. It counts present bytes only and is
     * not checked against the hashes.
     */
    @Volatile
    private var storedBytes = 0L

    @Volatile
    var status = "The demo will be saved when you first join."
        private set

    /**
     * Rejects a bad manifest before any disk or network work. The URL must be HTTPS on the default
     * port or 443, with no user info or fragment.
     */
    init {
        val source = URL(archive.url)
        require(
            source.protocol == "https" &&
                source.host.isNotEmpty() &&
                source.userInfo == null &&
                source.ref == null &&
                source.port in listOf(-1, 443),
        ) { "The demo archive must use its trusted HTTPS URL." }
        require(
            archive.size in 1..MAX_BYTES &&
                archive.sha256.matches(hashPattern),
        ) { "Invalid demo archive manifest." }
        // Paths and entry names must each be unique. For example, two files sharing an entryName
        // shrink the name set below files.size and are rejected.
        require(
            files.isNotEmpty() &&
                files.size <= 2_048 &&
                byPath.size == files.size &&
                files.map { file -> file.entryName }.toSet().size == files.size &&
                files.all { file ->
                    validPath(file.path) &&
                        validPath(file.entryName) &&
                        file.size in 1..MAX_BYTES &&
                        file.sha256.matches(hashPattern)
                } &&
                totalBytes in 1..MAX_BYTES,
        ) { "Invalid demo file manifest." }
        // Starts from whatever is already on disk, so savedBytes can report partial data before
        // prepare has run.
        storedBytes = installedBytes()
    }

    fun savedBytes(): Long = storedBytes

    /**
     * Returns null for unknown paths or while not ready. It checks only existence and length, not
     * the hash. A mismatch clears ready so the next prepare re-verifies and downloads again.
     */
    fun file(path: String): File? {
        val manifest = byPath[path] ?: return null
        if (!ready) return null
        val file = File(installed, manifest.path)
        return if (file.isFile && file.length() == manifest.size) file else {
            ready = false
            storedBytes = installedBytes()
            status = "Saved demo files need to be downloaded again."
            null
        }
    }

    /**
     * Synchronized so that only one caller downloads or extracts at a time. Every failure updates
     * status and is rethrown to the caller.
     */
    @Synchronized
    fun prepare() {
        if (ready) return
        // Absolute nanoTime deadline shared by every step; check compares by subtraction so that
        // counter wraparound does not matter.
        val deadline = System.nanoTime() + TIMEOUT_NANOS
        try {
            if (!root.isDirectory && !root.mkdirs()) {
                throw IOException("Could not create the demo storage folder.")
            }
            // Removes leftovers from an interrupted earlier run. discard throws if deletion fails,
            // so extraction never mixes in stale files.
            staging.discard()
            temporaryArchive.discard()

            status = "Checking saved demo files…"
            // A complete installation whose hashes all match skips the download entirely.
            if (verifiedInstallation(deadline)) {
                storedBytes = totalBytes
                ready = true
                status = "Demo saved on this device."
                return
            }

            status = "Downloading the Quake II demo: 0%"
            // Progress is an integer percent of the archive size. For example, 50 of 200 bytes
            // shows 25%.
            download(archive).use { input ->
                input.saveVerified(
                    destination = temporaryArchive,
                    expectedSize = archive.size,
                    expectedSha256 = archive.sha256,
                    deadline = deadline,
                ) { written ->
                    status = "Downloading the Quake II demo: ${written * 100 / archive.size}%"
                }
            }

            if (!staging.mkdirs()) throw IOException("Could not create the demo extraction folder.")
            // The central directory is parsed first so the stream can start at the lowest local
            // header, skipping any bytes prepended to the archive. This also gives the entry count
            // for the checks below.
            val directory = zipDirectory(deadline)
            temporaryArchive.inputStream().use { source ->
                source.channel.position(directory.firstOffset)
                ZipInputStream(source.buffered(64 * 1024)).use { zip ->
                    val wanted = files.associateBy(DemoFile::entryName)
                    val extracted = hashSetOf<String>()
                    var expandedTotal = 0L
                    // Caps the total unpacked size across all entries and honours the deadline.
                    val limitedZip = object : InputStream() {
                        override fun read(): Int {
                            val single = ByteArray(1)
                            val read = read(single, 0, 1)
                            return if (read < 0) -1 else single[0].toInt() and 0xff
                        }
                        override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
                            deadline.check()
                            val read = zip.read(bytes, offset, length)
                            deadline.check()
                            if (read > 0) {
                                // Written as a subtraction so the comparison cannot overflow.
                                if (read > MAX_BYTES - expandedTotal) {
                                    throw IOException("The unpacked demo exceeds its size limit.")
                                }
                                expandedTotal += read
                            }
                            return read
                        }
                    }
                    val skipped = ByteArray(64 * 1024)
                    var entryCount = 0
                    while (true) {
                        deadline.check()
                        val entry = zip.nextEntry ?: break
                        // The stream may not yield more entries than the central directory
                        // declared.
                        if (++entryCount > directory.count) {
                            throw IOException(
                                "The demo ZIP entry count does not match its directory.",
                            )
                        }
                        val manifest = wanted[entry.name]
                        if (manifest == null) {
                            // Unlisted entries are drained through limitedZip so their bytes still
                            // count toward the cap and the deadline.
                            while (limitedZip.read(skipped) >= 0) Unit
                            continue
                        }
                        if (!extracted.add(entry.name)) throw IOException("The demo contains a duplicate file.")
                        status = "Saving demo files: ${extracted.size}/${files.size}"
                        val declaredSize = entry.size
                        // entry.size is -1 when the local header leaves the size to a data
                        // descriptor, so only a known size is compared here; saveVerified enforces
                        // the exact size either way.
                        if (entry.isDirectory || (declaredSize >= 0 && declaredSize != manifest.size)) {
                            throw IOException(
                                "The demo file has an unexpected size: ${manifest.path}.",
                            )
                        }
                        // manifest.path passed validPath, so it has no "." or ".." segments and
                        // stays under staging.
                        val destination = File(staging, manifest.path)
                        val parent = destination.parentFile
                            ?: throw IOException("Invalid demo file folder.")
                        if (!parent.isDirectory && !parent.mkdirs()) {
                            throw IOException("Could not create a demo file folder.")
                        }
                        limitedZip.saveVerified(
                            destination = destination,
                            expectedSize = manifest.size,
                            expectedSha256 = manifest.sha256,
                            deadline = deadline,
                        )
                    }
                    // Every directory entry must have been seen, and every manifest file extracted
                    // exactly once.
                    if (entryCount != directory.count || extracted.size != files.size) {
                        throw IOException("The demo is missing required files.")
                    }
                }
            }
            deadline.check()

            // The old installation is removed before the move. If the move throws, the catch
            // recomputes storedBytes from whatever remains.
            temporaryArchive.discard()
            installed.discard()
            Files.move(staging.toPath(), installed.toPath(), StandardCopyOption.ATOMIC_MOVE)
            storedBytes = totalBytes
            ready = true
            status = "Demo saved on this device."
        } catch (error: Exception) {
            ready = false
            storedBytes = installedBytes()
            status = "Could not save the demo: ${
                (error.message ?: "storage or download failed").take(180)
            }"
            throw error
        } finally {
            temporaryArchive.delete()
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    private fun installedBytes(): Long = files.sumOf { file ->
        File(installed, file.path).run { if (isFile) length() else 0L }
    }

    /**
     * Returns false at the first missing, resized or mismatched file. It also requires that no
     * extra files exist under installed; a single stray file forces a fresh download.
     */
    private fun verifiedInstallation(deadline: Long): Boolean {
        if (!installed.isDirectory) return false
        for (file in files) {
            deadline.check()
            val destination = File(installed, file.path)
            if (!destination.isFile || destination.length() != file.size) return false
            val digest = MessageDigest.getInstance("SHA-256")
            destination.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    deadline.check()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            if (digest.digest().hex() != file.sha256) return false
        }
        // invariantSeparatorsPath uses '/', matching manifest paths on any platform.
        return installed.walkTopDown()
            .filter(File::isFile)
            .all { it.relativeTo(installed).invariantSeparatorsPath in byPath }
    }

    /**
     * Copies the receiver into destination while hashing it. It fails if the stream delivers more
     * or fewer than expectedSize bytes or the digest differs. A partial file is left for prepare's
     * cleanup.
     */
    private fun InputStream.saveVerified(
        destination: File,
        expectedSize: Long,
        expectedSha256: String,
        deadline: Long,
        progress: (Long) -> Unit = {},
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        var reportedPercent = -1L
        FileOutputStream(destination).use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                deadline.check()
                val read = read(buffer)
                deadline.check()
                if (read < 0) break
                // Checked before writing, so no byte beyond the expected size reaches disk.
                if (read.toLong() > expectedSize - written) {
                    throw IOException("The demo download or file exceeds its expected size.")
                }
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                written += read
                // progress fires only when the integer percent changes, at most 101 times. With
                // expectedSize 1000, the first chunk always reports because reportedPercent starts
                // at -1; later calls come at 10, 20 and so on.
                val percent = written * 100 / expectedSize
                if (percent != reportedPercent) {
                    progress(written)
                    reportedPercent = percent
                }
            }
            if (written != expectedSize) throw IOException("The demo download or file is incomplete.")
            if (digest.digest().hex() != expectedSha256) {
                throw IOException("The demo failed its SHA-256 integrity check.")
            }
            // Flushes the bytes to storage before the file is closed and used.
            output.fd.sync()
        }
    }

    /**
     * Searches the last 22 + 65535 bytes, the fixed end record plus the largest possible comment.
     * It scans backwards for a record whose comment ends exactly at the file's end.
     */
    private fun zipDirectory(deadline: Long): ZipDirectory = RandomAccessFile(
        temporaryArchive,
        "r",
    ).use { file ->
        val tailLimit = 22 + 0xffff
        val tailStart = (file.length() - tailLimit).coerceAtLeast(0)
        val tail = ByteArray((file.length() - tailStart).toInt())
        file.seek(tailStart)
        file.readFully(tail)
        val tailBuffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
        // The end-of-central-directory record, including its comment, must end the file.
        val endOffset = (tail.size - 22 downTo 0).firstOrNull { offset ->
            tailBuffer.getInt(offset) == 0x06054b50 &&
                offset + 22 + tailBuffer.unsignedShort(offset + 20) == tail.size
        } ?: throw IOException("The demo has no complete ZIP directory.")
        // The disk numbers must be 0, and the per-disk count must equal the total count, so
        // multi-disk archives are refused.
        val count = tailBuffer.unsignedShort(endOffset + 10)
        val directoryLength = tailBuffer.unsignedInt(endOffset + 12)
        val declaredDirectoryOffset = tailBuffer.unsignedInt(endOffset + 16)
        val end = tailStart + endOffset
        // The directory is located from its length, measured back from the end record. prefix
        // counts bytes prepended to the archive, and it is added to every local offset. For
        // example, end 1000 and length 200 place the directory at 800; a declared offset of 750
        // gives a prefix of 50.
        val directoryOffset = end - directoryLength
        val prefix = directoryOffset - declaredDirectoryOffset
        if (
            tailBuffer.unsignedShort(endOffset + 4) != 0 ||
            tailBuffer.unsignedShort(endOffset + 6) != 0 ||
            tailBuffer.unsignedShort(endOffset + 8) != count ||
            count !in 1..4_096 ||
            count > directoryLength / 46 ||
            directoryOffset < 0 ||
            prefix < 0
        ) {
            throw IOException("The demo has an unsupported ZIP directory.")
        }
        val centralHeader = ByteArray(46)
        val central = ByteBuffer.wrap(centralHeader).order(ByteOrder.LITTLE_ENDIAN)
        val localHeader = ByteArray(30)
        val local = ByteBuffer.wrap(localHeader).order(ByteOrder.LITTLE_ENDIAN)
        var cursor = directoryOffset
        var firstOffset = directoryOffset.toLong()
        var expandedTotal = 0L
        repeat(count) {
            deadline.check()
            if (cursor > end - 46) throw IOException("The demo ZIP directory is incomplete.")
            file.seek(cursor.toLong())
            file.readFully(centralHeader)
            val nameLength = central.unsignedShort(28)
            // The cursor advances past the fixed header plus the name, extra and comment lengths
            // to the next header.
            cursor += 46 + nameLength + central.unsignedShort(30) + central.unsignedShort(32)
            val localOffset = prefix + central.unsignedInt(42)
            val flags = central.unsignedShort(8)
            val method = central.unsignedShort(10)
            val expandedSize = central.unsignedInt(24)
            // Only the listed flag bits are accepted, with method 0 (stored) or 8 (deflate). Each
            // entry must start on disk 0 and leave room for a local header before the directory.
            // Uncompressed sizes are summed against the cap before extraction.
            if (
                central.getInt(0) != 0x02014b50 ||
                nameLength == 0 ||
                cursor > end ||
                central.unsignedShort(34) != 0 ||
                localOffset > directoryOffset - 30 ||
                flags and (0x800 or 0x8 or 0x4 or 0x2).inv() != 0 ||
                method !in listOf(0, 8) ||
                expandedSize > MAX_BYTES - expandedTotal
            ) {
                throw IOException("The demo has an invalid ZIP entry or exceeds its size limit.")
            }
            expandedTotal += expandedSize
            file.seek(localOffset.toLong())
            file.readFully(localHeader)
            // The data begins after the local name and extra fields. The compressed size (central
            // field 20) must fit between it and the directory.
            val dataOffset = localOffset + 30 + local.unsignedShort(26) + local.unsignedShort(28)
            if (
                local.getInt(0) != 0x04034b50 ||
                local.unsignedShort(6) != flags ||
                local.unsignedShort(8) != method ||
                dataOffset > directoryOffset ||
                central.unsignedInt(20) > directoryOffset - dataOffset
            ) {
                throw IOException("The demo has an invalid local ZIP header.")
            }
            // The smallest local offset becomes the point where ZipInputStream starts reading.
            firstOffset = min(firstOffset, localOffset.toLong())
        }
        // The headers must exactly fill the declared directory length.
        if (cursor != end) throw IOException("The demo ZIP directory length does not match its entries.")
        ZipDirectory(firstOffset, count)
    }

    /**
     * Deletes a file or folder tree if present, and throws when deletion fails, so callers never
     * proceed over leftovers.
     */
    private fun File.discard() {
        if (exists() && !deleteRecursively()) {
            throw IOException("Could not replace incomplete demo files.")
        }
    }

    private fun ByteArray.hex(): String =
        joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    private fun ByteBuffer.unsignedShort(offset: Int): Int = getShort(offset).toInt() and 0xffff
    private fun ByteBuffer.unsignedInt(offset: Int): Long = getInt(offset).toLong() and 0xffffffffL

    /**
     * The receiver is the deadline. Interruption is checked first, and both cases surface as
     * InterruptedIOException.
     */
    private fun Long.check() {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("The demo download was interrupted.")
        }
        if (System.nanoTime() - this >= 0) {
            throw InterruptedIOException("The demo download timed out.")
        }
    }

    private data class ZipDirectory(val firstOffset: Long, val count: Int)

    private companion object {
        /**
         * 64 MiB caps the archive, each file, the manifest total and the unpacked total.
         */
        const val MAX_BYTES = 64L * 1024 * 1024
        const val TIMEOUT_NANOS = 180_000_000_000L
        val hashPattern = Regex("[a-f0-9]{64}")
        /**
         * Rejects empty or overlong paths, control characters, backslashes and the other listed
         * punctuation, as well as empty, "." or ".." segments. For example, "/a", "a//b" and "a/"
         * all fail.
         */
        fun validPath(path: String): Boolean =
            path.length in 1..1_024 &&
                path.none { ch -> ch.isISOControl() || ch in "\\:<>\"|?*" } &&
                path.split('/').all { part ->
                    part.isNotEmpty() && part != "." && part != ".."
                }
    }
}

/**
 * Opens the demo archive URL and returns its body stream after checking the HTTP status and the
 * declared length against the expected size. Closing the returned stream disconnects the
 * connection, so the caller must close it. The hash is not checked here.
 */
internal fun openDemoArchive(archive: DemoArchive): InputStream {
    val connection = URL(archive.url).openConnection() as HttpURLConnection
    try {
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // Asking for identity encoding keeps the Content-Length comparable with archive.size.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (connection.responseCode != 200) {
            throw IOException("The demo download returned HTTP ${connection.responseCode}.")
        }
        val length = connection.contentLengthLong
        // -1 means the server sent no length, which is accepted.
        if (length != -1L && length != archive.size) {
            throw IOException("The demo download has an unexpected size.")
        }
        // Closing the stream also releases the connection.
        return object : FilterInputStream(connection.inputStream) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    connection.disconnect()
                }
            }
        }
    } catch (error: Exception) {
        // Any failure before the stream is handed back releases the connection, then the error is
        // rethrown unchanged.
        connection.disconnect()
        throw error
    }
}
