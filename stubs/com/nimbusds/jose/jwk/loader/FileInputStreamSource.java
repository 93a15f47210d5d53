// Stand-in for the JOSE loader class of this name, which may not be fetched: opens the files that
// a configuration names.
package com.nimbusds.jose.jwk.loader;

import java.io.IOException;
import java.io.InputStream;

/**
 * File input stream source.
 */
@FunctionalInterface
public interface FileInputStreamSource {


	/**
	 * Opens the specified file.
	 *
	 * @param fileName The file name.
	 *
	 * @return The input stream, {@code null} if there is no such file.
	 *
	 * @throws IOException If the file couldn't be opened.
	 */
	InputStream getInputStream(final String fileName)
		throws IOException;
}
