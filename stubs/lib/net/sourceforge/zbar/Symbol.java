// Stand-in for the ZBar barcode library's Java API (net.sourceforge.zbar), whose native decoder cannot
// be loaded here; ImageScanner hands the decoding on to ZXing core.
package net.sourceforge.zbar;

/**
 * One decoded code.
 */
public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
