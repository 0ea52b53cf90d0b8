// Stand-in for Eclipse CDT: the stream of a CDT console
package org.eclipse.cdt.core;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Console stream that echoes everything to System.out and keeps the text until it is read with
 * {@link #readBuffer()}. Closing it does nothing: the console outlives each build.
 */
public class ConsoleOutputStream extends OutputStream {

	private final ByteArrayOutputStream fBuffer = new ByteArrayOutputStream();

	@Override
	public synchronized void write(int b) {
		fBuffer.write(b);
		System.out.write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		fBuffer.write(b, off, len);
		System.out.write(b, off, len);
	}

	@Override
	public void flush() {
		System.out.flush();
	}

	/**
	 * Returns the text written since the last call, and empties the buffer.
	 */
	public synchronized String readBuffer() {
		String text = fBuffer.toString(Charset.defaultCharset());
		fBuffer.reset();
		return text;
	}
}
