package com.nimbusds.keystore;

import java.text.ParseException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key store context.
 */
public enum Context {


	/**
	 * OpenID Provider keys.
	 */
	OP,


	/**
	 * Federation keys.
	 */
	FEDERATION;


	/**
	 * The enabled contexts.
	 */
	public static final Set<Context> ENABLED_CONTEXTS = Collections.unmodifiableSet(EnumSet.allOf(Context.class));


	/**
	 * Returns the lower-case name, as used in URLs, messages and property
	 * names.
	 */
	@Override
	public String toString() {
		return name().toLowerCase();
	}


	/**
	 * Parses a context from its lower-case name and ensures it is enabled.
	 *
	 * @param s The string to parse.
	 *
	 * @return The context.
	 *
	 * @throws ParseException If the context is unknown or not enabled.
	 */
	public static Context parseAndEnsureEnabled(final @Nullable String s)
		throws ParseException {

		for (Context ctx: ENABLED_CONTEXTS) {
			if (ctx.toString().equals(s)) {
				return ctx;
			}
		}
		throw new ParseException("Unknown or disabled context: " + s, 0);
	}
}
