/*
 * Keeps one device credential string encrypted on disk under the app's no-backup files directory,
 * sealed with an AES-GCM key held in the Android Keystore. store trims and validates the text,
 * encrypts it with the fixed computer id as associated data, writes a small JSON record through a
 * synced staging file and an atomic move, then reads it back to confirm the round trip. read
 * reverses this, checking the record's shape and sizes before decrypting and validating again. The
 * public methods synchronize on the instance, and most failures surface as IllegalStateException.
 */
package app.credentials

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONException
import org.json.JSONObject

class DeviceCredentialStore(context: Context) {
    private val directory: File

    init {
        val noBackup =
            File(context.noBackupFilesDir, "device-credentials-v1")
        // Construction fails unless the directory exists afterwards, so the other methods can
        // build paths inside it without checking again.
        if (!noBackup.isDirectory && !noBackup.mkdirs()) {
            throw IllegalStateException(
                "Device credential directory is unavailable",
            )
        }
        if (!noBackup.isDirectory) {
            throw IllegalStateException(
                "Device credential directory is unavailable",
            )
        }
        directory = noBackup
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "com.talranex.android.device-credentials.v1"
        private const val METADATA_COMPUTER_ID =
            "00000000-0000-0000-0000-000000000001"

        /**
         * Randomized encryption is required, so callers cannot supply their own IV. store lets the
         * cipher pick one and then reads it from cipher.iv.
         */
        private fun createKey(): SecretKey {
            val generator =
                KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE,
                )
            generator.init(
                KeyGenParameterSpec
                    .Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or
                            KeyProperties.PURPOSE_DECRYPT,
                    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .run {
                        // The unlocked-device requirement exists only from API 28. Older versions
                        // get the builder back unchanged.
                        if (Build.VERSION.SDK_INT >= 28) {
                            setUnlockedDeviceRequired(true)
                        } else {
                            this
                        }
                    }.build(),
            )
            return generator.generateKey()
        }

        @JvmStatic
        @Throws(IOException::class, GeneralSecurityException::class)
        fun loadOrCreateKey(create: Boolean): SecretKey {
            val store = KeyStore.getInstance(ANDROID_KEYSTORE)
            // An AndroidKeyStore instance must be loaded, with null parameters, before aliases can
            // be looked up.
            store.load(null)
            val key = store.getKey(KEY_ALIAS, null)
            if (key != null) {
                return key as? SecretKey ?: throw GeneralSecurityException(
                    "Credential key has the wrong type",
                )
            }
            if (!create) throw GeneralSecurityException(
                "Credential key is missing",
            )
            return createKey()
        }

        @JvmStatic
        fun validateCredential(
            value: String?,
        ): String {
            // Line breaks are rejected before trimming, so a trailing newline fails too instead of
            // being trimmed away.
            if (value == null || value.indexOf('\r') >= 0 ||
                value.indexOf('\n') >= 0
            ) {
                throw IllegalArgumentException("Device credential is invalid")
            }
            // Same trimming rule as java.lang.String.trim()
            val trimmed = value.trim { it <= ' ' }
            val bytes = trimmed.toByteArray(StandardCharsets.UTF_8).size
            // The limit counts UTF-8 bytes, not characters. For example, 128 two-byte characters
            // (256 bytes) pass, while 129 of them fail.
            if (trimmed.isEmpty() || bytes > 256) {
                throw IllegalArgumentException("Device credential is invalid")
            }
            return trimmed
        }
    }

    val credentialFile: File
        get() {
            // The record's file name is the canonical lowercase form of the fixed computer id plus
            // ".json".
            val computerId = try {
                UUID.fromString(METADATA_COMPUTER_ID)
                    .toString()
                    .lowercase(Locale.ROOT)
            } catch (cause: RuntimeException) {
                throw IllegalArgumentException(
                    "Computer id is invalid",
                    cause,
                )
            }
            return File(directory, "$computerId.json")
        }

    @Synchronized fun read(): String? {
        val file = credentialFile
        if (!file.exists()) return null
        try {
            val bytes = Files.readAllBytes(file.toPath())
            // This is the same 2,048-byte cap that store enforces, so oversized or empty files are
            // rejected before any JSON parsing.
            if (bytes.isEmpty() || bytes.size > 2_048) {
                throw IllegalStateException(
                    "Device credential record is invalid",
                )
            }
            val json = JSONObject(String(bytes, StandardCharsets.UTF_8))
            // The record must hold exactly these three keys. Any extra field makes it invalid.
            if (json.length() != 3 || !json.has("version") ||
                !json.has("iv") || !json.has("ciphertext") ||
                json.getInt("version") != 1
            ) {
                throw IllegalStateException(
                    "Device credential record is invalid",
                )
            }
            val iv = Base64.decode(json.getString("iv"), Base64.NO_WRAP)
            val encrypted = Base64.decode(
                json.getString("ciphertext"),
                Base64.NO_WRAP,
            )
            // A GCM ciphertext carries a 16-byte tag, so at least 17 bytes means at least one
            // plaintext byte. A 256-byte credential gives 272 bytes, well under 512.
            if (iv.size != 12 || encrypted.size < 17 || encrypted.size > 512) {
                throw IllegalStateException(
                    "Device credential record is invalid",
                )
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length matches the 16-byte tag appended during store. doFinal throws
            // a GeneralSecurityException if the key, IV, associated data or bytes differ from what
            // was written.
            cipher.init(
                Cipher.DECRYPT_MODE,
                loadOrCreateKey(false),
                GCMParameterSpec(128, iv),
            )
            // The computer id is bound to the record as associated data
            cipher.updateAAD(METADATA_COMPUTER_ID.toByteArray(
                StandardCharsets.UTF_8,
            ))
            // Decrypted text is validated again, so only a credential that store would accept is
            // ever returned.
            return validateCredential(
                String(cipher.doFinal(encrypted), StandardCharsets.UTF_8),
            )
        } catch (error: GeneralSecurityException) {
            throw IllegalStateException(
                "Device credential cannot be read",
                error,
            )
        } catch (error: IOException) {
            throw IllegalStateException(
                "Device credential cannot be read",
                error,
            )
        } catch (error: JSONException) {
            throw IllegalStateException(
                "Device credential cannot be read",
                error,
            )
        } catch (error: IllegalArgumentException) {
            throw IllegalStateException(
                "Device credential cannot be read",
                error,
            )
        }
    }

    @Synchronized fun store(credential: String?) {
        // Validation runs outside the try block, so invalid input escapes as
        // IllegalArgumentException and no file is touched.
        val material = validateCredential(credential)
        val file = credentialFile
        val staging = File(directory, "${file.name}.pending")
        // A leftover staging file blocks every later store until delete removes it. Because this
        // check sits before the try, the finally block does not clean it up.
        if (staging.exists()) throw IllegalStateException(
            "A prior credential write is unresolved",
        )
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed here, so the keystore cipher generates one. It must be read from
            // cipher.iv for the record.
            cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey(true))
            // The associated data must be supplied before doFinal and must match the bytes read
            // supplies, or decryption fails.
            cipher.updateAAD(METADATA_COMPUTER_ID.toByteArray(
                StandardCharsets.UTF_8,
            ))
            val record = JSONObject()
                .put("version", 1)
                .put("iv", Base64.encodeToString(
                    cipher.iv,
                    Base64.NO_WRAP,
                ))
                .put(
                    "ciphertext",
                    Base64.encodeToString(
                        cipher.doFinal(
                            material.toByteArray(StandardCharsets.UTF_8),
                        ),
                        Base64.NO_WRAP,
                    ),
                ).toString()
            // The JSON text is measured in bytes against the same cap that read applies.
            val bytes = record.toByteArray(StandardCharsets.UTF_8)
            if (bytes.size > 2_048) throw IllegalStateException(
                "Device credential record is too large",
            )
            // Write to a synced staging file, then atomically replace the record
            FileOutputStream(staging, false).use { output ->
                output.write(bytes)
                // Syncing before the move ensures the renamed file already holds its complete
                // contents on disk.
                output.fd.sync()
            }
            try {
                // REPLACE_EXISTING lets the move overwrite an earlier record in one step.
                Files.move(
                    staging.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (error: AtomicMoveNotSupportedException) {
                throw IllegalStateException(
                    "Atomic credential replacement is unavailable",
                )
            }
            // The readback goes through read, which re-enters this instance's monitor on the same
            // thread. It decrypts with the stored key and compares the result to the trimmed
            // input.
            if (material != read()) throw IllegalStateException(
                "Device credential readback did not match",
            )
        } catch (error: GeneralSecurityException) {
            throw IllegalStateException("Device credential write failed", error)
        } catch (error: IOException) {
            throw IllegalStateException("Device credential write failed", error)
        } catch (error: JSONException) {
            throw IllegalStateException("Device credential write failed", error)
        } finally {
            // On failure paths this removes a staging file that was written but never moved. After
            // a successful move, the staging file no longer exists.
            if (staging.exists() && !staging.delete()) {
                throw IllegalStateException(
                    "Credential staging cleanup is unconfirmed",
                )
            }
        }
    }

    @Synchronized fun delete() {
        val file = credentialFile
        val staging = File(directory, "${file.name}.pending")
        // A missing file counts as already deleted. Only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("Device credential deletion failed")
        }
        if (staging.exists() && !staging.delete()) {
            throw IllegalStateException(
                "Credential staging deletion failed",
            )
        }
        // The final check confirms that neither the record nor the staging file remains after both
        // deletions.
        if (file.exists() || staging.exists()) {
            throw IllegalStateException(
                "Device credential deletion is unconfirmed",
            )
        }
    }
}
