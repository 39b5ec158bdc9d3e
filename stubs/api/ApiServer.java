/*
 * Stand-in for the app's API server, which can't be had here. It answers from the data file beside
 * it (data.txt): the config that Splash reads, Base64-encoded; pages of images by category (popular,
 * rising or a user's id) and after_id, as FaveHelper reads them; and the images it names, drawn on
 * the fly. Run on its own from the project's root: java stubs/api/ApiServer.java [port [data file]]
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ApiServer {
	public static final int PAGE_SIZE = 8;

	public int minVersion;
	private final Map<String, String> config = new LinkedHashMap<>();
	private final Map<String, String[]> users = new HashMap<>();
	private final List<String[]> images = new ArrayList<>();
	private HttpServer server;

	public ApiServer(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			String[] f = line.split(" ", 2);
			if (f[0].equals("minVersion")) {
				minVersion = Integer.parseInt(f[1]);
			} else if (f[0].equals("config")) {
				String[] kv = f[1].split(" ", 2);
				config.put(kv[0], kv[1]);
			} else if (f[0].equals("user")) {
				users.put(f[1].split(" ")[0], f[1].split(" ", 3));
			} else if (f[0].equals("image")) {
				images.add(f[1].split(" "));
			}
		}
	}

	/** Starts on 127.0.0.1 and returns the port, a free one for port 0. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		if (ex.getRequestURI().getQuery() != null) {
			for (String p : ex.getRequestURI().getQuery().split("&")) {
				String[] kv = p.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		byte[] body = null;
		String type = "text/plain";
		if (path.equals("/config")) {
			String version = query.get("appVersionCode");
			StringBuilder json = new StringBuilder("{\"needUpdate\":"
					+ (version != null && Integer.parseInt(version) < minVersion));
			config.forEach((k, v) -> json.append(",\"" + k + "\":" + v));
			body = Base64.getEncoder().encode(json.append("}").toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/api/")) {
			body = page(path.substring(5), query.get("after_id"), base);
			type = "application/json";
		} else if (path.startsWith("/img/")) {
			body = image(path.substring(5));
			type = path.endsWith(".gif") ? "image/gif" : "image/png";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** The page after afterId (the newest without it), or null for an unknown category. */
	private byte[] page(String category, String afterId, String base) throws IOException {
		List<String[]> list = new ArrayList<>();
		String owner = "";
		if (category.equals("popular") || category.equals("rising")) {
			list.addAll(images);
		} else if (users.containsKey(category)) {
			String[] u = users.get(category);
			owner = "\"User\":{" + field("id", u[0]) + "," + field("username", u[1]) + "},";
			for (String[] image : images) {
				if (image[1].equals(category)) {
					list.add(image);
				}
			}
		} else {
			return null;
		}
		Comparator<String[]> newest = Comparator.comparing(i -> -Integer.parseInt(i[0]));
		list.sort(category.equals("popular")
				? Comparator.<String[], Integer>comparing(i -> -Integer.parseInt(i[2])).thenComparing(newest) : newest);
		int from = 0;
		if (afterId != null) {
			from = list.size();
			for (int n = 0; n < list.size(); n++) {
				if (list.get(n)[0].equals(afterId)) {
					from = n + 1;
				}
			}
		}
		StringBuilder items = new StringBuilder();
		String last = afterId == null ? "" : afterId;
		for (String[] i : list.subList(from, Math.min(from + PAGE_SIZE, list.size()))) {
			String[] u = users.get(i[1]);
			String url = base + "/img/" + i[0];
			items.append(items.length() == 0 ? "" : ",").append("{\"Item\":{" + field("id", i[0]) + ","
					+ field("cached_image", "1") + "," + field("source_image", url + ".png") + ","
					+ field("width", i[4]) + "," + field("height", i[5]) + "," + field("fave_count", i[2]) + ","
					+ field("file_size", "" + image(i[0] + ".png").length) + "," + field("animated", i[3]) + ","
					+ field("image_path", url + ".png") + "," + (i[3].equals("1") ? field("image_path_animated", url + ".gif") + "," : "")
					+ field("image_path_thumb", url + "_t.png") + "},\"User\":{" + field("id", u[0]) + ","
					+ field("username", u[1]) + "," + field("fullname", u[2]) + "}}");
			last = i[0];
		}
		return ("{" + owner + "\"items\":[" + items + "]," + field("after_id", last) + "}").getBytes(StandardCharsets.UTF_8);
	}

	private static String field(String name, String value) {
		return "\"" + name + "\":\"" + value + "\"";
	}

	/** ID.png, ID_t.png (a quarter of the size) or ID.gif (animated images only), null for others. */
	private byte[] image(String name) throws IOException {
		String[] n = name.split("[._]");
		for (String[] i : images) {
			if (i[0].equals(n[0]) && (!name.endsWith(".gif") || i[3].equals("1"))) {
				int scale = name.contains("_t.") ? 4 : 1;
				BufferedImage img = new BufferedImage(Integer.parseInt(i[4]) / scale, Integer.parseInt(i[5]) / scale,
						BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.getHSBColor(Integer.parseInt(i[0]) * 0.13f, 0.6f, 0.9f));
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, name.endsWith(".gif") ? "gif" : "png", out);
				return out.toByteArray();
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		ApiServer api = new ApiServer(args.length > 1 ? args[1] : "stubs/api/data.txt");
		System.out.println("API stand-in on port " + api.start(args.length > 0 ? Integer.parseInt(args[0]) : 8321));
	}
}
