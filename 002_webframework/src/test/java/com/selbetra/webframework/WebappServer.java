package com.selbetra.webframework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;

/**
 * Starts the webapp once per test JVM in an embedded Tomcat 6 with the NIO connector, from a copy
 * of src/main/webapp to which the tests add their own listener, push service and services, as a
 * user of the framework would. The webapp's classes come from the test class path, so the tests
 * share its static stores.
 */
public class WebappServer {

	static String base = null;

	public static synchronized String base() throws Exception {
		if (base == null) {
			Path source = Paths.get("src/main/webapp");
			Path webapp = Paths.get("target/test-webapp").toAbsolutePath();
			for (Iterator<Path> it = Files.walk(source).iterator(); it.hasNext();) {
				Path from = it.next();
				Path to = webapp.resolve(source.relativize(from).toString());
				if (Files.isDirectory(from)) Files.createDirectories(to);
				else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
			Files.write(webapp.resolve("services.properties"),
					("upload=com.selbetra.webframework.util.HttpRequestParserTest$UploadService\n"
					+ "session=com.selbetra.webframework.util.SessionHelperTest$SessionService\n").getBytes(),
					StandardOpenOption.APPEND);
			Files.write(webapp.resolve("pushservices.properties"),
					"started=com.selbetra.webframework.servicehandler.ServiceRouterTest$StartedPushService\n".getBytes());
			Path webXml = webapp.resolve("WEB-INF/web.xml");
			Files.write(webXml, new String(Files.readAllBytes(webXml), "UTF-8").replace("<load-on-startup>",
					"<init-param><param-name>SERVICE_LISTENERS</param-name><param-value>"
					+ "com.selbetra.webframework.servicehandler.ServiceRouterTest$RecordingListener</param-value></init-param>"
					+ "<load-on-startup>").getBytes("UTF-8"));

			int port;
			ServerSocket socket = new ServerSocket(0);
			port = socket.getLocalPort();
			socket.close();
			File home = new File("target/test-tomcat").getAbsoluteFile();
			home.mkdirs();
			Embedded tomcat = new Embedded();
			tomcat.setCatalinaHome(home.getPath());
			tomcat.setUseNaming(true);
			Engine engine = tomcat.createEngine();
			engine.setDefaultHost("localhost");
			Host host = tomcat.createHost("localhost", home.getPath());
			StandardContext context = (StandardContext) tomcat.createContext("/webframework", webapp.toString());
			context.setConfigFile(webapp.resolve("META-INF/context.xml").toString());
			host.addChild(context);
			engine.addChild(host);
			tomcat.addEngine(engine);
			tomcat.addConnector(tomcat.createConnector("localhost", port, "org.apache.coyote.http11.Http11NioProtocol"));
			tomcat.start();
			base = "http://localhost:" + port + "/webframework";
		}
		return base;
	}

	public static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL(base() + path).openConnection();
	}

	public static String get(String path) throws Exception {
		return body(open(path));
	}

	/** The body of the answer, or of the error page for a status of 400 and above. */
	public static String body(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toString("UTF-8");
	}
}
