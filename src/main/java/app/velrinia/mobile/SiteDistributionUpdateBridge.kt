/*
 * Downloads a newer release APK of the running app through the system DownloadManager, checks it
 * and hands it to the Android package installer, reporting every step to a MethodChannel.Result as a status
 * map. start checks the request, drops any earlier download and records the expected hash, size,
 * build, package, file path and a state in a private SharedPreferences file. status polls that
 * record and DownloadManager, and once a download finishes it starts a background check of the
 * file. install proceeds only after that check has stored "ready". The stored state moves from
 * pending to validating and then to ready or failed, and the whole record is wiped once the
 * installed build reaches the expected one.
 */
package app.velrinia.mobile

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import app.background.IoThreadFactory
import app.background.Transport
import io.flutter.plugin.common.MethodChannel
import updates.UpdateStatusMapper
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every entry point answers through result.success, failures included, so callers always read the
 * outcome from the state and errorText fields of the status map.
 */
class SiteDistributionUpdateBridge(
    private val activity: Activity
) : Transport {
    /**
     * Preference keys for the single update record; start and both cleanup helpers clear the whole
     * file, so the keys always describe at most one update.
     */
    companion object {
        const val UPDATE_PREFERENCES = "blog_site_update_v1"
        const val KEY_DOWNLOAD_ID = "download_id"
        const val KEY_EXPECTED_HASH = "expected_hash"
        const val KEY_EXPECTED_SIZE = "expected_size"
        const val KEY_EXPECTED_BUILD = "expected_build"
        const val KEY_EXPECTED_PACKAGE = "expected_package"
        const val KEY_FILE_PATH = "file_path"
        const val KEY_STATE = "state"
        const val KEY_MESSAGE = "message"
        /**
         * Upper bound for the published size: 300 × 1024 × 1024 = 314,572,800 bytes.
         */
        const val MAX_APK_BYTES = 300L * 1024L * 1024L
        /**
         * Accepts lowercase hex only, 64 characters for the 32-byte digest, which is why start
         * lowercases the hash before matching it.
         */
        private val SHA_256_PATTERN = Regex("^[a-f0-9]{64}$")

        private const val APK_MIME = "application/vnd.android.package-archive"
        /**
         * The whole path must be /download/BLOG-<name>-release.apk with a name of letters, digits,
         * dots, underscores or hyphens; /download/BLOG-2.4.1-release.apk passes, while a nested
         * folder or a missing -release suffix fails.
         */
        private val BLOG_APK_PATH = Regex("^/download/BLOG-[A-Za-z0-9._-]+-release\\.apk$")

        @JvmStatic
        fun newValidatorThread(runnable: Runnable): Thread =
            Thread(runnable, "blog-apk-validator").apply { isDaemon = true }
    }

    private val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE)
        as DownloadManager
    private val preferences = activity.getSharedPreferences(
        UPDATE_PREFERENCES,
        Context.MODE_PRIVATE
    )
    /**
     * A single thread means two checks never hash or parse the file at the same time; the daemon
     * flag keeps it from holding the process alive.
     */
    private val validationExecutor: ExecutorService = Executors.newSingleThreadExecutor(IoThreadFactory(1))
    /**
     * Set by startValidationIfNeeded before it submits a check and cleared by the task when it
     * finishes, so repeated polls queue at most one check.
     */
    private val validationInFlight = AtomicBoolean(false)

    /**
     * shutdownNow interrupts a running check and discards any queued one.
     */
    override fun dispose() {
        validationExecutor.shutdownNow()
    }

    @Synchronized
    override fun start(args: Map<*, *>?, result: MethodChannel.Result) {
        val channel = UpdateStatusMapper.getString("channel", args)
        val downloadUrl = UpdateStatusMapper.getString("url", args)
        val expectedPackage = UpdateStatusMapper.getString("packageName", args)
        val latestBuild = UpdateStatusMapper.getLong("latestBuild", args)
        // Lowercasing lets an uppercase hash from the caller pass SHA_256_PATTERN and be stored in
        // one form.
        val expectedSha = UpdateStatusMapper.getString("apkSha256", args).lowercase(Locale.ROOT)
        val expectedSize = UpdateStatusMapper.getLong("apkSizeBytes", args)
        val uri = Uri.parse(downloadUrl)

        // The first failing rule supplies the message and an empty string means every rule passed;
        // for example, latestBuild 42 with build 42 already installed stops at the version rule.
        val validationError = when {
            channel != "android_apk" ->
                "Неверный канал обновления."
            !uri.isTrustedBlogApk() ->
                "Адрес APK не прошёл проверку."
            expectedPackage != activity.packageName ->
                "Пакет обновления не совпадает с BLOG."
            // installedBuildOrZero yields 0 when the lookup fails, so any positive build then
            // passes this rule.
            latestBuild <= installedBuildOrZero() ->
                "Эта версия уже установлена."
            !expectedSha.matches(SHA_256_PATTERN) ->
                "Для APK не задана контрольная сумма."
            // The size must lie in 1..MAX_APK_BYTES; validateDownloadedApk later demands the file
            // match it exactly.
            expectedSize < 1L || expectedSize > MAX_APK_BYTES ->
                "Некорректный размер APK."
            else -> ""
        }
        if (validationError.isNotEmpty()) {
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    errorText = validationError
                )
            )
            return
        }

        // App-specific external storage; getExternalFilesDir returns null when that storage is not
        // available.
        val updateDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (updateDirectory == null) {
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    errorText = "Хранилище загрузок недоступно."
                )
            )
            return
        }
        updateDirectory.mkdirs()
        // The name comes from the build number, e.g. latestBuild 57 gives
        // BLOG-update-57-release.apk in the downloads folder.
        val targetFile = File(updateDirectory, "BLOG-update-$latestBuild-release.apk")
        if (!targetFile.isInsideDirectory(updateDirectory)) {
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    errorText = "Небезопасный путь загрузки."
                )
            )
            return
        }
        // Cancels the earlier DownloadManager entry, deletes its file and clears the record before
        // anything new is written.
        removePreviousDownload()
        // Removes any file already present under the target name before the new download is
        // enqueued.
        runCatching { if (targetFile.exists()) targetFile.delete() }

        // The destination uses the same folder and name as targetFile, so the path recorded below
        // is where DownloadManager writes; downloads may use metered networks but not roaming.
        val request = DownloadManager.Request(uri)
            .setTitle("Обновление BLOG")
            .setDescription("Загрузка новой версии")
            .setMimeType(APK_MIME)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                targetFile.name
            )
        // If enqueue throws, nothing is stored, because removePreviousDownload has already emptied
        // the record, and status will then answer idle.
        runCatching { downloadManager.enqueue(request) }
            .onSuccess { downloadId ->
                preferences.edit()
                    .clear()
                    .putLong(KEY_DOWNLOAD_ID, downloadId)
                    .putString(KEY_FILE_PATH, targetFile.absolutePath)
                    .putString(KEY_EXPECTED_HASH, expectedSha)
                    .putLong(KEY_EXPECTED_SIZE, expectedSize)
                    .putLong(KEY_EXPECTED_BUILD, latestBuild)
                    .putString(KEY_EXPECTED_PACKAGE, expectedPackage)
                    .putString(KEY_STATE, "pending")
                    .commit()
                result.success(
                    UpdateStatusMapper.statusOf(
                        state = "pending",
                        totalBytes = expectedSize
                    )
                )
            }
            .onFailure {
                result.success(
                    UpdateStatusMapper.statusOf(
                        state = "failed",
                        errorText = "Не удалось начать загрузку APK."
                    )
                )
            }
    }

    /**
     * The checks run in a fixed order: a completed install first, then a missing record, then a
     * stored ready or failed state, and only then a DownloadManager query.
     */
    override fun status(result: MethodChannel.Result) {
        val expectedBuild = preferences.getLong(KEY_EXPECTED_BUILD, 0L)
        // An installed build at or above the expected one means the update went through, so the
        // record and file are removed and the answer is idle.
        if (expectedBuild > 0L && installedBuildOrZero() >= expectedBuild) {
            clearCompletedUpdate()
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "idle"
                )
            )
            return
        }

        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        // No recorded download means no update is in progress; start stores only ids returned by
        // enqueue.
        if (downloadId <= 0L) {
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "idle"
                )
            )
            return
        }

        // A missing state is read as pending, so a record without a state is answered from
        // DownloadManager.
        val storedState = preferences.getString(KEY_STATE, "pending").orEmpty()
        val expectedSize = preferences.getLong(KEY_EXPECTED_SIZE, 0L)
        if (storedState == "ready") {
            val file = updateFile()
            if (file != null && file.isFile) {
                result.success(
                    UpdateStatusMapper.statusOf(
                        state = "ready",
                        downloadedBytes = file.length(),
                        totalBytes = expectedSize
                    )
                )
                return
            }
            // storedState keeps its earlier value, so after this the failed branch below is
            // skipped and the answer comes from the DownloadManager query instead.
            markFailed("Загруженный APK больше недоступен.")
        }
        if (storedState == "failed") {
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    totalBytes = expectedSize,
                    errorText = preferences.getString(KEY_MESSAGE, "").orEmpty()
                )
            )
            return
        }

        val query = DownloadManager.Query().setFilterById(downloadId)
        // A query that throws is treated like a missing cursor and recorded as failed.
        val cursor: Cursor? = runCatching { downloadManager.query(query) }.getOrNull()
        if (cursor == null) {
            markFailed("Не удалось проверить загрузку.")
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    errorText = "Не удалось проверить загрузку."
                )
            )
            return
        }
        // use closes the cursor on every path, including the early return.
        cursor.use {
            // An empty cursor means DownloadManager no longer has this id, for example after the
            // user removed the download.
            if (!it.moveToFirst()) {
                markFailed("Загрузка не найдена.")
                result.success(
                    UpdateStatusMapper.statusOf(
                        state = "failed",
                        errorText = "Загрузка не найдена."
                    )
                )
                return
            }
            val downloadStatus = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            // coerceAtLeast turns negative values, such as the -1 DownloadManager reports for an
            // unknown total, into 0 so that ifZero can substitute the published size.
            val downloadedBytes = it.getLong(
                it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            ).coerceAtLeast(0L)
            // Falls back to the published size while DownloadManager does not know the total yet.
            val totalBytes = it.getLong(
                it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            ).coerceAtLeast(0L).ifZero(expectedSize)

            // Only running, successful and failed are mapped by name; every other status, such as
            // pending or paused, is reported as pending.
            when (downloadStatus) {
                DownloadManager.STATUS_RUNNING -> result.success(
                    UpdateStatusMapper.statusOf(
                        state = "downloading",
                        downloadedBytes = downloadedBytes,
                        totalBytes = totalBytes
                    )
                )
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Polls keep answering validating until the background check writes ready or
                    // failed, after which the stored-state branches above take over.
                    startValidationIfNeeded()
                    result.success(
                        UpdateStatusMapper.statusOf(
                            state = "validating",
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes
                        )
                    )
                }
                DownloadManager.STATUS_FAILED -> {
                    markFailed("Не удалось скачать APK. Повторите попытку.")
                    result.success(
                        UpdateStatusMapper.statusOf(
                            state = "failed",
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes,
                            errorText = "Не удалось скачать APK. Повторите попытку."
                        )
                    )
                }
                else -> result.success(
                    UpdateStatusMapper.statusOf(
                        state = "pending",
                        downloadedBytes = downloadedBytes,
                        totalBytes = totalBytes
                    )
                )
            }
        }
    }

    /**
     * Only a download that passed validateDownloadedApk may be installed; any other stored state
     * is refused.
     */
    override fun install(result: MethodChannel.Result) {
        val storedState = preferences.getString(KEY_STATE, "")
        if (storedState != "ready") {
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    errorText = "Сначала завершите загрузку обновления."
                )
            )
            return
        }
        val file = updateFile()
        if (file == null || !file.isFile) {
            markFailed("Загруженный APK больше недоступен.")
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    errorText = "Загруженный APK больше недоступен."
                )
            )
            return
        }

        // From Android 8.0 the user must allow this app to install packages, so the settings
        // screen is opened and the state stays ready for another try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val opened = runCatching {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
                true
            }.getOrDefault(false)
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "ready",
                    downloadedBytes = file.length(),
                    totalBytes = preferences.getLong(KEY_EXPECTED_SIZE, file.length()),
                    errorText = if (opened) {
                        "Разрешите BLOG устанавливать обновления, затем вернитесь и нажмите «Установить»."
                    } else {
                        "Разрешите установку приложений из BLOG в настройках Android."
                    }
                )
            )
            return
        }

        // getUriForFile throws when the authority or file path is not configured for the provider;
        // that case becomes null and is reported as failed.
        val uri = runCatching {
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.update_files",
                file
            )
        }.getOrNull()
        if (uri == null) {
            result.success(
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    errorText = "Не удалось подготовить APK."
                )
            )
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // The read grant lets the system installer open the content URI handed over from this
            // app.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val opened = runCatching {
            activity.startActivity(intent)
            true
        }.getOrDefault(false)
        // The stored state is not changed here, so it stays ready and status keeps answering ready
        // until the installed build reaches the expected one.
        result.success(
            if (opened) {
                UpdateStatusMapper.statusOf(
                    state = "installing",
                    downloadedBytes = file.length(),
                    totalBytes = preferences.getLong(KEY_EXPECTED_SIZE, file.length()),
                    errorText = "Подтвердите установку в системном окне Android."
                )
            } else {
                UpdateStatusMapper.statusOf(
                    state = "failed",
                    errorText = "Системный установщик недоступен."
                )
            }
        )
    }

    /**
     * Skips work once the file is accepted, and compareAndSet lets only one caller submit a check
     * while another is in flight.
     */
    private fun startValidationIfNeeded() {
        if (preferences.getString(KEY_STATE, "") == "ready") return
        if (!validationInFlight.compareAndSet(false, true)) return
        // The state is committed as validating before submission, so status reports validating
        // while the check runs.
        preferences.edit().putString(KEY_STATE, "validating").commit()
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        validationExecutor.execute {
            val error = validateDownloadedApk()
            // The outcome is dropped when start has replaced the record meanwhile; start holds the
            // same lock, so it cannot replace the record between this comparison and the commit.
            synchronized(this) {
                if (preferences.getLong(KEY_DOWNLOAD_ID, -1L) == downloadId) {
                    if (error == null) {
                        preferences.edit()
                            .putString(KEY_STATE, "ready")
                            .remove(KEY_MESSAGE)
                            .commit()
                    } else {
                        markFailed(error)
                    }
                }
            }
            // The flag is cleared only after the result is committed, so a new check cannot start
            // before the previous outcome is stored.
            validationInFlight.set(false)
        }
    }

    // Returns null when the downloaded APK passes every check, otherwise a user-facing message.
    private fun validateDownloadedApk(): String? {
        val file = updateFile()
            ?: return "Загруженный APK не найден."
        val expectedSize = preferences.getLong(KEY_EXPECTED_SIZE, 0L)
        // The length must equal the published size exactly; a byte more or less is rejected before
        // any hashing.
        if (!file.isFile || file.length() != expectedSize) {
            return "Размер APK не совпадает с опубликованной версией."
        }
        // Any read error while hashing becomes a message rather than an exception on the executor
        // thread.
        val actualSha = runCatching { sha256(file) }.getOrNull()
            ?: return "Не удалось проверить APK."
        val expectedSha = preferences.getString(KEY_EXPECTED_HASH, "").orEmpty()
        if (!actualSha.equals(expectedSha, ignoreCase = true)) {
            return "Контрольная сумма APK не совпадает."
        }

        // Signing data is requested through the API matching the platform level, so signingDigests
        // can read it from both packages.
        val packageFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // getPackageArchiveInfo returns null for a file Android cannot parse as a package.
        val archiveInfo = activity.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            packageFlags
        ) ?: return "Android не распознал APK."
        if (archiveInfo.packageName != preferences.getString(KEY_EXPECTED_PACKAGE, "")) {
            return "APK относится к другому приложению."
        }
        val archiveBuild = archiveInfo.packageBuild()
        val expectedBuild = preferences.getLong(KEY_EXPECTED_BUILD, 0L)
        // The build must be at least the expected one and above the installed one; with 57
        // expected and 56 installed, 58 passes, while 57 with 57 installed fails.
        if (archiveBuild < expectedBuild || archiveBuild <= installedBuildOrZero()) {
            return "В APK находится неподходящая версия BLOG."
        }

        val installedInfo = activity.packageManager.getPackageInfo(
            activity.packageName,
            packageFlags
        )
        val installedDigests = installedInfo.signingDigests()
        val archiveDigests = archiveInfo.signingDigests()
        // The update must share at least one signing certificate with the installed app.
        if (installedDigests.isNotEmpty() && archiveDigests.isNotEmpty()) {
            // One shared certificate digest is enough; an empty set on either side falls through
            // to the signer error.
            if (installedDigests.intersect(archiveDigests).isNotEmpty()) return null
        }
        return "APK подписан другим сертификатом."
    }

    /**
     * Returns null when no path is stored, when storage is unavailable, or when the stored path
     * resolves outside the downloads folder.
     */
    private fun updateFile(): File? {
        val path = preferences.getString(KEY_FILE_PATH, "").orEmpty()
        if (path.isBlank()) return null
        val directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: return null
        val file = File(path)
        return if (file.isInsideDirectory(directory)) file else null
    }

    /**
     * Used by start before a new download; removing the DownloadManager entry also deletes that
     * download's file, and the explicit delete covers a file it no longer tracks.
     */
    private fun removePreviousDownload() {
        val previousId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        if (previousId > 0L) {
            runCatching { downloadManager.remove(previousId) }
        }
        val previousFile = updateFile()
        if (previousFile != null) {
            runCatching {
                if (previousFile.exists()) previousFile.delete()
            }
        }
        preferences.edit().clear().commit()
    }

    /**
     * Same cleanup as removePreviousDownload, used by status once the expected build is installed.
     */
    private fun clearCompletedUpdate() {
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        if (downloadId > 0L) {
            runCatching { downloadManager.remove(downloadId) }
        }
        val file = updateFile()
        if (file != null) {
            runCatching { if (file.exists()) file.delete() }
        }
        preferences.edit().clear().commit()
    }

    /**
     * Other keys stay, so status keeps answering failed with this message until start begins a new
     * download.
     */
    private fun markFailed(message: String) {
        preferences.edit()
            .putString(KEY_STATE, "failed")
            .putString(KEY_MESSAGE, message)
            .commit()
    }

    /**
     * Throws when the package lookup fails; installedBuildOrZero wraps it.
     */
    private fun installedBuild(): Long =
        activity.packageManager.getPackageInfo(activity.packageName, 0).packageBuild()

    private fun installedBuildOrZero(): Long = runCatching {
        installedBuild()
    }.getOrDefault(0L)

    /**
     * Streams the file in 8 KiB blocks, so a file of up to 300 MiB is never loaded whole; read
     * returns -1 at the end and zero-length reads are skipped.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and written as two lowercase hex digits, e.g. byte -1
        // becomes "ff".
        return digest.digest().joinToString(separator = "") { byte ->
            String.format("%02x", byte.toInt() and 0xff)
        }
    }

    // Compares canonical paths so that ".." segments or links cannot leave the directory.
    private fun File.isInsideDirectory(directory: File): Boolean = runCatching {
        // The trailing separator stops a sibling such as /data/downloads2/x from matching the
        // folder /data/downloads.
        val parent = directory.canonicalFile.path.trimEnd(File.separatorChar) + File.separator
        canonicalFile.path.startsWith(parent)
    }.getOrDefault(false)

    /**
     * Requires https, one of two listed hosts in any case, no explicit port (-1 means none given),
     * no user info, no fragment, and a path matching BLOG_APK_PATH.
     */
    private fun Uri.isTrustedBlogApk(): Boolean = scheme?.lowercase(Locale.ROOT) == "https" &&
        host?.lowercase(Locale.ROOT) in setOf("updates.example", "www.updates.example") &&
        port == -1 &&
        userInfo.isNullOrBlank() &&
        fragment.isNullOrBlank() &&
        BLOG_APK_PATH.matches(path.orEmpty())

    /**
     * longVersionCode carries the full 64-bit code from Android 9 on; older levels only offer the
     * int versionCode.
     */
    private fun PackageInfo.packageBuild(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION") versionCode.toLong()
    }

    // Hex-encoded SHA-256 digests of the package's signing certificates.
    private fun PackageInfo.signingDigests(): Set<String> {
        // With several signers the current signer set is used; with one signer the rotation
        // history is used, so an update signed with a rotated key still shares a digest with older
        // certificates.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = signingInfo ?: return emptySet()
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION") signatures
        } ?: return emptySet()
        return signatures.mapTo(mutableSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> String.format("%02x", byte.toInt() and 0xff) }
        }
    }

    /**
     * Substitutes the fallback only for exactly 0; any other value, negative included, passes
     * through unchanged.
     */
    private fun Long.ifZero(fallback: Long): Long = if (this == 0L) fallback else this
}
