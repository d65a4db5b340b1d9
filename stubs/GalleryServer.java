// Stand-in for the gallery server, which cannot be had here. It serves, on 127.0.0.1 port 80:
// /gallery, the XML feed, an item whose path is the file's URL (name percent-encoded) for each file in one folder (by name);
// /gallery/<file>, that file as application/octet-stream; /gallery/ad.html, a placeholder for the ad service.
// Start: java stubs/GalleryServer.java <folder>  (stubs/hosts points www.images.example at it)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GalleryServer {

	public static HttpServer start(File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/gallery", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/gallery".length()).replaceFirst("^/", "");
			File file = new File(folder, name);
			byte[] body;
			String type = "application/octet-stream";
			if (name.isEmpty()) {
				String[] names = folder.list();
				Arrays.sort(names);
				StringBuilder feed = new StringBuilder("<gallery>\n");
				for (String each : names)
					feed.append("<item path=\"http://www.images.example/gallery/" + URLEncoder.encode(each, StandardCharsets.UTF_8).replace("+", "%20") + "\"/>\n");
				body = feed.append("</gallery>\n").toString().getBytes(StandardCharsets.UTF_8);
				type = "text/xml";
			} else if (name.equals("ad.html")) {
				body = "<html><body>Ad</body></html>".getBytes(StandardCharsets.UTF_8);
				type = "text/html";
			} else if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]));
	}
}
