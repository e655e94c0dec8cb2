// Stand-in for the SaaS platform library's TokenEncryption: the PBKDF2 hash under which an API
// token is kept; the same token always gives the same hash.
package com.zaldetra.saas.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class TokenEncryption {
    private static final byte[] SALT = "alerts-api-token".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 10000;
    private static final int KEY_LENGTH = 256;

    public String pbkdf2Hash(String token) {
        try {
            PBEKeySpec spec = new PBEKeySpec(token.toCharArray(), SALT, ITERATIONS, KEY_LENGTH);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot hash the API token", e);
        }
    }
}
