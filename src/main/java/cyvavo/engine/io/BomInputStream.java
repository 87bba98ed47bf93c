/*
 * Detects a byte-order mark at the start of a stream and lets callers skip it. The constructor
 * reads the first bytes, matches them against the candidate marks and pushes them back, so the
 * stream still starts at its first byte. skipBom then drops the mark, at most once, and all other
 * calls pass straight through to the pushback stream.
 */
package cyvavo.engine.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BomInputStream extends InputStream {

	List<BOM> bom;
	BOM bomFound;
	PushbackInputStream pis;
	boolean isSkip;

	public BomInputStream(InputStream inputStream) throws IOException {
		this(inputStream, null);
	}

	public BomInputStream(InputStream inputStream, BOM bom) throws IOException {
		this.isSkip = false;
		this.bom = new ArrayList<>();
		if (bom == null) {
			this.bom.add(BOM.UTF_16BE);
			this.bom.add(BOM.UTF_16LE);
			this.bom.add(BOM.UTF_32BE);
			this.bom.add(BOM.UTF_32LE);
			this.bom.add(BOM.UTF_8);
		} else {
			this.bom.add(bom);
		}
		// Longest marks are tested first, so FF FE 00 00 is reported as UTF-32LE rather than as
		// UTF-16LE, whose FF FE prefix also matches.
		this.bom.sort(BOMSortComp);
		// A capacity of 4 covers the longest default BOM read below, and a longer explicit BOM
		// (UTF-7 has 5 bytes) gets its own length.
		pis = new PushbackInputStream(inputStream, bom != null ? Math.max(4, bom.length()) : 4);

		// read max necessary bytes
		int curBom[];
		if (bom != null) {
			curBom = new int[bom.length()];
		} else {
			curBom = new int[4];
		}

		int readCount = 0;
		for (int i = 0; i < curBom.length; i++) {
			// At end of stream the slot holds -1, which no mark byte equals, so a stream shorter
			// than a mark cannot match it.
			curBom[i] = pis.read();
			if (curBom[i] < 0)
				break; 	// EOF
			readCount++;
		}

		// check BOM
		for (BOM b : this.bom) {
			boolean found = true;
			for (int i = 0; i < b.length(); i++) {
				if (b.getBytes()[i] != curBom[i]) {
					found = false;
					break;
				}
			}
			if (found) {
				this.bomFound = b;
				break;
			}
		}

		// push back
		for (int i = readCount - 1; i >= 0; i--) {
			// Unreading in reverse order makes the first byte read come back first.
			pis.unread((byte) (curBom[i] & 0xFF));
		}

	}

	// longest BOM first
	static final Comparator<BOM> BOMSortComp = (b1, b2) -> Integer.compare(b2.length(), b1.length());

	public synchronized BomInputStream skipBom() throws IOException {
		if (!this.isSkip && this.bomFound != null) {
			// The mark bytes sit in the pushback buffer, which skip consumes first; isSkip keeps a
			// second call from dropping real data.
			pis.skip(this.bomFound.length());
			this.isSkip = true;
		}
		return this;
	}

	@Override
	public int available() throws IOException {
		return pis.available();
	}

	@Override
	public void close() throws IOException {
		pis.close();
	}

	@Override
	public void mark(int readlimit) {
		// PushbackInputStream does not support marks, so mark has no effect and reset throws
		// IOException.
		pis.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return pis.markSupported();
	}

	@Override
	public int read() throws IOException {
		return pis.read();
	}

	@Override
	public int read(byte[] b) throws NullPointerException, IOException {
		return pis.read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws NullPointerException, IndexOutOfBoundsException, IOException {
		return pis.read(b, off, len);
	}

	@Override
	synchronized public void reset() throws IOException {
		pis.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		return pis.skip(n);
	}
}
