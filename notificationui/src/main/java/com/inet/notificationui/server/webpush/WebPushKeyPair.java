/*
 * Holds the VAPID EC key pair as Base64 text of the standard key encodings, kept in the two string
 * fields, which serve as its stored form. The key objects and the application server key are
 * derived from those strings on first use and cached in transient fields. Instances come from
 * generate() or from JSON deserialization, and the private constructor is the only way in.
 */
package com.inet.notificationui.server.webpush;

import com.inet.annotations.JsonData;
import com.inet.error.ErrorCode;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * A generated ECDSA key pair valid for Web Push. (VAPID keys)
 */
@JsonData
class WebPushKeyPair {

    private String privateKey;

    private String publicKey;

    private transient ECPrivateKey privateKeyInstance;

    private transient ECPublicKey publicKeyInstance;

    private transient String applicationServerKey;


    private WebPushKeyPair() {
        // used by generate() and the JSON deserialization
    }

    static @Nonnull WebPushKeyPair generate() {
        KeyPair pair = WebPushCrypto.KEY_PAIR_GENERATOR.generateKeyPair();
        Base64.Encoder base64 = Base64.getEncoder();
        WebPushKeyPair result = new WebPushKeyPair();
        // For EC keys, getEncoded yields PKCS#8 for the private key and X.509 SubjectPublicKeyInfo
        // for the public key, the formats deserializeKeys later decodes.
        result.privateKey = base64.encodeToString(pair.getPrivate().getEncoded());
        result.publicKey = base64.encodeToString(pair.getPublic().getEncoded());
        return result;
    }

    ECPrivateKey getPrivateKey() {
        // deserializeKeys fills both cached keys at once, so a null in either one rebuilds the
        // pair from the strings.
        if (privateKeyInstance == null) {
            deserializeKeys();
        }
        return privateKeyInstance;
    }

    ECPublicKey getPublicKey() {
        if (publicKeyInstance == null) {
            deserializeKeys();
        }
        return publicKeyInstance;
    }

    @Nonnull
    String getApplicationServerKey() {
        String result = applicationServerKey;
        if (result != null) {
            return result;
        }
        // encodePublicKey cuts off the SubjectPublicKeyInfo header and keeps bytes 26 to 90, which
        // is the 65-byte uncompressed point.
        byte[] key = WebPushCrypto.encodePublicKey(getPublicKey());
        // Caches the standard (not URL-safe) Base64 form for later calls.
        return applicationServerKey = Base64.getEncoder().encodeToString(key);
    }

    private void deserializeKeys() {
        try {
            KeyFactory keyFactory = WebPushCrypto.KEY_FACTORY;
            Base64.Decoder base64 = Base64.getDecoder();
            privateKeyInstance = (ECPrivateKey)keyFactory.generatePrivate(
                    new PKCS8EncodedKeySpec(base64.decode(privateKey)));
            publicKeyInstance = (ECPublicKey)keyFactory.generatePublic(
                    new X509EncodedKeySpec(base64.decode(publicKey)));
        } catch (GeneralSecurityException e) {
            ErrorCode.throwAny(e);
        }
    }

}
