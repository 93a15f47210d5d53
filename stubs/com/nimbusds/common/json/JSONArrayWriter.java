// Stand-in for the common library class of this name, which may not be fetched: writes a JSON
// array item by item.
package com.nimbusds.common.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.Consumer;

import net.minidev.json.JSONAware;

/**
 * JSON array writer.
 */
public class JSONArrayWriter<T extends JSONAware> implements Consumer<T> {


	private final Writer writer;


	private boolean first = true;


	public JSONArrayWriter(final Writer writer) {
		this.writer = writer;
	}


	public void writeStart()
		throws IOException {
		writer.write('[');
	}


	/**
	 * Writes the specified item.
	 *
	 * @throws UncheckedIOException If writing failed.
	 */
	@Override
	public void accept(final T item) {
		try {
			if (! first) {
				writer.write(',');
			}
			first = false;
			writer.write(item.toJSONString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Writes the end of the array and flushes the writer.
	 */
	public void writeEnd()
		throws IOException {
		writer.write(']');
		writer.flush();
	}
}
