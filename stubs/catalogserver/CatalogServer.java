// Stand-in for the shop's catalog API: serves catalog.json (beside this file) on 127.0.0.1 and computes every answer from it.
package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API under /thomann/: "?cfg", "?fullcat", "?q=", "?pid=", "?c=" (with s and p),
 * "/icons/icons.zip", and a solid-colour PNG for every image path under "img/". start() runs one
 * server for the process and points the app's thomann.api.url property at it.
 */
public class CatalogServer {

	private static final String PROPERTY = "thomann.api.url";
	private static final int PAGE_SIZE = 5;
	private static CatalogServer running;

	private final HttpServer http;
	private final JSONObject data;
	private final String base;
	private final String images;
	private final String categories;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private volatile int minAppVersion;
	private volatile boolean maintenance;

	public static synchronized CatalogServer start() throws IOException {
		if (running == null) {
			running = new CatalogServer();
			System.setProperty(PROPERTY, running.base);
		}
		running.reset();
		return running;
	}

	private CatalogServer() throws IOException {
		try (InputStream in = CatalogServer.class.getResourceAsStream("catalog.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			base = "http://127.0.0.1:" + http.getAddress().getPort() + "/thomann/";
			images = base.substring("http:".length());
			JSONObject served = new JSONObject();
			JSONObject cats = data.getJSONObject("categories");
			for (Iterator<String> ids = cats.keys(); ids.hasNext();) {
				String id = ids.next();
				JSONObject c = cats.getJSONObject(id);
				served.put(id, new JSONObject().put("label", c.getString("label"))
						.put("imgurl", image(c, "imgurl")).put("parent", c.opt("parent")));
			}
			categories = served.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		http.createContext("/", this::handle);
		http.start();
	}

	/** Back to the data's own answers, with no requests logged. */
	public void reset() {
		minAppVersion = data.optInt("minappversion");
		maintenance = false;
		requests.clear();
	}

	/** For a test: the minimum app version that "?cfg" answers from now on. */
	public void setMinAppVersion(int version) {
		minAppVersion = version;
	}

	/** For a test: while on, every request gets a 503 with a plain text page. */
	public void setMaintenance(boolean on) {
		maintenance = on;
	}

	/** Path and query of every request received, oldest first. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public String baseUrl() {
		return base;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body = null;
		try {
			String rest = path.startsWith("/thomann/") ? path.substring(9).replaceFirst("^/+", "") : null;
			if (maintenance) {
				status = 503;
				type = "text/plain; charset=UTF-8";
				body = "Down for maintenance".getBytes(StandardCharsets.UTF_8);
			} else if ("".equals(rest) && query != null) {
				String json = answer(params(query));
				body = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
			} else if ("icons/icons.zip".equals(rest)) {
				type = "application/zip";
				body = icons();
			} else if (rest != null && rest.startsWith("img/") && rest.endsWith(".png")) {
				type = "image/png";
				body = png(rest);
			}
		} catch (JSONException | IllegalArgumentException e) {
			status = 400;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			status = 404;
			body = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> ret = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			ret.put(eq < 0 ? pair : pair.substring(0, eq),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return ret;
	}

	private String answer(Map<String, String> p) throws JSONException {
		if (p.containsKey("cfg")) {
			return new JSONObject().put("minappversion", minAppVersion).put("structmd5", md5(categories)).toString();
		} else if (p.containsKey("fullcat")) {
			return "{\"md5\":\"" + md5(categories) + "\",\"categories\":" + categories + "}";
		} else if (p.containsKey("q")) {
			return search(p.get("q")).toString();
		} else if (p.containsKey("pid")) {
			for (JSONObject product : products()) {
				if (product.getString("url").equals(p.get("pid"))) {
					return served(product).toString();
				}
			}
		} else if (p.containsKey("c")) {
			return listing(p.get("c"), p.get("s"), p.get("p")).toString();
		}
		return null;
	}

	/** W for matching category labels, C for the term when products match, P for them, H for makers. */
	private JSONArray search(String term) throws JSONException {
		JSONArray ret = new JSONArray();
		JSONObject cats = data.getJSONObject("categories");
		for (Iterator<String> ids = cats.keys(); ids.hasNext();) {
			String id = ids.next();
			String label = cats.getJSONObject(id).getString("label");
			if (contains(label, term)) {
				ret.put(result(label, id, "W", inCategory(id).size()));
			}
		}
		List<JSONObject> found = matching(term);
		if (!found.isEmpty()) {
			ret.put(result(term, term, "C", found.size()));
		}
		Map<String, Integer> makers = new LinkedHashMap<String, Integer>();
		for (JSONObject product : found) {
			ret.put(result(product.getString("name"), product.getString("url"), "P", product.getInt("thomannid")));
		}
		for (JSONObject product : products()) {
			String maker = product.getString("manufacturer");
			if (contains(maker, term)) {
				makers.put(maker, makers.getOrDefault(maker, 0) + 1);
			}
		}
		for (Map.Entry<String, Integer> maker : makers.entrySet()) {
			ret.put(result(maker.getKey(), maker.getKey(), "H", maker.getValue()));
		}
		return ret;
	}

	private static JSONObject result(String name, String url, String type, int num) throws JSONException {
		return new JSONObject().put("name", name).put("url", url).put("type", type).put("num", num);
	}

	/**
	 * One page of a category (and the categories below it) or of a search, in the given order. An id
	 * that names a category of the data is that category, iss=1 or not, since the app sends iss=1
	 * for every listing opened from the search; anything else is a search term.
	 */
	private JSONObject listing(String id, String order, String page) throws JSONException {
		boolean category = data.getJSONObject("categories").has(id);
		List<JSONObject> all = category ? inCategory(id) : matching(id);
		Comparator<JSONObject> byName = Comparator.comparing(p -> p.optString("name").toLowerCase(Locale.ROOT));
		Comparator<JSONObject> byPrice = Comparator.comparingDouble(p -> p.optDouble("price"));
		if ("ala".equals(order)) {
			all.sort(byName);
		} else if ("ald".equals(order)) {
			all.sort(byName.reversed());
		} else if ("pra".equals(order)) {
			all.sort(byPrice);
		} else if ("prd".equals(order)) {
			all.sort(byPrice.reversed());
		}
		int from = ((page == null ? 1 : Integer.parseInt(page)) - 1) * PAGE_SIZE;
		JSONArray list = new JSONArray();
		for (int i = Math.max(from, 0); i < Math.min(from + PAGE_SIZE, all.size()); i++) {
			list.put(served(all.get(i)));
		}
		return new JSONObject().put("products",
				new JSONObject().put("productNumbers", all.size()).put("list", list));
	}

	private List<JSONObject> inCategory(String id) throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		JSONObject cats = data.getJSONObject("categories");
		for (JSONObject product : products()) {
			String c = product.getString("category");
			while (c != null && !c.equals(id)) {
				c = cats.getJSONObject(c).isNull("parent") ? null : cats.getJSONObject(c).getString("parent");
			}
			if (c != null) {
				ret.add(product);
			}
		}
		return ret;
	}

	private List<JSONObject> matching(String term) throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (JSONObject product : products()) {
			if (contains(product.getString("name"), term)) {
				ret.add(product);
			}
		}
		return ret;
	}

	private static boolean contains(String text, String term) {
		return !term.isEmpty() && text.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
	}

	private List<JSONObject> products() throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("products");
		for (int i = 0; i < all.length(); i++) {
			ret.add(all.getJSONObject(i));
		}
		return ret;
	}

	/** A product as the API sends it: price as text, image paths as urls on this server. */
	private JSONObject served(JSONObject p) throws JSONException {
		JSONArray album = new JSONArray();
		JSONArray images = p.getJSONArray("album");
		for (int i = 0; i < images.length(); i++) {
			album.put(new JSONObject().put("thumb", image(images.getJSONObject(i), "thumb"))
					.put("full", image(images.getJSONObject(i), "full")));
		}
		return new JSONObject().put("name", p.getString("name")).put("url", p.getString("url"))
				.put("price", String.format(Locale.ROOT, "%.2f \u20ac", p.getDouble("price")))
				.put("desc", p.getString("desc")).put("disp", p.getString("disp"))
				.put("img", image(p, "img")).put("mainimage", image(p, "mainimage"))
				.put("thomannid", p.getInt("thomannid")).put("album", album);
	}

	/** A protocol-relative url on this server, or null where the data has none. */
	private Object image(JSONObject o, String key) {
		return o.isNull(key) ? JSONObject.NULL : images + o.optString(key);
	}

	/** One md5(imgurl).png a category image, imgurl as "?fullcat" serves it. */
	private byte[] icons() throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JSONObject cats = new JSONObject(categories);
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Iterator<String> ids = cats.keys(); ids.hasNext();) {
				JSONObject c = cats.getJSONObject(ids.next());
				if (!c.isNull("imgurl")) {
					String url = c.getString("imgurl");
					zip.putNextEntry(new ZipEntry(md5(url) + ".png"));
					zip.write(png(url.substring(images.length())));
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	/** A 16x16 PNG in one colour, taken from the path's md5. */
	private static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Integer.parseInt(md5(path).substring(0, 6), 16)));
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	public static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
