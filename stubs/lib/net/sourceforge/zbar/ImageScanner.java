// Stand-in for the ZBar barcode library's Java API (net.sourceforge.zbar), whose native decoder cannot
// be loaded here; ImageScanner hands the decoding on to ZXing core.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a code in the cropped part of an Image, all formats enabled as ZBar has by default.
 */
public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	/**
	 * @return the number of codes found, 0 when none.
	 */
	public int scanImage(Image image) {
		List<Symbol> symbols = new ArrayList<Symbol>();
		if (image.cropWidth > 0 && image.cropHeight > 0) {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
			try {
				Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
				symbols.add(new Symbol(result.getText()));
			} catch (ReaderException e) {
				// nothing readable in the crop
			} finally {
				reader.reset();
			}
		}
		results = new SymbolSet(symbols);
		return symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
