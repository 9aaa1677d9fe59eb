// Stand-in for the ZBar barcode library's Java API (net.sourceforge.zbar), whose native decoder cannot
// be loaded here; ImageScanner hands the decoding on to ZXing core.
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/**
 * The codes found by one scan.
 */
public class SymbolSet extends AbstractCollection<Symbol> {
	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols) {
		this.symbols = symbols;
	}

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}

	@Override
	public int size() {
		return symbols.size();
	}
}
