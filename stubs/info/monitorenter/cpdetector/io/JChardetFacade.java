/*
 * Stand-in for cpdetector's JChardetFacade (info.monitorenter.cpdetector.io, which no registry
 * serves): guesses a document's charset from its bytes by handing them to juniversalchardet
 * (com.github.albfernandez:juniversalchardet).
 */
package info.monitorenter.cpdetector.io;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

public class JChardetFacade implements ICodepageDetector {
	private static JChardetFacade instance;

	private JChardetFacade() {
	}

	public static synchronized JChardetFacade getInstance() {
		if (instance == null) {
			instance = new JChardetFacade();
		}
		return instance;
	}

	public Charset detectCodepage(URL url) throws IOException {
		InputStream in = url.openStream();
		String name;
		try {
			name = UniversalDetector.detectCharset(in);
		} finally {
			in.close();
		}
		return (name != null && Charset.isSupported(name)) ? Charset.forName(name) : null;
	}
}
