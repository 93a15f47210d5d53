package com.nimbusds.keystore.impl;

/**
 * Encrypted JWK set, compared by value.
 *
 * @param iv         The Base64-encoded initialisation vector.
 * @param cipherText The Base64-encoded cipher text with the
 *                   authentication tag.
 */
public record EncryptedJWKSet(String iv, String cipherText) {
}
