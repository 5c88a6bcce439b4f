package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's own server: one request as the app sends it. Query string,
 * form-encoded body (ISO-8859-1 from Http2, UTF-8 from APIController) and multipart body (the
 * "picture" part of Http2.postWithFile and of HTTPManager's registration) are read into one list
 * of fields.
 */
final class Request {

	final HttpExchange exchange;
	final String method;
	/** Decoded path without the leading slash, e.g. "api/members/me". */
	final String path;
	private final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod().toUpperCase(Locale.US);
		// A base URL given with its trailing slash may add a second one, and "//uas/..." then
		// reads as a host name followed by a path
		URI uri = exchange.getRequestURI();
		String p = uri.getScheme() == null && uri.getAuthority() != null ? uri.getAuthority() + uri.getPath() : uri.getPath();
		path = p.replaceFirst("^/+", "");

		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			readEncoded(query, StandardCharsets.UTF_8);

		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = header("Content-Type");
		if (body.length > 0 && type != null) {
			String lower = type.toLowerCase(Locale.US);
			if (lower.startsWith("application/x-www-form-urlencoded"))
				readEncoded(new String(body, StandardCharsets.ISO_8859_1), charsetOf(type));
			else if (lower.startsWith("multipart/form-data"))
				readMultipart(body, attribute(type, "boundary"));
		}
	}

	/** The first value sent under the name, or null. A name sent twice (lat, lng) keeps the first. */
	String param(String name) {
		List<String> values = fields.get(name);
		return values == null ? null : values.get(0);
	}

	boolean has(String name) {
		return fields.containsKey(name);
	}

	/** The bytes of an uploaded file part, or null. */
	byte[] file(String name) {
		return files.get(name);
	}

	String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	private void add(String name, String value) {
		List<String> values = fields.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			fields.put(name, values);
		}
		values.add(value);
	}

	private void readEncoded(String text, Charset charset) throws UnsupportedEncodingException {
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			add(URLDecoder.decode(name, charset.name()), URLDecoder.decode(value, charset.name()));
		}
	}

	private void readMultipart(byte[] body, String boundary) {
		if (boundary == null)
			return;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the boundary closes the body
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			start += 2;
			int headersEnd = indexOf(body, headerEnd, start);
			if (headersEnd < 0)
				break;
			int end = indexOf(body, nextDelimiter, headersEnd + 4);
			if (end < 0)
				break;

			String name = null;
			String fileName = null;
			Charset charset = StandardCharsets.UTF_8;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase(Locale.US);
				if (lower.startsWith("content-disposition:")) {
					name = attribute(line, "name");
					fileName = attribute(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					charset = charsetOf(line);
				}
			}

			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
			if (name != null) {
				if (fileName != null)
					files.put(name, data);
				else
					add(name, new String(data, charset));
			}
			pos = end + 2;
		}
	}

	private static Charset charsetOf(String contentType) {
		String name = attribute(contentType, "charset");
		try {
			return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
		} catch (RuntimeException e) {
			return StandardCharsets.UTF_8;
		}
	}

	/** The value of an attribute such as boundary=..., name="..." in a header value. */
	private static String attribute(String header, String attribute) {
		for (String part : header.split(";")) {
			String p = part.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(attribute)) {
				String value = p.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
