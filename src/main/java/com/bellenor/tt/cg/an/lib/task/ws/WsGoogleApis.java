/*
 * Builds GET requests for five Google Maps web services (geocode, distance matrix, directions,
 * place autocomplete, place details) and turns their JSON answers into result objects. Each param
 * subclass supplies the request URI through createUri, parses a JSON answer into its matching
 * result type, and creates an error result of that type on failure. Params and results, with their
 * nested places, rows, elements and predictions, are written and read through ApiDataOutput and
 * ApiDataInput. In every type the read constructor must consume fields in exactly the order save
 * writes them. A result reads its type first, and its fields that depend on validity follow only
 * when it is valid.
 */
package com.bellenor.tt.cg.an.lib.task.ws;

import android.content.Context;
import android.net.Uri;

import com.bellenor.tt.cg.an.lib.R;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.ws.WsBase.IWsUriJsonResult;
import com.bellenor.tt.cg.an.lib.task.ws.WsBase.WsUriJsonParam;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google web API calls (GET, JSON answer). The base address is read from the system property
 * "googleapis.uri".
 */
public class WsGoogleApis {
	/**
	 * Indexed by the mode int of the directions and distance-matrix params: 0 is "driving", 1
	 * "walking", 2 "bicycling"; any other value makes getUri throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] MODES = { "driving", "walking", "bicycling" };
	/**
	 * Indexed by the units int: 0 is "metric", 1 "imperial"; other values make getUri throw as
	 * with MODES.
	 */
	private static final String[] UNITS = { "metric", "imperial" };
	/**
	 * The position in this list becomes an element's status; a status string not listed gets -1
	 * from indexOf.
	 */
	private static final ImmutableList<String> ELEMENT_STATUSES = ImmutableList.of("OK", "NOT_FOUND", "ZERO_RESULTS");

	public static class GoogleUtils {
		/**
		 * "Main St 5, Town, Country" gives ("Main St 5", "Town, Country").
		 */
		public static CommonClasses.Couple<String, String> generateNameDesc(String text) {
			// Splits only at the first ", ". Text without one gives the whole text and an empty
			// description, for example "Town" gives ("Town", "").
			final int i = text.indexOf(", ");
			return new CommonClasses.Couple<String, String>(i < 0 ? text : text.substring(0, i), i < 0 ? "" : text.substring(i + 2));
		}

		static String toString(LocPoint l) {
			// LocPoint keeps microdegrees, so 52520008 becomes "52.520008". Locale.US keeps the
			// decimal point a dot on any device, since a comma decimal would break the "lat,lng"
			// form.
			return String.format(Locale.US, "%.6f,%.6f", l.getLatitudeE6() / 1e6, l.getLongitudeE6() / 1e6);
		}

		static LocPoint parseLocation(JSONObject json) throws JSONException {
			// Inverse of toString: the degrees from "lat" and "lng" are scaled to microdegrees and
			// rounded, so 52.5200084 gives 52520008. A missing key throws JSONException.
			return new LocPoint((int)Math.round(json.getDouble("lat") * 1e6), (int)Math.round(json.getDouble("lng") * 1e6));
		}

		/**
		 * Encoded polyline format: per point, the lat and lng deltas in 1e-5 degrees as 5-bit
		 * chunks, each chunk + 63, bit 0x20 meaning "more chunks follow".
		 */
		static ImmutableList<LocPoint> decodePolyline(String s) {
			ImmutableList.Builder<LocPoint> ret = ImmutableList.builder();
			int i = 0;
			// Running totals of lat and lng in 1e-5 degrees, because each point stores only its
			// difference from the previous one.
			final int[] v = new int[2];
			while (i < s.length()) {
				for (int k = 0; k < 2; k++) {
					int b, shift = 0, r = 0;
					do {
						// Subtracting 63 gives the chunk value; its low five bits are added at the
						// current shift, and a value of 0x20 or more means another chunk follows.
						// A string that ends inside a point makes charAt throw
						// StringIndexOutOfBoundsException.
						b = s.charAt(i++) - 63;
						r |= (b & 0x1f) << shift;
						shift += 5;
					} while (b >= 0x20);
					// The low bit carries the sign: 'A' (65) gives chunk 2, so r is 2 and the
					// delta is +1, while '@' (64) gives r of 1 and the delta ~0, which is -1.
					v[k] += (r & 1) != 0 ? ~(r >> 1) : (r >> 1);
				}
				// Scales 1e-5 degrees to microdegrees; "A@" decodes to the single point (10, -10).
				ret.add(new LocPoint(v[0] * 10, v[1] * 10));
			}
			return ret.build();
		}
	}

	/**
	 * Holds a coordinate or an address; the address, when present, is what requests send.
	 */
	public static class GoogleLocationOrAddress extends ApiParcelable {
		public static final ApiCreator<GoogleLocationOrAddress> CREATOR = new ApiCreator<GoogleLocationOrAddress>() {
			@Override public GoogleLocationOrAddress create(ApiDataInput d) { return new GoogleLocationOrAddress(d); }
			@Override public GoogleLocationOrAddress[] newArray(int size) { return new GoogleLocationOrAddress[size]; }
		};

		private final LocPoint latlng;
		/**
		 * May be null; it is written with writeOpt and read back with readOptString.
		 */
		private final String address;

		public GoogleLocationOrAddress(LocPoint latlng, String address) {
			this.latlng = latlng;
			this.address = address;
		}
		public GoogleLocationOrAddress(ApiDataInput d) {
			this.latlng = d.readObject(LocPoint.CREATOR);
			this.address = d.readOptString();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(latlng, flags);
			d.writeOpt(address);
		}

		public LocPoint getLatlng() { return latlng; }

		@Override
		public String toString() { return address != null ? address : GoogleUtils.toString(latlng); }
	}

	public static abstract class GoogleParam extends WsUriJsonParam {
		/**
		 * All Google params share one class id, so by the ITaskParam rule their tasks run one
		 * after another on a single thread.
		 */
		@Override public int getTaskClassId() { return 2; }
		@Override public int getRetries() { return 3; }
		@Override public boolean canCancelWhileDownloading() { return true; }
		@Override public boolean useGZipForResponse() { return true; }
		/**
		 * Both error factories go through the subclass's createErrResult, so every failure yields
		 * the result type matching that param.
		 */
		@Override public GoogleResult createErrorResult() { return createErrResult(GoogleResult.RESULT_UNKNOWN_ERROR); }
		@Override public GoogleResult createConnErrResult() { return createErrResult(GoogleResult.RESULT_CONN_ERROR); }
		public abstract GoogleResult createErrResult(int resultType);

		/**
		 * Query pairs with a null value are left out.
		 */
		protected static String createUri(String path, String... keyValues) {
			// The base address can be overridden through the system property. appendEncodedPath
			// adds the path as given, while appendQueryParameter encodes each value.
			// createUri("geocode/json", "address", "Main St 5") with the default base gives
			// ".../maps/api/geocode/json?address=Main%20St%205".
			Uri.Builder b = Uri.parse(System.getProperty("googleapis.uri", "https://maps.googleapis.com/maps/api/")).buildUpon().appendEncodedPath(path);
			// keyValues alternates key and value; an odd count makes keyValues[i + 1] throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < keyValues.length; i += 2) {
				if (keyValues[i + 1] != null) b.appendQueryParameter(keyValues[i], keyValues[i + 1]);
			}
			return b.build().toString();
		}
	}

	/**
	 * Valid only when the answer's "status" is "OK". Results are not cached.
	 */
	public static abstract class GoogleResult extends ApiParcelable implements IWsUriJsonResult {
		public static final int RESULT_OK = 0;
		public static final int RESULT_CONN_ERROR = 1;
		public static final int RESULT_STATUS_ERROR = 2;
		public static final int RESULT_UNKNOWN_ERROR = -1;

		/**
		 * One of the RESULT_ constants; it decides validity, the error message and which fields
		 * the subclasses save and read.
		 */
		private final int resultType;

		protected GoogleResult(int resultType) { this.resultType = resultType; }
		/**
		 * Any status other than "OK" (for example "ZERO_RESULTS") gives RESULT_STATUS_ERROR. A
		 * missing "status" throws JSONException.
		 */
		protected GoogleResult(JSONObject json) throws JSONException { this("OK".equals(json.getString("status")) ? RESULT_OK : RESULT_STATUS_ERROR); }
		/**
		 * Reads the type first, because each subclass writes super.save before its own fields and
		 * then checks isValidResult to know whether its conditional fields follow.
		 */
		protected GoogleResult(ApiDataInput d) { this(d.readInt()); }
		@Override
		public void save(ApiDataOutput d, int flags) { d.write(resultType); }

		@Override public boolean isConnectionError() { return resultType == RESULT_CONN_ERROR; }
		@Override public boolean isValidResult() { return resultType == RESULT_OK; }
		@Override public boolean isCacheableResult() { return false; }
		@Override public String generateErrLog(Context context) { return null; }
		@Override
		public String generateErrMsg(Context context) {
			// A connection error, a non-OK status and any other type map to three different string
			// resources; a valid result gives "".
			return resultType == RESULT_OK ? "" : context.getString(resultType == RESULT_CONN_ERROR ? R.string.err_connection_error
					: resultType == RESULT_STATUS_ERROR ? R.string.err_server_error : R.string.err_unknown_error);
		}
	}

	public static class GoogleDuration {
		private final Duration value;
		/**
		 * Built from the JSON "value" read as seconds, or from readDuration.
		 */
		GoogleDuration(Duration value) { this.value = value; }
		public Duration getValue() { return value; }
	}

	public static class GoogleDistance {
		private final int value;
		/**
		 * The integer "value" of the answer's distance object, stored unchanged.
		 */
		GoogleDistance(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	// geocode

	public static class GoogleGeocodeParam extends GoogleParam {
		public static final ApiCreator<GoogleGeocodeParam> CREATOR = new ApiCreator<GoogleGeocodeParam>() {
			@Override public GoogleGeocodeParam create(ApiDataInput d) { return new GoogleGeocodeParam(d); }
			@Override public GoogleGeocodeParam[] newArray(int size) { return new GoogleGeocodeParam[size]; }
		};

		private final GoogleLocationOrAddress place;

		public GoogleGeocodeParam(GoogleLocationOrAddress place) { this.place = place; }
		public GoogleGeocodeParam(ApiDataInput d) { this.place = d.readObject(GoogleLocationOrAddress.CREATOR); }
		@Override
		public void save(ApiDataOutput d, int flags) { d.write(place, flags); }

		public GoogleLocationOrAddress getPlace() { return place; }

		@Override
		public String getUri(ITaskContext context) { return createUri("geocode/json", place.address != null ? "address" : "latlng", place.toString()); }
		@Override
		public GoogleGeocodeResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException { return new GoogleGeocodeResult(this, json); }
		@Override
		public GoogleGeocodeResult createErrResult(int resultType) { return new GoogleGeocodeResult(this, resultType); }
	}

	public static class GoogleGeocodeResult extends GoogleResult {
		public static final ApiCreator<GoogleGeocodeResult> CREATOR = new ApiCreator<GoogleGeocodeResult>() {
			@Override public GoogleGeocodeResult create(ApiDataInput d) { return new GoogleGeocodeResult(d); }
			@Override public GoogleGeocodeResult[] newArray(int size) { return new GoogleGeocodeResult[size]; }
		};

		private final GoogleGeocodeParam param;
		private final String formattedAddress;

		public GoogleGeocodeResult(GoogleGeocodeParam param, int resultType) {
			super(resultType);
			this.param = param;
			this.formattedAddress = null;
		}
		public GoogleGeocodeResult(GoogleGeocodeParam param, JSONObject json) throws JSONException {
			super(json);
			this.param = param;
			// Takes the first entry of "results". An OK answer with an empty array makes
			// getJSONObject(0) throw JSONException.
			this.formattedAddress = isValidResult() ? json.getJSONArray("results").getJSONObject(0).getString("formatted_address") : null;
		}
		public GoogleGeocodeResult(ApiDataInput d) {
			super(d);
			// Order matches save: type (read by super), param, then the optional address.
			this.param = d.readObject(GoogleGeocodeParam.CREATOR);
			this.formattedAddress = d.readOptString();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
			d.write(param, flags);
			d.writeOpt(formattedAddress);
		}

		@Override
		public GoogleGeocodeParam getParam() { return param; }
		public String getFormattedAddress() { return formattedAddress; }
	}

	// distance matrix

	public static class GoogleDistanceMatrixParam extends GoogleParam {
		public static final ApiCreator<GoogleDistanceMatrixParam> CREATOR = new ApiCreator<GoogleDistanceMatrixParam>() {
			@Override public GoogleDistanceMatrixParam create(ApiDataInput d) { return new GoogleDistanceMatrixParam(d); }
			@Override public GoogleDistanceMatrixParam[] newArray(int size) { return new GoogleDistanceMatrixParam[size]; }
		};

		private final ImmutableList<GoogleLocationOrAddress> origins;
		private final ImmutableList<GoogleLocationOrAddress> destinations;
		private final int mode;
		private final int units;

		public GoogleDistanceMatrixParam(ImmutableList<GoogleLocationOrAddress> origins, ImmutableList<GoogleLocationOrAddress> destinations, int mode, int units) {
			this.origins = origins;
			this.destinations = destinations;
			this.mode = mode;
			this.units = units;
		}
		public GoogleDistanceMatrixParam(ApiDataInput d) {
			this.origins = d.readImmutableList(GoogleLocationOrAddress.CREATOR);
			this.destinations = d.readImmutableList(GoogleLocationOrAddress.CREATOR);
			this.mode = d.readInt();
			this.units = d.readInt();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(origins, flags);
			d.write(destinations, flags);
			d.write(mode);
			d.write(units);
		}

		@Override
		public String getUri(ITaskContext context) {
			// Joiner uses each place's toString, so origins [an address "Berlin", point (52500000,
			// 13400000)] become "Berlin|52.500000,13.400000"; the Uri builder then encodes the
			// '|'.
			return createUri("distancematrix/json", "origins", Joiner.on('|').join(origins), "destinations", Joiner.on('|').join(destinations),
					"mode", MODES[mode], "units", UNITS[units]);
		}
		@Override
		public GoogleDistanceMatrixResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException { return new GoogleDistanceMatrixResult(this, json); }
		@Override
		public GoogleDistanceMatrixResult createErrResult(int resultType) { return new GoogleDistanceMatrixResult(this, resultType); }
	}

	public static class GoogleDistanceMatrixResult extends GoogleResult {
		public static final ApiCreator<GoogleDistanceMatrixResult> CREATOR = new ApiCreator<GoogleDistanceMatrixResult>() {
			@Override public GoogleDistanceMatrixResult create(ApiDataInput d) { return new GoogleDistanceMatrixResult(d); }
			@Override public GoogleDistanceMatrixResult[] newArray(int size) { return new GoogleDistanceMatrixResult[size]; }
		};

		private final GoogleDistanceMatrixParam param;
		private final ImmutableList<GoogleDistanceMatrixRow> rows;

		public GoogleDistanceMatrixResult(GoogleDistanceMatrixParam param, int resultType) {
			super(resultType);
			this.param = param;
			this.rows = null;
		}
		/**
		 * Rows are parsed only for an OK status; for other statuses rows stay null. One
		 * GoogleDistanceMatrixRow is built per entry of "rows", in the answer's order.
		 */
		public GoogleDistanceMatrixResult(GoogleDistanceMatrixParam param, JSONObject json) throws JSONException {
			super(json);
			this.param = param;
			if (isValidResult()) {
				ImmutableList.Builder<GoogleDistanceMatrixRow> rows = ImmutableList.builder();
				JSONArray jRows = json.getJSONArray("rows");
				for (int i = 0; i < jRows.length(); i++) rows.add(new GoogleDistanceMatrixRow(jRows.getJSONObject(i)));
				this.rows = rows.build();
			}
			else this.rows = null;
		}
		public GoogleDistanceMatrixResult(ApiDataInput d) {
			super(d);
			this.param = d.readObject(GoogleDistanceMatrixParam.CREATOR);
			// Rows are present in the stream only for a valid result, mirroring the isValidResult
			// check in save.
			this.rows = isValidResult() ? d.readImmutableList(GoogleDistanceMatrixRow.CREATOR) : null;
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
			d.write(param, flags);
			if (isValidResult()) d.write(rows, flags);
		}

		@Override
		public GoogleDistanceMatrixParam getParam() { return param; }
		public ImmutableList<GoogleDistanceMatrixRow> getRows() { return rows; }
	}

	public static class GoogleDistanceMatrixRow extends ApiParcelable {
		public static final ApiCreator<GoogleDistanceMatrixRow> CREATOR = new ApiCreator<GoogleDistanceMatrixRow>() {
			@Override public GoogleDistanceMatrixRow create(ApiDataInput d) { return new GoogleDistanceMatrixRow(d); }
			@Override public GoogleDistanceMatrixRow[] newArray(int size) { return new GoogleDistanceMatrixRow[size]; }
		};

		private final ImmutableList<GoogleDistanceMatrixElement> elements;

		public GoogleDistanceMatrixRow(JSONObject json) throws JSONException {
			ImmutableList.Builder<GoogleDistanceMatrixElement> elements = ImmutableList.builder();
			JSONArray jElements = json.getJSONArray("elements");
			// One element per entry of "elements", kept in the answer's order.
			for (int i = 0; i < jElements.length(); i++) elements.add(new GoogleDistanceMatrixElement(jElements.getJSONObject(i)));
			this.elements = elements.build();
		}
		public GoogleDistanceMatrixRow(ApiDataInput d) { this.elements = d.readImmutableList(GoogleDistanceMatrixElement.CREATOR); }
		@Override
		public void save(ApiDataOutput d, int flags) { d.write(elements, flags); }

		public ImmutableList<GoogleDistanceMatrixElement> getElements() { return elements; }
	}

	/**
	 * Status 0 = OK, 1 = NOT_FOUND, 2 = ZERO_RESULTS, -1 = other; duration and distance only with
	 * status 0.
	 */
	public static class GoogleDistanceMatrixElement extends ApiParcelable {
		public static final ApiCreator<GoogleDistanceMatrixElement> CREATOR = new ApiCreator<GoogleDistanceMatrixElement>() {
			@Override public GoogleDistanceMatrixElement create(ApiDataInput d) { return new GoogleDistanceMatrixElement(d); }
			@Override public GoogleDistanceMatrixElement[] newArray(int size) { return new GoogleDistanceMatrixElement[size]; }
		};

		private final int status;
		private final GoogleDuration duration;
		private final GoogleDistance distance;

		public GoogleDistanceMatrixElement(JSONObject json) throws JSONException {
			// "OK" gives 0, "NOT_FOUND" 1, "ZERO_RESULTS" 2, and any other string -1 from
			// ELEMENT_STATUSES.
			this.status = ELEMENT_STATUSES.indexOf(json.getString("status"));
			// The duration "value" is taken as whole seconds. Duration and distance are read only
			// when the status is 0; for other statuses the answer need not contain them, and they
			// stay null.
			this.duration = status == 0 ? new GoogleDuration(Duration.standardSeconds(json.getJSONObject("duration").getInt("value"))) : null;
			this.distance = status == 0 ? new GoogleDistance(json.getJSONObject("distance").getInt("value")) : null;
		}
		public GoogleDistanceMatrixElement(ApiDataInput d) {
			this.status = d.readInt();
			// Reads duration then distance only for status 0, matching save; other statuses carry
			// just the status int.
			this.duration = status == 0 ? new GoogleDuration(d.readDuration()) : null;
			this.distance = status == 0 ? new GoogleDistance(d.readInt()) : null;
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(status);
			if (status == 0) {
				d.write(duration.getValue());
				d.write(distance.getValue());
			}
		}

		public int getStatus() { return status; }
		public GoogleDuration getDuration() { return duration; }
		public GoogleDistance getDistance() { return distance; }
	}

	// directions

	public static class GoogleDirectionsParam extends GoogleParam {
		public static final ApiCreator<GoogleDirectionsParam> CREATOR = new ApiCreator<GoogleDirectionsParam>() {
			@Override public GoogleDirectionsParam create(ApiDataInput d) { return new GoogleDirectionsParam(d); }
			@Override public GoogleDirectionsParam[] newArray(int size) { return new GoogleDirectionsParam[size]; }
		};

		private final GoogleLocationOrAddress origin;
		private final GoogleLocationOrAddress destination;
		private final int mode;
		private final int units;

		public GoogleDirectionsParam(GoogleLocationOrAddress origin, GoogleLocationOrAddress destination, int mode, int units) {
			this.origin = origin;
			this.destination = destination;
			this.mode = mode;
			this.units = units;
		}
		public GoogleDirectionsParam(ApiDataInput d) {
			this.origin = d.readObject(GoogleLocationOrAddress.CREATOR);
			this.destination = d.readObject(GoogleLocationOrAddress.CREATOR);
			this.mode = d.readInt();
			this.units = d.readInt();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(origin, flags);
			d.write(destination, flags);
			d.write(mode);
			d.write(units);
		}

		@Override
		public String getUri(ITaskContext context) {
			// Origin and destination use the same address-or-coordinate text as geocoding; mode
			// and units index MODES and UNITS.
			return createUri("directions/json", "origin", origin.toString(), "destination", destination.toString(), "mode", MODES[mode], "units", UNITS[units]);
		}
		@Override
		public GoogleDirectionsResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException { return new GoogleDirectionsResult(this, json); }
		@Override
		public GoogleDirectionsResult createErrResult(int resultType) { return new GoogleDirectionsResult(this, resultType); }
	}

	/**
	 * Duration and distance of the first leg of the first route, and that route's overview
	 * polyline.
	 */
	public static class GoogleDirectionsResult extends GoogleResult {
		public static final ApiCreator<GoogleDirectionsResult> CREATOR = new ApiCreator<GoogleDirectionsResult>() {
			@Override public GoogleDirectionsResult create(ApiDataInput d) { return new GoogleDirectionsResult(d); }
			@Override public GoogleDirectionsResult[] newArray(int size) { return new GoogleDirectionsResult[size]; }
		};

		private final GoogleDirectionsParam param;
		private final GoogleDuration duration;
		private final GoogleDistance distance;
		private final ImmutableList<LocPoint> polyline;

		public GoogleDirectionsResult(GoogleDirectionsParam param, int resultType) {
			super(resultType);
			this.param = param;
			this.duration = null;
			this.distance = null;
			this.polyline = null;
		}
		public GoogleDirectionsResult(GoogleDirectionsParam param, JSONObject json) throws JSONException {
			super(json);
			this.param = param;
			if (isValidResult()) {
				// Any further routes and legs in the answer are ignored. An OK answer with an
				// empty "routes" or "legs" array throws JSONException here.
				JSONObject route = json.getJSONArray("routes").getJSONObject(0);
				JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
				this.duration = new GoogleDuration(Duration.standardSeconds(leg.getJSONObject("duration").getInt("value")));
				this.distance = new GoogleDistance(leg.getJSONObject("distance").getInt("value"));
				// The route's "overview_polyline.points" string is decoded into microdegree points
				// by decodePolyline.
				this.polyline = GoogleUtils.decodePolyline(route.getJSONObject("overview_polyline").getString("points"));
			}
			else {
				this.duration = null;
				this.distance = null;
				this.polyline = null;
			}
		}
		public GoogleDirectionsResult(ApiDataInput d) {
			super(d);
			this.param = d.readObject(GoogleDirectionsParam.CREATOR);
			// For a valid result the read order is duration, distance, polyline, matching save;
			// for other results none are present and all three stay null.
			this.duration = isValidResult() ? new GoogleDuration(d.readDuration()) : null;
			this.distance = isValidResult() ? new GoogleDistance(d.readInt()) : null;
			this.polyline = isValidResult() ? d.readImmutableList(LocPoint.CREATOR) : null;
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
			d.write(param, flags);
			if (isValidResult()) {
				d.write(duration.getValue());
				d.write(distance.getValue());
				d.write(polyline, flags);
			}
		}

		@Override
		public GoogleDirectionsParam getParam() { return param; }
		public GoogleDuration getDuration() { return duration; }
		public GoogleDistance getDistance() { return distance; }
		public ImmutableList<LocPoint> getPolyline() { return polyline; }
	}

	// place autocomplete

	public static class GooglePlaceAutocompleteParam extends GoogleParam {
		public static final ApiCreator<GooglePlaceAutocompleteParam> CREATOR = new ApiCreator<GooglePlaceAutocompleteParam>() {
			@Override public GooglePlaceAutocompleteParam create(ApiDataInput d) { return new GooglePlaceAutocompleteParam(d); }
			@Override public GooglePlaceAutocompleteParam[] newArray(int size) { return new GooglePlaceAutocompleteParam[size]; }
		};

		private final String input;
		private final String key;
		private final LocPoint location;
		private final int radius;
		private final int offset;
		private final String types;

		/**
		 * A null or invalid location and a radius of 0 or less are not sent; nor are offset 0
		 * and null types.
		 */
		public GooglePlaceAutocompleteParam(String input, String key, LocPoint location, int radius, int offset, String types) {
			this.input = input;
			this.key = key;
			// A null location is replaced by LocPoint.INVALID, so getUri and save never meet a
			// null location.
			this.location = location != null ? location : LocPoint.INVALID;
			this.radius = radius;
			this.offset = offset;
			this.types = types;
		}
		public GooglePlaceAutocompleteParam(ApiDataInput d) {
			// input and key are read as required strings and types as optional, matching the write
			// and writeOpt calls in save.
			this.input = d.readString();
			this.key = d.readString();
			this.location = d.readObject(LocPoint.CREATOR);
			this.radius = d.readInt();
			this.offset = d.readInt();
			this.types = d.readOptString();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(input);
			d.write(key);
			d.write(location, flags);
			d.write(radius);
			d.write(offset);
			d.writeOpt(types);
		}

		public String getInput() { return input; }

		@Override
		public String getUri(ITaskContext context) {
			// Invalid locations, radius and offset of 0 or less, and null types are sent as null
			// values, which createUri leaves out. For example, radius 0 sends no "radius" pair at
			// all.
			return createUri("place/autocomplete/json", "input", input, "key", key, "location", location.isValid() ? GoogleUtils.toString(location) : null,
					"radius", radius > 0 ? String.valueOf(radius) : null, "offset", offset > 0 ? String.valueOf(offset) : null, "types", types);
		}
		@Override
		public GooglePlaceAutocompleteResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException { return new GooglePlaceAutocompleteResult(this, json); }
		@Override
		public GooglePlaceAutocompleteResult createErrResult(int resultType) { return new GooglePlaceAutocompleteResult(this, resultType); }
	}

	public static class GooglePlaceAutocompleteResult extends GoogleResult {
		public static final ApiCreator<GooglePlaceAutocompleteResult> CREATOR = new ApiCreator<GooglePlaceAutocompleteResult>() {
			@Override public GooglePlaceAutocompleteResult create(ApiDataInput d) { return new GooglePlaceAutocompleteResult(d); }
			@Override public GooglePlaceAutocompleteResult[] newArray(int size) { return new GooglePlaceAutocompleteResult[size]; }
		};

		private final GooglePlaceAutocompleteParam param;
		private final ImmutableList<GooglePrediction> predictions;

		public GooglePlaceAutocompleteResult(GooglePlaceAutocompleteParam param, int resultType) {
			super(resultType);
			this.param = param;
			this.predictions = null;
		}
		public GooglePlaceAutocompleteResult(GooglePlaceAutocompleteParam param, JSONObject json) throws JSONException {
			super(json);
			this.param = param;
			// Predictions are parsed only for an OK status; for other statuses they stay null.
			// Order follows the "predictions" array.
			if (isValidResult()) {
				ImmutableList.Builder<GooglePrediction> predictions = ImmutableList.builder();
				JSONArray jPredictions = json.getJSONArray("predictions");
				for (int i = 0; i < jPredictions.length(); i++) predictions.add(new GooglePrediction(jPredictions.getJSONObject(i)));
				this.predictions = predictions.build();
			}
			else this.predictions = null;
		}
		public GooglePlaceAutocompleteResult(ApiDataInput d) {
			super(d);
			this.param = d.readObject(GooglePlaceAutocompleteParam.CREATOR);
			// The prediction list is in the stream only for valid results, as written by save.
			this.predictions = isValidResult() ? d.readImmutableList(GooglePrediction.CREATOR) : null;
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
			d.write(param, flags);
			if (isValidResult()) d.write(predictions, flags);
		}

		@Override
		public GooglePlaceAutocompleteParam getParam() { return param; }
		public ImmutableList<GooglePrediction> getPredictions() { return predictions; }
	}

	public static class GooglePrediction extends ApiParcelable {
		public static final ApiCreator<GooglePrediction> CREATOR = new ApiCreator<GooglePrediction>() {
			@Override public GooglePrediction create(ApiDataInput d) { return new GooglePrediction(d); }
			@Override public GooglePrediction[] newArray(int size) { return new GooglePrediction[size]; }
		};

		private final String description;
		private final String reference;
		private final String id;

		public GooglePrediction(JSONObject json) throws JSONException {
			// All three keys are required; a prediction lacking any of them throws JSONException,
			// which aborts parsing of the whole answer.
			this.description = json.getString("description");
			this.reference = json.getString("reference");
			this.id = json.getString("id");
		}
		public GooglePrediction(ApiDataInput d) {
			this.description = d.readString();
			this.reference = d.readString();
			this.id = d.readString();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(description);
			d.write(reference);
			d.write(id);
		}

		public String getDescription() { return description; }
		public String getReference() { return reference; }
		public String getId() { return id; }
	}

	// place detail

	public static class GooglePlaceDetailParam extends GoogleParam {
		public static final ApiCreator<GooglePlaceDetailParam> CREATOR = new ApiCreator<GooglePlaceDetailParam>() {
			@Override public GooglePlaceDetailParam create(ApiDataInput d) { return new GooglePlaceDetailParam(d); }
			@Override public GooglePlaceDetailParam[] newArray(int size) { return new GooglePlaceDetailParam[size]; }
		};

		private final String key;
		private final String reference;

		public GooglePlaceDetailParam(String key, String reference) {
			this.key = key;
			this.reference = reference;
		}
		public GooglePlaceDetailParam(ApiDataInput d) {
			this.key = d.readString();
			this.reference = d.readString();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(key);
			d.write(reference);
		}

		@Override
		public String getUri(ITaskContext context) { return createUri("place/details/json", "reference", reference, "key", key); }
		@Override
		public GooglePlaceDetailResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException { return new GooglePlaceDetailResult(this, json); }
		@Override
		public GooglePlaceDetailResult createErrResult(int resultType) { return new GooglePlaceDetailResult(this, resultType); }
	}

	public static class GooglePlaceDetailResult extends GoogleResult {
		public static final ApiCreator<GooglePlaceDetailResult> CREATOR = new ApiCreator<GooglePlaceDetailResult>() {
			@Override public GooglePlaceDetailResult create(ApiDataInput d) { return new GooglePlaceDetailResult(d); }
			@Override public GooglePlaceDetailResult[] newArray(int size) { return new GooglePlaceDetailResult[size]; }
		};

		private final GooglePlaceDetailParam param;
		private final LocPoint location;

		public GooglePlaceDetailResult(GooglePlaceDetailParam param, int resultType) {
			super(resultType);
			this.param = param;
			// Error results carry LocPoint.INVALID rather than null, so getLocation never returns
			// null.
			this.location = LocPoint.INVALID;
		}
		public GooglePlaceDetailResult(GooglePlaceDetailParam param, JSONObject json) throws JSONException {
			super(json);
			this.param = param;
			// Reads "result.geometry.location"; a non-OK status gives LocPoint.INVALID without
			// touching the rest of the JSON.
			this.location = isValidResult() ? GoogleUtils.parseLocation(json.getJSONObject("result").getJSONObject("geometry").getJSONObject("location")) : LocPoint.INVALID;
		}
		public GooglePlaceDetailResult(ApiDataInput d) {
			super(d);
			this.param = d.readObject(GooglePlaceDetailParam.CREATOR);
			// Unlike the other results, the location is read with no validity check, because save
			// always writes it, INVALID included.
			this.location = d.readObject(LocPoint.CREATOR);
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			super.save(d, flags);
			d.write(param, flags);
			d.write(location, flags);
		}

		@Override
		public GooglePlaceDetailParam getParam() { return param; }
		public LocPoint getLocation() { return location; }
	}
}
