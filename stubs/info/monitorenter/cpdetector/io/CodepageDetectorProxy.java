/*
 * Stand-in for cpdetector's CodepageDetectorProxy (info.monitorenter.cpdetector.io, which no
 * registry serves): asks the detectors in the order they were added and takes the first answer.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CodepageDetectorProxy {
	private final List<ICodepageDetector> detectors = new ArrayList<ICodepageDetector>();

	private CodepageDetectorProxy() {
	}

	/** A new proxy with no detectors. */
	public static CodepageDetectorProxy getInstance() {
		// Unlike cpdetector, where getInstance returns one shared proxy, detectors added to one
		// call's proxy are not seen by the next.
		return new CodepageDetectorProxy();
	}

	public boolean add(ICodepageDetector detector) {
		return detectors.add(detector);
	}

	/** The first charset that a detector finds, or null when none finds one. */
	public Charset detectCodepage(URL url) throws IOException {
		for (ICodepageDetector detector : detectors) {
			Charset charset = detector.detectCodepage(url);
			if (charset != null) {
				return charset;
			}
		}
		return null;
	}
}
