package com.velnerio.core.scan

import java.io.File

/**
 * Server-mode scans can keep two versions of a photo on disk: the original, with whatever extension it was
 * written with (`<base>.jpg`, etc.), and a clean JPEG thumbnail beside it carrying a `_clean` suffix
 * (`<base>_clean.jpg`). This resolves a declared path to the local files that actually exist.
 */
object ScanVersions {

    /** Extensions an original can carry. */
    val ORIGINAL_EXTENSIONS = listOf("jpg", "jpeg", "png", "webp", "heic", "heif")

    /**
     * The extension is dropped before the check, so `photo_clean.jpg` and `photo_clean` both count
     * as clean.
     */
    fun isCleanPath(path: String): Boolean = baseName(path).endsWith("_clean")

    /** The clean thumbnail path for an original — always a JPEG. */
    fun cleanPathFor(originalPath: String): String {
        // A clean path comes back unchanged, so no `_clean_clean` name can be produced.
        if (isCleanPath(originalPath)) return originalPath
        // For example, `/a/b/IMG.png` becomes `/a/b/IMG_clean.jpg`, whatever the original's
        // extension.
        return "${directoryOf(originalPath)}${baseName(originalPath)}_clean.jpg"
    }

    /** Possible original files behind a `_clean` thumbnail: same base, any of [ORIGINAL_EXTENSIONS]. */
    fun originalCandidatesFor(cleanPath: String): List<String> {
        if (!isCleanPath(cleanPath)) return listOf(cleanPath)
        val base = baseName(cleanPath).removeSuffix("_clean")
        // A bare `_clean.jpg` leaves an empty base, so there is no original to look for.
        if (base.isEmpty()) return emptyList()
        val dir = directoryOf(cleanPath)
        return ORIGINAL_EXTENSIONS.map { "$dir$base.$it" }
    }

    /**
     * Resolves a persisted photo path into the pair of versions that exist according to [exists].
     */
    fun resolve(path: String, exists: (String) -> Boolean): Paths {
        if (path.isBlank()) return Paths(null, null)
        if (isCleanPath(path)) {
            // The first existing candidate wins, in ORIGINAL_EXTENSIONS order, so `.jpg` is tried
            // before `.png`.
            val original = originalCandidatesFor(path).firstOrNull(exists)
            return Paths(original = original, clean = path.takeIf(exists))
        }
        val clean = cleanPathFor(path)
        return Paths(
            original = path.takeIf(exists),
            clean = clean.takeIf { it != path && exists(it) },
        )
    }

    data class Paths(val original: String?, val clean: String?) {
        /** Prefer the clean thumbnail; fall back to the original. */
        val best: String? get() = clean ?: original

        /**
         * Also false when both fields name the same file.
         */
        val hasBoth: Boolean get() = original != null && clean != null && original != clean
    }

    /**
     * Whether [childPath] lives inside [rootPath], with a separator boundary — so `Drive` doesn't also
     * match `DriveExtra`.
     */
    fun isInside(childPath: String, rootPath: String): Boolean {
        val root = rootPath.trimEnd('/', '\\')
        if (root.isEmpty()) return false
        // Both separators are accepted, so Windows-style and Unix-style children both match.
        return childPath == root || childPath.startsWith("$root/") || childPath.startsWith("$root\\")
    }

    /** True when the local file exists and has bytes. */
    fun isUsableFile(path: String): Boolean = File(path).let { it.isFile && it.length() > 0L }

    private fun baseName(path: String): String {
        val name = path.substringAfterLast('/').substringAfterLast('\\')
        val dot = name.lastIndexOf('.')
        // `dot > 0` keeps a dotfile such as `.hidden` whole instead of returning an empty name.
        return if (dot > 0) name.substring(0, dot) else name
    }

    private fun directoryOf(path: String): String {
        val slash = maxOf(path.lastIndexOf('/'), path.lastIndexOf('\\'))
        return if (slash >= 0) path.substring(0, slash + 1) else ""
    }
}
