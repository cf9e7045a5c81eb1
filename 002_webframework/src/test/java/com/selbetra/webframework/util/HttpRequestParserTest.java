/*
 * Posts real multipart and plain requests to the webapp, where UploadService parses them with
 * HttpRequestParser into the shared folder and keeps the parser in a static field. The test then
 * reads single and repeated values, the file's name, type and size, and the saved bytes from disk,
 * including how a second file of the same name is renamed.
 */
package com.selbetra.webframework.util;

import static com.selbetra.webframework.WebappServer.get;
import static com.selbetra.webframework.WebappServer.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selbetra.webframework.WebappServer;
import com.selbetra.webframework.servicehandler.Service;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** A service author's service, routed by the webapp, reads its request with HttpRequestParser. */
public class HttpRequestParserTest {

	/** Named "upload" in the test webapp's services.properties. */
	public static class UploadService implements Service {
		/**
		 * Relative to the working directory; the multipart test empties it first.
		 */
		static File folder = new File("target/uploads");
		static HttpRequestParser parsed = null;

		public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
			parsed = new HttpRequestParser(request, folder.getPath());
			response.getWriter().write("parsed");
		}
	}

	@Test
	public void multipartFieldsAndFilesAreReadAndSaved() throws Exception {
		UploadService.folder.mkdirs();
		// Emptied so the first upload is saved as notes.txt and the second as 1_notes.txt.
		for (File saved : UploadService.folder.listFiles()) saved.delete();
		String boundary = "----boundary42";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nalice\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"tag\"\r\n\r\na\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"tag\"\r\n\r\nb\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"dir/notes.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello file\r\n--" + boundary + "--\r\n";
		assertEquals("parsed", post(boundary, body));

		HttpRequestParser parsed = UploadService.parsed;
		// v gives one value and mv all values of a name in order; vNames counts distinct field
		// names, here name and tag, so 2.
		assertEquals("alice", parsed.v("name"));
		assertEquals("[a, b]", parsed.mv("tag").toString());
		assertEquals(2, parsed.vNames().size());
		assertEquals("[doc]", parsed.fNames().toString());
		FileParam file = parsed.f("doc");
		assertEquals("doc", file.paramName);
		assertEquals("notes.txt", file.fileName);
		assertEquals("text/plain", file.contentType);
		// 10 is the byte length of "hello file"; the CRLF before the next boundary is not part of
		// the file.
		assertEquals(10, file.size);
		assertEquals(1, parsed.mf("doc").size());
		assertEquals("hello file", saved("notes.txt"));

		// A second file of the same name is saved beside the first, which keeps its content.
		post(boundary, body.replace("hello file", "other file"));
		// notes.txt already exists, so the second upload gets the prefix 1_ and the first file
		// keeps its content.
		assertEquals("1_notes.txt", UploadService.parsed.f("doc").fileName);
		assertEquals("hello file", saved("notes.txt"));
		assertEquals("other file", saved("1_notes.txt"));
	}

	static String post(String boundary, String body) throws Exception {
		HttpURLConnection post = open("/ciflinkswfss/upload");
		post.setDoOutput(true);
		// The parser splits the body on this boundary; without it the upload service fails.
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = post.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return WebappServer.body(post);
	}

	static String saved(String name) throws Exception {
		return new String(Files.readAllBytes(new File(UploadService.folder, name).toPath()), "UTF-8");
	}

	@Test
	public void plainRequestHasValuesAndNoFiles() throws Exception {
		assertEquals("parsed", get("/ciflinkswfss/upload?name=bob&tag=x&tag=y"));
		HttpRequestParser parsed = UploadService.parsed;
		assertEquals("bob", parsed.v("name"));
		assertEquals("[x, y]", parsed.mv("tag").toString());
		// Absent names give null for values and files, and a request without a body has no file
		// names.
		assertNull(parsed.v("absent"));
		assertNull(parsed.f("doc"));
		assertNull(parsed.mf("doc"));
		assertEquals(0, parsed.fNames().size());
	}
}
