/*
 * Stand-in for cpdetector's ParsingDetector (info.monitorenter.cpdetector.io, which no registry
 * serves): finds the charset that an XML or HTML document declares in its head (an XML
 * declaration's encoding, or a meta charset).
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsingDetector implements ICodepageDetector {
	private static final Pattern DECLARATION = Pattern.compile(
			"<\\?xml[^>]*encoding\\s*=\\s*[\"']([\\w.:-]+)[\"']|<meta[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+)",
			Pattern.CASE_INSENSITIVE);
	private final boolean verbose;

	public ParsingDetector(boolean verbose) {
		this.verbose = verbose;
	}

	public Charset detectCodepage(URL url) throws IOException {
		byte[] head = new byte[4096];
		int length = 0;
		InputStream in = url.openStream();
		try {
			int n;
			while (length < head.length && (n = in.read(head, length, head.length - length)) > 0) {
				length += n;
			}
		} finally {
			in.close();
		}
		Matcher m = DECLARATION.matcher(new String(head, 0, length, "ISO-8859-1"));
		if (!m.find()) {
			return null;
		}
		String name = m.group(1) != null ? m.group(1) : m.group(2);
		if (verbose) {
			System.out.println("ParsingDetector: " + url + " declares " + name);
		}
		return Charset.isSupported(name) ? Charset.forName(name) : null;
	}
}
