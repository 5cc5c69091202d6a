/*
 * Answers Google's web APIs from local data only, unlike the real services. Geocoding gives the
 * nearest of at most six invented streets, and autocomplete matches substrings of their names.
 * Distance matrix and directions measure the great-circle line at 1.4 m/s instead of roads. Their
 * replies carry only the fields built below, without extras such as origin_addresses or route
 * steps.
 */
package com.bellenor.tt.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the timetable web service (eztiinfo, ezcheckversions, download, delay; as a licence
 * server it refuses every licence) and for the Google web APIs (geocode, distance matrix,
 * directions, place autocomplete, place details), on 127.0.0.1 and a free port. Timetables are the
 * .cg files of the data folder; a few street names are laid on the first timetable's POIs.
 * start() points the app at it through the system properties "cgws.uri" and "googleapis.uri".
 */
public class StubServer {
	private static final String[] STREET_NAMES = { "Main Street", "Station Road", "Church Lane", "Mill Road", "Park Avenue", "Bridge Street" };
	private static final double WALK_SPEED = 1.4; // m/s

	private static class Tt { String ident, name, station = ""; int version; File file; }
	private static class Street { String name; double[] loc; }

	private static HttpServer server;
	private static String base;
	private static final List<Tt> tts = new ArrayList<Tt>();
	private static final List<Street> streets = new ArrayList<Street>();
	/** The last request's param of each timetable-service call, as the server got it. */
	public static final Map<String, JSONObject> lastParams = new java.util.concurrent.ConcurrentHashMap<String, JSONObject>();

	/**
	 * Starts the server once (data read from dataDir) and returns its base address, e.g.
	 * "http://127.0.0.1:40123".
	 */
	public static synchronized String start(File dataDir) throws IOException {
		if (server == null) {
			load(dataDir);
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", StubServer::handle);
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("cgws.uri", base);
			System.setProperty("googleapis.uri", base + "/maps/api/");
		}
		return base;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			System.clearProperty("cgws.uri");
			System.clearProperty("googleapis.uri");
		}
	}

	private static void load(File dataDir) throws IOException {
		tts.clear();
		streets.clear();
		File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".cg"));
		Arrays.sort(files);
		for (File f : files) {
			Tt tt = new Tt();
			tt.file = f;
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				String[] v = line.split("\\|", -1);
				if (v[0].equals("DEF")) {
					tt.ident = v[1];
					tt.version = minutes(LocalDateTime.parse(v[3]));
				}
				else if (v[0].equals("NAME")) tt.name = v[1].split("~")[0];
				else if (v[0].equals("POI")) {
					if (tt.station.isEmpty()) tt.station = v[9].split("~")[0];
					if (tts.isEmpty() && streets.size() < STREET_NAMES.length) {
						Street s = new Street();
						s.name = STREET_NAMES[streets.size()];
						s.loc = new double[] { Double.parseDouble(v[3]), Double.parseDouble(v[4]) };
						streets.add(s);
					}
				}
			}
			tts.add(tt);
		}
	}

	/**
	 * Native date-time encoding: minutes since 1970-01-01 00:00, local wall clock.
	 */
	private static int minutes(LocalDateTime t) {
		return (int)(t.toEpochSecond(ZoneOffset.UTC) / 60);
	}

	private static Tt findTt(String ident) {
		for (Tt tt : tts) if (tt.ident.equals(ident)) return tt;
		return null;
	}

	/**
	 * Errors and unknown paths are answered with status 404, which the app reads as a connection error.
	 */
	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		try {
			if (path.startsWith("/ServiceContractV7.svc/")) {
				JSONObject param = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getJSONObject("param");
				body = ws(path.split("/")[2], param).toString().getBytes(StandardCharsets.UTF_8);
			}
			else if (path.startsWith("/maps/api/")) {
				Map<String, String> q = new HashMap<String, String>();
				String query = ex.getRequestURI().getRawQuery();
				for (String kv : query.split("&")) {
					int i = kv.indexOf('=');
					q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
				body = google(path.substring("/maps/api/".length()), q).toString().getBytes(StandardCharsets.UTF_8);
			}
			else if (path.equals("/info")) {
				body = "<html><body>Online info</body></html>".getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			}
			else {
				for (Tt tt : tts) if (path.equals("/files/" + tt.file.getName())) body = Files.readAllBytes(tt.file.toPath());
				type = "application/octet-stream";
			}
		}
		catch (Exception e) {
			body = null;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if (body == null) ex.sendResponseHeaders(404, -1);
		else {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private static JSONObject products() throws JSONException {
		return new JSONObject().put("TextLicense", "A licence unlocks journey search.").put("MinSkipSeconds", 3).put("MaxSkipSeconds", 6)
			.put("Products", new JSONArray().put(new JSONObject().put("Id", "stub_licence_year").put("Name", "One year").put("BtnText", "Buy").put("Payload", "stub")));
	}

	private static JSONObject ws(String call, JSONObject param) throws JSONException {
		lastParams.put(call, param);
		JSONObject ret = new JSONObject().put("ErrorCode", 0).put("ErrorMsg", "");
		if (call.equals("eztiinfo")) {
			JSONArray jTts = new JSONArray();
			for (Tt tt : tts) jTts.put(new JSONObject().put("Ident", tt.ident).put("Name", tt.name).put("FileSize", tt.file.length()).put("Version", tt.version));
			return ret.put("Tts", jTts).put("LicenseTo", -1).put("ProductsInfo", products()).put("GoogleAPIKey", "stub")
				.put("OnlineInfoTitle", "Online info").put("OnlineInfoLink", base + "/info")
				.put("WelcomeInfo", new JSONObject().put("TextDownload", "Download the timetables.").put("BtnDownload", "Download")
					.put("TextLicense", "No licence.").put("BtnContinue", "Continue").put("BtnBuy", "Buy licence").put("Flags", 7));
		}
		else if (call.equals("ezcheckversions")) {
			JSONArray idents = param.getJSONArray("TtIdents"), infos = new JSONArray(), news = new JSONArray();
			// news: one card per timetable of the app's with a version newer than the last notification the app got
			String last = param.optString("LastNotificationId", "");
			for (int i = 0; i < idents.length(); i++) {
				Tt tt = findTt(idents.getString(i));
				infos.put(new JSONObject().put("LicenseTo", -1).put("Version", tt != null ? tt.version : -1)
					.put("FileSize", tt != null ? tt.file.length() : 0).put("DwnIfOlderThan", tt != null ? tt.version : -1));
				if (tt != null && (last.isEmpty() || tt.version > Integer.parseInt(last)))
					news.put(new JSONObject().put("Id", String.valueOf(tt.version)).put("UiType", 1).put("MsgType", 0).put("Title", tt.name)
						.put("Message", "A new version of the timetable is out.").put("Tag", tt.ident).put("Flags", 0).put("Priority", 100)
						.put("BgColor", 0xFFFFF3C0).put("FgColor", 0xFF202020).put("Action", "tt_manager"));
			}
			return ret.put("TvInfos", infos).put("GoogleAPIKey", "stub").put("ProductsInfo", products()).put("Notifications", news);
		}
		else if (call.equals("download")) {
			Tt tt = findTt(param.getString("Ident"));
			return tt == null ? ret.put("ErrorCode", 1).put("ErrorMsg", "Unknown timetable")
				: ret.put("DownloadLinks", new JSONArray().put(base + "/files/" + tt.file.getName()));
		}
		else if (call.equals("delay")) {
			// the delay is the train number's last digit, in minutes
			JSONArray idents = param.getJSONArray("TtIdents"), names = param.getJSONArray("ConnNames"), infos = new JSONArray();
			int now = minutes(LocalDateTime.now());
			for (int i = 0; i < names.length(); i++) {
				String digits = names.getString(i).replaceAll("\\D", "");
				Tt tt = findTt(idents.getString(i));
				JSONObject info = new JSONObject().put("Age", 0).put("MaxAge", 60);
				if (digits.isEmpty() || tt == null) info.put("Delay", Integer.MIN_VALUE);
				else {
					int delay = digits.charAt(digits.length() - 1) - '0';
					info.put("Delay", delay).put("Station", tt.station).put("RegularArr", -1).put("RealArr", -1).put("RegularDep", now - delay).put("RealDep", now);
				}
				infos.put(info);
			}
			return ret.put("DlInfos", infos);
		}
		throw new JSONException(call);
	}

	private static JSONObject google(String api, Map<String, String> q) throws JSONException {
		JSONObject ret = new JSONObject().put("status", "OK");
		if (api.equals("geocode/json")) {
			double[] l = parseLoc(q.get("latlng"));
			Street nearest = null;
			for (Street s : streets) if (nearest == null || distance(l, s.loc) < distance(l, nearest.loc)) nearest = s;
			// Real geocoding returns every match with address components and geometry; this gives
			// one result holding only formatted_address, the nearest street plus the first
			// timetable's name, or ZERO_RESULTS when no street was loaded.
			return nearest == null ? ret.put("status", "ZERO_RESULTS") : ret.put("results", new JSONArray().put(new JSONObject().put("formatted_address", address(nearest))));
		}
		else if (api.equals("place/autocomplete/json")) {
			JSONArray predictions = new JSONArray();
			for (int i = 0; i < streets.size(); i++) {
				if (streets.get(i).name.toLowerCase(Locale.ROOT).contains(q.get("input").toLowerCase(Locale.ROOT))) {
					predictions.put(new JSONObject().put("description", address(streets.get(i))).put("reference", "ref" + i).put("id", "id" + i));
				}
			}
			return ret.put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
		}
		else if (api.equals("place/details/json")) {
			// Unlike Google's details call, which looks up an opaque reference, this reads the
			// index after the three-character "ref" prefix made by autocomplete, so "ref2" gives
			// the third street; any other reference throws and ends in a 404.
			double[] l = streets.get(Integer.parseInt(q.get("reference").substring(3))).loc;
			return ret.put("result", new JSONObject().put("geometry", new JSONObject().put("location", new JSONObject().put("lat", l[0]).put("lng", l[1]))));
		}
		else if (api.equals("distancematrix/json")) {
			JSONArray rows = new JSONArray();
			for (String o : q.get("origins").split("\\|")) {
				JSONArray elements = new JSONArray();
				for (String d : q.get("destinations").split("\\|")) elements.put(walk(parseLoc(o), parseLoc(d)).put("status", "OK"));
				rows.put(new JSONObject().put("elements", elements));
			}
			return ret.put("rows", rows);
		}
		else if (api.equals("directions/json")) {
			double[] a = parseLoc(q.get("origin")), b = parseLoc(q.get("destination"));
			// Directions answers one straight leg with only distance and duration, without the
			// steps or addresses a real route has, and its overview polyline holds just the two
			// end points.
			return ret.put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(walk(a, b)))
				.put("overview_polyline", new JSONObject().put("points", encodePolyline(a, b)))));
		}
		return ret.put("status", "INVALID_REQUEST");
	}

	private static String address(Street s) {
		return s.name + ", " + tts.get(0).name;
	}

	private static double[] parseLoc(String latLng) {
		String[] v = latLng.split(",");
		return new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]) };
	}

	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/**
	 * Straight line at walking speed.
	 */
	private static JSONObject walk(double[] a, double[] b) throws JSONException {
		// Durations are straight-line metres at 1.4 m/s: 840 m gives 600 s and "10 min", whereas
		// Google gives road-based travel times.
		long m = Math.round(distance(a, b));
		return new JSONObject().put("distance", new JSONObject().put("value", m).put("text", m + " m"))
			.put("duration", new JSONObject().put("value", Math.round(m / WALK_SPEED)).put("text", Math.round(m / WALK_SPEED / 60) + " min"));
	}

	/**
	 * Encoded polyline format: per point the lat and lng deltas in 1e-5 degrees, zig-zag signed,
	 * as 5-bit chunks + 63 with 0x20 set on all but the last chunk.
	 */
	private static String encodePolyline(double[]... points) {
		StringBuilder sb = new StringBuilder();
		long[] prev = new long[2];
		for (double[] p : points) {
			for (int k = 0; k < 2; k++) {
				long v = Math.round(p[k] * 1e5), d = v - prev[k];
				prev[k] = v;
				for (long e = d < 0 ? ~(d << 1) : d << 1; ; e >>= 5) {
					if (e < 0x20) {
						sb.append((char)(e + 63));
						break;
					}
					sb.append((char)((0x20 | (e & 0x1f)) + 63));
				}
			}
		}
		return sb.toString();
	}
}
