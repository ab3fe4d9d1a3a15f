/*
 * Keeps one login credential on disk, encrypted with AES-GCM under a random 256-bit key stored in
 * a separate file, both inside a no-backup directory. saveCredential validates the text, creates
 * the key if needed, and builds an envelope of a 4-byte version, a 12-byte IV and the ciphertext
 * with its tag. It writes the envelope through writeAtomically and then reads it back to confirm.
 * readCredential reverses these steps and rejects a wrong size, version or tag. Key and plaintext
 * buffers are zeroed in finally blocks.
 */
package app.account;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CredentialStore {
    /**
     * Encryption binds the ciphertext to this label, so data encrypted under a different label
     * fails the tag check.
     */
    public static final byte[] AAD = "PalmRD-account-application-storage-v1"
            .getBytes(StandardCharsets.UTF_8);
    private static final int FORMAT_VERSION = 1;
    private static final int GCM_TAG_BITS = 128;
    private static final int IV_BYTES = 12;
    private static final int KEY_BYTES = 32;
    private static final int MAX_CREDENTIAL_BYTES = 256;
    /**
     * 4 + 12 + 256 + 16 = 288 bytes, the largest envelope a valid credential can produce.
     */
    private static final int MAX_ENVELOPE_BYTES = 4 + IV_BYTES + MAX_CREDENTIAL_BYTES + GCM_TAG_BITS / 8;
    public final File credentialFile;
    public final File keyFile;
    public final File storageDir;

    public CredentialStore(Context context) {
        // Files under getNoBackupFilesDir are excluded from Android's automatic backup.
        this.storageDir = new File(context.getNoBackupFilesDir(), "account-application-encryption-v1");
        this.keyFile = new File(this.storageDir, "key");
        this.credentialFile = new File(this.storageDir, "credential");
    }

    public synchronized void deleteAll() {
        boolean failed = false;
        File file = this.credentialFile;
        // Removes both files and any .pending leftover from an interrupted writeAtomically.
        // Missing files are skipped, and every deletion is tried before a failure is reported.
        for (File target : new File[]{file, new File(file.getPath() + ".pending"), this.keyFile, new File(this.keyFile.getPath() + ".pending")}) {
            if (target.exists() && !target.delete()) {
                failed = true;
            }
        }
        if (failed) {
            throw new IllegalStateException("Application credential deletion failed");
        }
    }

    public synchronized String readCredential() {
        // Returns null only when no credential file exists; every other problem becomes an
        // IllegalStateException.
        if (!this.credentialFile.exists()) {
            return null;
        }
        byte[] key = null;
        byte[] plain = null;
        try {
            // With createIfMissing false, a credential without its key is an error and is never a
            // reason to make a new key.
            key = loadOrCreateKey(false);
            byte[] encrypted = Files.readAllBytes(this.credentialFile.toPath());
            // 33 = 4 + 12 + 16 + 1, the envelope of a one-byte credential, which is the smallest
            // validateCredential allows.
            if (encrypted.length < 33 || encrypted.length > MAX_ENVELOPE_BYTES) {
                throw new IOException("Invalid encrypted credential");
            }
            ByteBuffer envelope = ByteBuffer.wrap(encrypted);
            if (envelope.getInt() != FORMAT_VERSION) {
                throw new IOException("Invalid encrypted credential version");
            }
            byte[] iv = new byte[IV_BYTES];
            envelope.get(iv);
            byte[] ciphertext = new byte[envelope.remaining()];
            envelope.get(ciphertext);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(AAD);
            // doFinal checks the GCM tag; a wrong key, an altered byte or a different AAD throws
            // an AEADBadTagException, which is a GeneralSecurityException.
            plain = cipher.doFinal(ciphertext);
            String credential = new String(plain, StandardCharsets.UTF_8);
            // The decrypted text must still pass the same rules that were applied when it was
            // saved.
            validateCredential(credential);
            return credential;
        } catch (IOException | GeneralSecurityException exception) {
            throw new IllegalStateException("Application credential cannot be read", exception);
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    public synchronized void saveCredential(String credential) {
        byte[] plain;
        byte[] key = null;
        validateCredential(credential);
        plain = credential.getBytes(StandardCharsets.UTF_8);
        try {
            // Creates the directory if it is missing. The final isDirectory check catches a path
            // that exists as a plain file.
            if (!this.storageDir.isDirectory() && !this.storageDir.mkdirs() || !this.storageDir.isDirectory()) {
                throw new IOException("Application credential directory unavailable");
            }
            key = loadOrCreateKey(true);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher makes a fresh random IV for each save; getIV
            // retrieves it for the envelope.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            cipher.updateAAD(AAD);
            byte[] iv = cipher.getIV();
            if (iv.length != IV_BYTES) {
                throw new GeneralSecurityException("Invalid encryption IV");
            }
            byte[] ciphertext = cipher.doFinal(plain);
            // For a 10-byte credential the envelope is 4 + 12 + 10 + 16 = 42 bytes.
            byte[] envelope = ByteBuffer.allocate(4 + iv.length + ciphertext.length)
                    .putInt(FORMAT_VERSION)
                    .put(iv)
                    .put(ciphertext)
                    .array();
            writeAtomically(this.credentialFile, envelope);
            // Reads the file back through the reentrant synchronized method, so a write that
            // cannot be decrypted again fails the save instead of passing silently.
            if (!credential.equals(readCredential())) {
                throw new IOException("Credential readback mismatch");
            }
        } catch (IOException | GeneralSecurityException exception) {
            throw new IllegalStateException("Application credential cannot be saved", exception);
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            Arrays.fill(plain, (byte) 0);
        }
    }

    public byte[] loadOrCreateKey(boolean createIfMissing) throws IOException {
        if (!this.keyFile.exists()) {
            // A key is created only when allowed and no credential file exists; a new key beside
            // an existing credential could not decrypt it.
            if (!createIfMissing || this.credentialFile.exists()) {
                throw new IOException("Application encryption key missing");
            }
            byte[] key = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(key);
            try {
                writeAtomically(this.keyFile, key);
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        }
        // The key is read from disk even right after it is created, so the returned bytes match
        // what is stored. The caller must zero them.
        byte[] key = Files.readAllBytes(this.keyFile.toPath());
        if (key.length != KEY_BYTES) {
            Arrays.fill(key, (byte) 0);
            throw new IOException("Invalid application encryption key");
        }
        return key;
    }

    public static void validateCredential(String credential) {
        // Accepts a non-empty string of at most 256 UTF-8 bytes with no CR or LF. For example, 100
        // three-byte characters make 300 bytes and are rejected.
        if (credential == null || credential.isEmpty()
                || credential.getBytes(StandardCharsets.UTF_8).length > MAX_CREDENTIAL_BYTES
                || credential.indexOf('\r') >= 0 || credential.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid login credential");
        }
    }

    public static void writeAtomically(File destination, byte[] value) throws IOException {
        File temp = new File(destination.getPath() + ".pending");
        // createNewFile fails when a .pending file already exists, so a leftover from an
        // interrupted write blocks further writes until deleteAll removes it.
        if (!temp.createNewFile()) {
            throw new IOException("Unresolved credential write");
        }
        try {
            // Removes read and write access for everyone, then grants both back to the owner only.
            if (!temp.setReadable(false, false) || !temp.setWritable(false, false)
                    || !temp.setReadable(true, true) || !temp.setWritable(true, true)) {
                throw new IOException("Private credential permissions unavailable");
            }
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(value);
                // sync flushes the bytes to storage before the rename, so the destination never
                // names data that has not been written.
                stream.getFD().sync();
            }
            // ATOMIC_MOVE replaces the destination in one step, so a reader sees either the old
            // content or the new content.
            Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone. On failure it is deleted here, and a
            // failed delete throws, replacing any earlier exception.
            if (temp.exists() && !temp.delete()) {
                throw new IOException("Credential staging cleanup failed");
            }
        }
    }
}
