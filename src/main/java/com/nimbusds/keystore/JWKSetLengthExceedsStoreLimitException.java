package com.nimbusds.keystore;

/**
 * JWK set length exceeds store limit exception.
 */
public class JWKSetLengthExceedsStoreLimitException extends Exception {


	/**
	 * Creates a new exception.
	 *
	 * @param maxLength The store limit, in characters.
	 */
	public JWKSetLengthExceedsStoreLimitException(final int maxLength) {

		this("The JWK set length exceeds the store limit of " + maxLength + " characters");
	}


	private JWKSetLengthExceedsStoreLimitException(final String message) {

		super(message);
	}


	/**
	 * Returns a copy of this exception with the specified proposal
	 * appended to the message.
	 *
	 * @param proposal The proposal.
	 *
	 * @return The new exception.
	 */
	public JWKSetLengthExceedsStoreLimitException withProposal(final String proposal) {

		return new JWKSetLengthExceedsStoreLimitException(getMessage() + proposal);
	}
}
