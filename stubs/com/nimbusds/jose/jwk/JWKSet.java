// Stand-in for the JOSE library class of this name, which may not be fetched: a JSON Web Key (JWK)
// set.
package com.nimbusds.jose.jwk;

/**
 * JSON Web Key (JWK) set.
 */
public class JWKSet {
}
