package com.inet.notificationui.server.webpush;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValues;
import com.inet.error.ErrorCode;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;

import java.io.DataOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption and key generating method for Web Push.
 */
class WebPushCrypto {

    /**
     * The trailing NUL byte is part of the HKDF info string. Without it the derived nonce would
     * not match the receiver's.
     */
    private static final byte[] NONCE_INFO = "Content-Encoding: nonce\0".getBytes(StandardCharsets.UTF_8);

    /**
     * The trailing NUL byte is part of the HKDF info string. Without it the derived content key
     * would not match the receiver's.
     */
    private static final byte[] AES128GCM_INFO = "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();

    // minimal ASN.1 parsing of input key. "Fake" SPKI header
    //
    // SPKI ::= SEQUENCE { -- see RFC 5280
    // algorithm AlgorithmIdentifier,
    // subjectPublicKey BIT STRING
    // }
    //
    // AlgorithmIdentifier ::= SEQUENCE {
    // algorithm OBJECT IDENTIFIER, -- id-ecPublicKey 1.2.840.10045.2.1
    // parameters ANY DEFINED BY an algorithm OBJECT IDENTIFIER OPTIONAL
    // }
    //
    // So the Java X509EncodedKeySpec (= SPKI) needs the following DER encoded structure:
    //
    // SEQUENCE (0x30)
    // SEQUENCE (0x30)
    // OID '1.2.840.10045.2.1' (= 1 2 840 10045 2 1)
    // OID '1.2.840.10045.3.1.7' (P-256) -- since publict key is always secp256r1
    // BIT STRING
    // 0x00 (indicating 0 unused bits)
    // uncompressed key
    private static final byte[] EC_SPKI_HEADER = Base64.getDecoder()
            .decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgA");

    /**
     * Used as the "sub" claim of every VAPID JWT. Rewritten whenever the support email or server
     * URL setting changes.
     */
    private static String vapidSubject;

    /**
     * Generator for an ec-keypair. For secp256r1 (NIST P-256, X9.62 prime256v1).
     */
    static final KeyPairGenerator KEY_PAIR_GENERATOR;

    /**
     * Instance for EC private and public keys.
     */
    static final KeyFactory KEY_FACTORY;

    static {
        try {
            KEY_PAIR_GENERATOR = KeyPairGenerator.getInstance("EC");
            // The curve must stay secp256r1. EC_SPKI_HEADER, the 26..91 cut in encodePublicKey and
            // the 32-byte halves in derToRawSignature all depend on it.
            KEY_PAIR_GENERATOR.initialize(new ECGenParameterSpec("secp256r1"));
            KEY_FACTORY = KeyFactory.getInstance("EC");
        } catch (Exception e) {
            // A failure here makes the class unusable. Every later access fails to initialize.
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
        new ConfigValues(ConfigKey.SUPPORT_EMAIL, ConfigKey.SERVER_URL) {

            @Override
            protected void changed() {
                String subject;
                String supportEmail = (String)get(ConfigKey.SUPPORT_EMAIL);
                // A non-blank support email is preferred as a mailto: subject. Otherwise the
                // trimmed server URL is used.
                if (!supportEmail.isBlank()) {
                    subject = "mailto:" + supportEmail.trim();
                } else {
                    subject = ((String)get(ConfigKey.SERVER_URL)).trim();
                }
                vapidSubject = subject;
            }
        };
    }

    /**
     * Decode a base64 string.
     *
     * @param value the base64 encoded string.
     * @return the decoded data
     */
    private static byte[] decodeBase64Url(@Nonnull String value) {
        return Base64.getUrlDecoder().decode(value);
    }

    /**
     * Parse a base64url encoded uncompressed public key.
     *
     * @param key the encoded ecc public key
     * @return the key
     * @throws InvalidKeySpecException if the key is invalid
     */
    private static @Nonnull ECPublicKey parsePublicKey(@Nonnull String key) throws InvalidKeySpecException {
        byte[] keyBytes = decodeBase64Url(key);

        // Prepends the fixed P-256 SPKI prefix to the raw uncompressed point, so the standard
        // X.509 key factory can parse it.
        byte[] spki = new byte[EC_SPKI_HEADER.length + keyBytes.length];
        System.arraycopy(EC_SPKI_HEADER, 0, spki, 0, EC_SPKI_HEADER.length);
        System.arraycopy(keyBytes, 0, spki, EC_SPKI_HEADER.length, keyBytes.length);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(spki);

        return (ECPublicKey)KEY_FACTORY.generatePublic(keySpec);
    }

    /**
     * Encodes the public key from a ecc keypair.
     *
     * @param key ecc public
     * @return the uncompressed key
     */
    static byte @Nonnull [] encodePublicKey(@Nonnull ECPublicKey key) {
        // SPKI ::= SEQUENCE { -- see RFC 5280 (SPKI == SubjectPublicKeyInfo)
        // algorithm AlgorithmIdentifier,
        // subjectPublicKey BIT STRING
        // }
        //
        // AlgorithmIdentifier ::= SEQUENCE {
        // algorithm OBJECT IDENTIFIER, -- id-ecPublicKey 1.2.840.10045.2.1
        // parameters ANY DEFINED BY an algorithm OBJECT IDENTIFIER OPTIONAL
        // }
        //
        // So adding the following DER encoded structure:
        //
        // SEQUENCE (0x30) 0x59 (length)
        // SEQUENCE (0x30) 0x13 (length)
        // OID '1.2.840.10045.2.1' (= 1 2 840 10045 2 1)
        // OID '1.2.840.10045.3.1.7' (P-256) -- since publict key is always secp256r1
        //
        // then BIT STRING (0x03) 0x42 (length = 66)
        // 0x00 (indicating 0 unused bits)
        // uncompressed key
        return Arrays.copyOfRange(key.getEncoded(), 26, 91); // remove ASN.1 and EC-curve-Parameter
    }

    /**
     * Encrypt a string with the encryption of Web Push.
     *
     * @param payload data to crypt
     * @param receiverKeyEncoded public ec-key of the receiver.
     * @param authEncoded the base64url encoded auth secret of the receiver
     * @return the cryptet data
     */
    static byte @Nonnull [] encrypt(@Nonnull String payload, @Nonnull String receiverKeyEncoded, @Nonnull String authEncoded) {
        try {
            // A fresh ephemeral sender key pair is made for every message, so no two messages
            // share an ECDH secret.
            KeyPair senderKeyPair = KEY_PAIR_GENERATOR.genKeyPair();
            byte[] senderKey = encodePublicKey((ECPublicKey)senderKeyPair.getPublic());
            // The receiver key is the base64url raw uncompressed point from the subscription.
            ECPublicKey receiverKey = parsePublicKey(receiverKeyEncoded);
            /* ECDH key agreement and key derivation. */
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(senderKeyPair.getPrivate());
            keyAgreement.doPhase(receiverKey, true);
            byte[] ecdh_secret = keyAgreement.generateSecret();

            // A random 16-byte salt per message. It travels in the header so the receiver can
            // repeat the derivation.
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);

            /*
             * per the spec:
             *
             * PRK_key = HMAC-SHA-256(auth_secret, ecdh_secret)
             * key_info = "WebPush: info" || 0x00 ||
             * ua_public || as_public
             * IKM = HMAC-SHA-256(PRK_key, key_info || 0x01)
             *
             * PRK = HKDF-Extract(salt, IKM)
             *
             * cek_info = "Content-Encoding: aes128gcm" || 0x00
             * CEK = HKDF-Expand(PRK, cek_info, L)
             *
             * nonce_info = "Content-Encoding: nonce" || 0x00
             * NONCE = HKDF-Expand(PRK, nonce_info, L)
             */
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(decodeBase64Url(authEncoded), "HmacSHA256"));
            byte[] prk_key = hmac.doFinal(ecdh_secret);

            // generate the key_info and IKM
            FastByteArrayOutputStream key_info = new FastByteArrayOutputStream();
            key_info.write("WebPush: info\0".getBytes(StandardCharsets.UTF_8));
            // The order is receiver key, then sender key (ua_public || as_public). Swapping them
            // yields a different IKM, and decryption fails.
            key_info.write(decodeBase64Url(receiverKeyEncoded));
            key_info.write(senderKey);
            hmac.init(new SecretKeySpec(prk_key, "HmacSHA256"));
            hmac.update(key_info.toByteArray());
            // Appending 0x01 is a single-block HKDF-Expand. One 32-byte HMAC output is enough for
            // every length used here.
            hmac.update((byte)1);
            byte[] IKM = hmac.doFinal();

            // build our prk, encryption key, and nonce
            hmac.init(new SecretKeySpec(salt, "HmacSHA256"));
            // HKDF-Extract, with the salt as the HMAC key.
            byte[] prk = hmac.doFinal(IKM);

            hmac.init(new SecretKeySpec(prk, "HmacSHA256"));
            hmac.update(AES128GCM_INFO);
            hmac.update((byte)1);
            // The first 16 bytes of the expand output become the AES-128 key.
            byte[] encryption_key = Arrays.copyOfRange(hmac.doFinal(), 0, 16);

            hmac.init(new SecretKeySpec(prk, "HmacSHA256"));
            hmac.update(NONCE_INFO);
            hmac.update((byte)1);
            // The first 12 bytes become the GCM nonce.
            byte[] nonce = Arrays.copyOfRange(hmac.doFinal(), 0, 12);

            /* encrypt payload */
            Cipher encryptor = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag is appended by doFinal. The ciphertext is therefore 16 bytes longer
            // than the plaintext.
            encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryption_key, "AES"),
                    new GCMParameterSpec(128, nonce));

            key_info.reset();
            key_info.write(payload.getBytes(StandardCharsets.UTF_8));
            // Delimiter 0x02 marks the single, final record. No further padding bytes follow.
            key_info.write(2); // padding
            // Example: a 10-byte payload becomes 11 plaintext bytes and 27 ciphertext bytes.
            byte[] encrypted = encryptor.doFinal(key_info.toByteArray());

            key_info.reset();
            key_info.write(salt);
            // Header layout: 16-byte salt, 4-byte record size, 1-byte key length, 65-byte sender
            // key. That is 86 bytes before the ciphertext.
            new DataOutputStream(key_info).writeInt(encrypted.length); // record size as 4 byte big endian
            // write(int) keeps only the low byte. The 65-byte key length fits.
            key_info.write(senderKey.length);
            key_info.write(senderKey);
            key_info.write(encrypted);
            return key_info.toByteArray();

        } catch (Exception e) {
            // Checked crypto exceptions are rethrown unchecked through ErrorCode.
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

    /**
     * Creates a jwt token.
     *
     * @param server the endpoint url
     * @param key the private ec-key
     * @return the JWT token
     */
    static @Nonnull String createJwt(URL server, PrivateKey key) {
        Json json = new Json();
        byte[] header = json.toJson(Map.of("typ", "JWT", "alg", "ES256")).getBytes(StandardCharsets.UTF_8);

        // The audience is scheme and host only. Port and path are not included.
        String audience = server.getProtocol() + "://" + server.getHost();
        // Expires 12 hours ahead: now in seconds plus 43200.
        byte[] payload = json.toJson(Map.of("aud", audience, "exp",
                (System.currentTimeMillis() / 1000) + 3600 * 12, "sub", vapidSubject))
                .getBytes(StandardCharsets.UTF_8);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsignedData = base64.encodeToString(header) + "." + base64.encodeToString(payload);

        // create the ECDSA signature
        try {
            Signature ecdsaSignature = Signature.getInstance("SHA256withECDSA");
            ecdsaSignature.initSign(key);
            // The data is base64url plus dots, all ASCII, so ISO-8859-1 gives the same bytes as
            // UTF-8.
            ecdsaSignature.update(unsignedData.getBytes(StandardCharsets.ISO_8859_1));
            byte[] signData = ecdsaSignature.sign();
            // sign data is DER, but we need raw R+S, length 64
            byte[] rawSign = derToRawSignature(signData);
            String signature = base64.encodeToString(rawSign);
            // generate the result jwt
            return unsignedData + "." + signature;
        } catch (GeneralSecurityException e) {
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

    /**
     * Search in the signature for R and S and create a padded raw signature.
     * <p>
     * This is only for NIST P-256, X9.62 prime256v1.
     * </p>
     *
     * @param encodedSig the signed signature of {@link Signature#sign()}
     * @return the signature in raw format (64 bytes) with padded r and s
     */
    private static byte[] derToRawSignature(byte[] encodedSig) {
        // Each of r and s fills exactly 32 bytes for P-256.
        int sLen = 32; // P-256
        byte[] signatureData = new byte[2 * sLen];
        // signature structure:
        // 30 len_section_total
        // 02 len_section1 r_bytes
        // 02 len_section2 s_bytes
        // since r and s a len 32 a leading 0 is possible
        // total overhead 6-8 bytes
        int pos = 3; // skip 30 len_section_total 02
        // The length is 33 when DER added a leading zero, and below 32 when high bytes are zero.
        int length = encodedSig[pos++]; // len r + padding
        int padding = sLen - length;
        // A negative padding skips the leading zero byte, so exactly 32 bytes are copied. A
        // shorter value is right-aligned, and the array's zeros fill the front.
        if (padding < 0) {
            // leading 0 is not added
            pos -= padding;
            length += padding;
            padding = 0;
        }
        System.arraycopy(encodedSig, pos, signatureData, padding, length);
        pos += length;
        // Skips the INTEGER tag of s.
        pos++; // skip 02
        length = encodedSig[pos++];
        padding = sLen - length;
        if (padding < 0) {
            // leading 0 is not added
            pos -= padding;
            length += padding;
            padding = 0;
        }
        System.arraycopy(encodedSig, pos, signatureData, padding + sLen, length);
        return signatureData;
    }
}
