package com.nimbusds.keystore.impl;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWK set encryption with AES/GCM.
 */
@ThreadSafe
public class JWKSetEncryption {


	/**
	 * The AES key, {@code null} if encryption is disabled.
	 */
	private final @Nullable SecretKey key;


	/**
	 * The random generator of initialisation vectors.
	 */
	private final SecureRandom random = new SecureRandom();


	/**
	 * Creates a new JWK set encryption.
	 *
	 * @param encJWK The AES key, {@code null} if not specified
	 *               (disabled).
	 */
	public JWKSetEncryption(final @Nullable OctetSequenceKey encJWK) {

		key = encJWK != null ? new SecretKeySpec(encJWK.toByteArray(), "AES") : null;
	}


	/**
	 * Returns {@code true} if a key is set.
	 *
	 * @return {@code true} if enabled.
	 */
	public boolean isEnabled() {

		return key != null;
	}


	private Cipher cipher(final int mode, final byte[] iv)
		throws GeneralSecurityException {

		if (key == null) {
			throw new GeneralSecurityException("No JWK set encryption key");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, key, new GCMParameterSpec(128, iv));
		return cipher;
	}


	/**
	 * Encrypts the specified JWK set, private keys included.
	 *
	 * @param jwkSet The JWK set.
	 *
	 * @return The encrypted JWK set.
	 *
	 * @throws StoreException If encryption failed.
	 */
	public EncryptedJWKSet encryptJWKSet(final JWKSet jwkSet) {

		byte[] iv = new byte[12];
		random.nextBytes(iv);
		try {
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(jwkSet.toJSONObject(false).toJSONString().getBytes(StandardCharsets.UTF_8));
			return new EncryptedJWKSet(Base64.getEncoder().encodeToString(iv), Base64.getEncoder().encodeToString(cipherText));
		} catch (GeneralSecurityException e) {
			throw new StoreException("Couldn't encrypt JWK set: " + e.getMessage(), e);
		}
	}


	/**
	 * Decrypts the specified JWK set.
	 *
	 * @param encryptedJWKSet The encrypted JWK set.
	 *
	 * @return The JWK set.
	 *
	 * @throws StoreException If decryption or parsing failed.
	 */
	public JWKSet decryptJWKSet(final EncryptedJWKSet encryptedJWKSet) {

		try {
			byte[] plainText = cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encryptedJWKSet.iv()))
				.doFinal(Base64.getDecoder().decode(encryptedJWKSet.cipherText()));
			return JWKSet.parse(new String(plainText, StandardCharsets.UTF_8));
		} catch (GeneralSecurityException | java.text.ParseException | IllegalArgumentException e) {
			throw new StoreException("Couldn't decrypt JWK set: " + e.getMessage(), e);
		}
	}
}
