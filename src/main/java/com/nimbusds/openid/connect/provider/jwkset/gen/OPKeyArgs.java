package com.nimbusds.openid.connect.provider.jwkset.gen;

/**
 * OpenID Provider key generation arguments.
 *
 * @param rsaBitSize          The RSA key bit size.
 * @param noEC                {@code true} for no EC keys.
 * @param noECSecp256k1       {@code true} for no EC secp256k1 key.
 * @param noEdDSA             {@code true} for no EdDSA key.
 * @param withEncryptionKey   {@code true} to add an RSA encryption key.
 * @param x509CertArgs        The X.509 certificate arguments.
 */
public record OPKeyArgs(int rsaBitSize,
			boolean noEC,
			boolean noECSecp256k1,
			boolean noEdDSA,
			boolean withEncryptionKey,
			X509CertArgs x509CertArgs) {
}
