/*
 * Stand-in for cpdetector's detector interface (info.monitorenter.cpdetector.io, which no
 * registry serves): what CodepageDetectorProxy asks of each detector added to it.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;

public interface ICodepageDetector {
	/** The charset of the document, or null when this detector cannot tell. */
	Charset detectCodepage(URL url) throws IOException;
}
