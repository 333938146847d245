// Stand-in for the app's remote API server, which can't be had here. One POST endpoint (any path)
// taking application/x-www-form-urlencoded bodies, routed on resource + action, answering JSON
// computed from an in-memory ApiStore seeded at start.
//
// Accounts (both remember-able; every login issues a new random token):
//   staff / staff123  - SAPTS, staff member 11 "Jane" (employee_id), access type "a"
//   mapts / mapts123  - MAPTS, staff member 13 "Maria" (employee_id, 60-minute slots), access type "a"
// (both logins answer the access type in store.accessType)
// A wrong password gets friendlyErrors/errorCode; an unknown authToken gets {"errorCode":"authFirst"}.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private static class Account {
		String username, password, method;
		int providerId;

		Account(String username, String password, String method, int providerId) {
			this.username = username;
			this.password = password;
			this.method = method;
			this.providerId = providerId;
		}
	}

	private final HttpServer server;
	private final ApiStore store = new ApiStore();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();
	private final Account[] accounts = {new Account("staff", "staff123", "SAPTS", 11),
			new Account("mapts", "mapts123", "MAPTS", 13)};

	public ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public ApiStore getStore() {
		return store;
	}

	// set by a test: requests for this "resource/action" are answered with a server error
	public volatile String failing = "";

	public void forgetTokens() {
		synchronized (store) {
			tokens.clear();
		}
	}

	// "pets", "children" or "none"; sent at login and in the preferences' pet terms
	public void setPetsChildren(String value) {
		synchronized (store) {
			store.petsChildren = value;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ApiServer apiServer = new ApiServer(port);
		apiServer.start();
		System.out.println("API stand-in listening on http://127.0.0.1:" + apiServer.getPort() + "/");
	}

	// ---- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		int code = 200;
		String reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Charset charset = StandardCharsets.ISO_8859_1;
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().contains("charset=")) {
				charset = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
			}
			Map<String, String> params = parseForm(new String(body, StandardCharsets.ISO_8859_1), charset);
			synchronized (store) {
				reply = route(params, exchange).toString();
			}
		} catch (RuntimeException e) {
			code = 500;
			reply = fail("serverError", e.toString(), false).toString();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// blank values kept; a bare name counts as empty
	static Map<String, String> parseForm(String body, Charset charset) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
		return map;
	}

	private JSONObject route(Map<String, String> p, HttpExchange exchange) {
		String resource = s(p, "resource").toLowerCase();
		String action = s(p, "action").toLowerCase().replace('-', ',');
		if ((resource + "/" + action).equals(failing)) {
			throw new IllegalStateException(failing + " is unavailable");
		}
		if (resource.equals("auth") && action.equals("logmein")) {
			return login(p, exchange);
		}
		Account account = tokens.get(s(p, "authToken"));
		if (account == null) {
			return o("errorCode", "authFirst", "friendlyErrors", "Please log in again.");
		}
		String key = resource + "/" + action;
		switch (key) {
		case "alldata/getalldata":
		case "alldata/refreshalldata":
			return allData(account);
		case "alldata/getappointmentsminimal,getschedule":
			return monthData(p);
		case "appointments/getappointmentsfordate":
			return dayAppointments(p);
		case "appointments/getappointmentsminimal":
			return rangeAppointments(p);
		case "appointments/getcustomerhistory":
			return rows(store.find(null, null, null, 0, Math.max(1, i(p, "customer_id"))));
		case "appointments/getappointment":
			return appointmentDetail(p);
		case "appointments/cancelappointment":
		case "appointments/cancelreserve":
			return cancel(p);
		case "appointments/updateappointmentstatus":
			return updateStatus(p);
		case "appointments/createappointment":
			return createAppointment(p);
		case "appointments/updateappointment":
			return updateAppointment(p);
		case "customers/getminimalcustomers":
			return minimalCustomers(p);
		case "customers/getcustomers":
			return customerDetail(p);
		case "customers/getcustomerextra":
			return customerExtra(p);
		case "customers/createcustomer":
		case "customers/updatecustomer":
			return saveCustomer(p, action.startsWith("update"));
		case "customers/deletecustomer":
			return deleteRecord(store.customers.get(i(p, "customer_id")));
		case "pets/getpets":
		case "children/getchildren":
			return petsOrChildren(p, resource.equals("pets"));
		case "pets/getpetdetails":
			return petOrChildDetail(store.pets.get(i(p, "pet_id")), true);
		case "children/getchilddetails":
			return petOrChildDetail(store.children.get(i(p, "child_id")), false);
		case "pets/createpet":
		case "pets/updatepet":
		case "children/createchild":
		case "children/updatechild":
			return savePetOrChild(p, resource.equals("pets"), action.startsWith("update"));
		case "pets/deletepet":
			return deleteRecord(store.pets.get(i(p, "pet_id")));
		case "children/deletechild":
			return deleteRecord(store.children.get(i(p, "child_id")));
		case "staff/getstaffextra":
			return staffExtra(p);
		case "slots/getslotsforday":
			return slotsForDay(p);
		case "slots/getslotsfordaterange":
			return slotsForRange(p);
		case "slots/getappointmentsforslot":
			return appointmentsForSlot(p);
		case "misc/feedback":
			return feedback(p, account);
		default:
			return fail("unknownAction", "Unknown request " + key + ".", false);
		}
	}

	// ---- auth and alldata

	private JSONObject login(Map<String, String> p, HttpExchange exchange) {
		for (Account a : accounts) {
			if (a.username.equals(s(p, "username")) && a.password.equals(s(p, "password"))) {
				byte[] bytes = new byte[16];
				random.nextBytes(bytes);
				StringBuilder token = new StringBuilder();
				for (byte b : bytes) {
					token.append(String.format("%02x", b));
				}
				tokens.put(token.toString(), a);
				String host = exchange.getRequestHeaders().getFirst("Host");
				if (host == null) {
					host = "127.0.0.1:" + getPort();
				}
				ApiStore.Provider me = store.providers.get(a.providerId);
				int advance = ApiStore.toInt(store.preferences.get("service_advance_admin"), 60);
				return o("authToken", token.toString(), "apiURL", "http://" + host + exchange.getRequestURI().getRawPath(),
						"accountNumber", "10042", "staffOrRoomsId", str(me.id), "staffOrRoomsIdName", "employee_id",
						"staffOrRoomsScreenName", me.screenName, "lastDay", fmt(LocalDate.now().plusDays(advance)),
						"appointmentMethod", a.method, "petsChildren", store.petsChildren, "accessType", store.accessType,
						"roomSharing", store.preferences.get("room_sharing"));
			}
		}
		return o("friendlyErrors", "Invalid username or password.", "errorCode", "invalidLogin");
	}

	private JSONObject allData(Account account) {
		ApiStore.Provider me = store.providers.get(account.providerId);
		ApiStore.Location home = store.locations.get(me.locations[0]);
		JSONObject all = new JSONObject();
		String[] names = me.name.split(" ");
		put(all, "user", o("data", o("employee_id", str(me.id), "location_id", str(home.id), "location_name", home.name,
				"h_id", str(ApiStore.HQ_ID), "first_name", names[0], "last_name", names[names.length - 1],
				"username", account.username)));

		JSONArray clients = new JSONArray();
		JSONArray locations = new JSONArray();
		for (ApiStore.Location l : store.locations.values()) {
			clients.put(o("c_id", str(l.id), "option_id", "12", "name", l.name));
			locations.put(o("headquarters_id", str(ApiStore.HQ_ID), "c_id", str(l.id), "location_name", l.name,
					"abbrev", l.abbrev));
		}
		put(all, "client", o("data", clients));
		JSONObject prefs = new JSONObject();
		for (Map.Entry<String, String> e : store.preferences.entrySet()) {
			put(prefs, e.getKey(), e.getValue());
		}
		boolean children = store.petsChildren.equals("children");
		put(prefs, "pet_name", children ? "Child" : "Pet");
		put(prefs, "pet_name_plural", children ? "Children" : "Pets");
		put(all, "preferences", o("data", new JSONArray().put(prefs)));

		int customerCount = 0;
		for (ApiStore.Record c : store.customers.values()) {
			if (!c.deleted) {
				customerCount++;
			}
		}
		put(all, "customers", o("count", customerCount));

		JSONArray staff = new JSONArray();
		JSONArray rooms = new JSONArray();
		int staffCount = 0, roomCount = 0, link = 1;
		for (ApiStore.Provider pr : store.providers.values()) {
			if (pr.room) {
				roomCount++;
			} else {
				staffCount++;
			}
			for (int l : pr.locations) {
				JSONObject row = o("c_id", str(l), "id", str(pr.id), "name", pr.name, "screen_name", pr.screenName,
						"status", "active", "sort_order", str(pr.sortOrder), "location_name", store.locations.get(l).name);
				for (int d = 0; d < 7; d++) {
					boolean off = pr.open[d] < 0;
					put(row, "first_appt_time_" + ApiStore.DAYS[d], str(off ? 0 : pr.open[d]));
					put(row, "last_appt_time_" + ApiStore.DAYS[d], str(off ? 0 : pr.close[d]));
					put(row, "off_" + ApiStore.DAYS[d], off ? "yes" : "no");
				}
				if (pr.room) {
					rooms.put(row);
				} else {
					put(row, "ep_c_id", str(link++));
					put(row, "login", pr.login);
					put(row, "type_id", "1");
					put(row, "display", "yes");
					put(row, "appt_start_times", str(store.slotLength(pr)));
					put(row, "email_reminder_advance", "24");
					put(row, "display_for_no_pref", "yes");
					put(row, "appt_advance", "0");
					staff.put(row);
				}
			}
		}
		put(all, "staff", o("count", staffCount, "data", staff));
		put(all, "rooms", o("count", roomCount, "data", rooms));
		put(all, "locations", o("count", store.locations.size(), "data", locations));

		JSONArray services = new JSONArray();
		int addonCount = 0;
		for (ApiStore.Service sv : store.services.values()) {
			if (sv.type == 2) {
				addonCount++;
			}
			ApiStore.Location l = store.locations.get(sv.cId);
			services.put(o("c_id", str(sv.cId), "service_id", str(sv.id), "title", sv.title,
					"default_service_time", str(sv.minutes), "service_type", str(sv.type), "default_cost", money(sv.cost),
					"sort_order", str(sv.sortOrder), "location_id", str(sv.cId),
					"location_name", l == null ? "All Locations" : l.name));
		}
		put(all, "services", o("addonCount", addonCount, "data", services));
		put(all, "apptLevelFields", table(store.apptLevelFields, "field_name", "display_name", "page_appt", "sort_order"));
		put(all, "apptstatustypes", table(store.statusTypes, "status_id", "description", "display", "color"));
		put(all, "paymenttypes", table(store.paymentTypes, "payment_type_id", "description"));
		put(all, "leadtypes", table(store.leadTypes, "lead_id", "description"));
		put(all, "customerFieldset", table(store.customerFieldset, "field_name", "display_name", "page_cust", "sort_order"));
		put(all, "customertypes", table(store.customerTypes, "customer_type_id", "description"));
		put(all, "custstatustypes", table(store.customerStatusTypes, "status_id", "description", "status_type"));
		put(all, "petTypes", table(store.petTypes, "pet_type_id", "description"));
		put(all, "vehicleMakes", table(store.vehicleMakes, "make_id", "description"));
		put(all, "vehicleModels", table(store.vehicleModels, "make_id", "model_id", "description"));
		return o("allData", all);
	}

	private static JSONObject table(String[][] rows, String... columns) {
		JSONArray data = new JSONArray();
		for (String[] row : rows) {
			JSONObject r = new JSONObject();
			for (int c = 0; c < columns.length; c++) {
				put(r, columns[c], row[c]);
			}
			data.put(r);
		}
		return o("data", data);
	}

	// ---- appointment reads

	private JSONObject row(ApiStore.Appointment a) {
		ApiStore.Provider employee = store.providers.get(a.getInt("employee_id"));
		ApiStore.Provider room = store.providers.get(a.getInt("room_id"));
		ApiStore.Location location = store.locations.get(a.getInt("c_id"));
		ApiStore.Record customer = store.customers.get(a.getInt("customer_id"));
		ApiStore.Service service = store.services.get(a.getInt("service_id"));
		ApiStore.Pack pack = store.packages.get(a.getInt("customer_package_id"));
		String petName = store.petName(a.getInt("pet_id"));
		String status = a.get("status_id");
		String label, color;
		if (a.typeId == 1) {
			label = store.customerName(customer) + (service == null ? "" : " - " + service.title)
					+ (petName.length() > 0 ? " (" + petName + ")" : "");
			color = ApiStore.lookup(store.statusTypes, status, 3);
			if (color.length() == 0) {
				color = "#3366CC";
			}
		} else {
			label = "Reserved" + (a.get("reason").length() > 0 ? ": " + a.get("reason") : "");
			color = ApiStore.RESERVE_COLOR;
		}
		return o("appt_id", str(a.id), "type_id", str(a.typeId), "date", fmt(a.date), "start_time", a.start,
				"end_time", a.end, "duration", a.end - a.start, "apptST", time(a.start), "apptLabel", label,
				"appointmentStatusColor", color, "employee_id", id(a, "employee_id"),
				"staff_screen_name", employee == null || employee.room ? "" : employee.screenName,
				"room_id", id(a, "room_id"), "room_name", room == null || !room.room ? "" : room.screenName,
				"c_id", id(a, "c_id"), "location_name", location == null ? "" : location.name,
				"customer_id", id(a, "customer_id"), "customerDisplay", store.customerName(customer),
				"pet_id", id(a, "pet_id"), "petName", petName, "service_id", id(a, "service_id"),
				"service", service == null ? "" : service.title, "addOnService_id", a.get("addOnService_id"),
				"customer_package_id", id(a, "customer_package_id"), "package_name", pack == null ? "" : pack.name,
				"spots", str(Math.max(1, a.getInt("spots"))), "status_id", id(a, "status_id"),
				"appt_status_description", ApiStore.lookup(store.statusTypes, status, 1),
				"payment_type_id", id(a, "payment_type_id"),
				"payment_type_description", ApiStore.lookup(store.paymentTypes, a.get("payment_type_id"), 1),
				"cost", a.get("cost"), "tip", a.get("tip"), "reason", a.get("reason"),
				"customer_notes", a.get("customer_notes"), "employee_notes", a.get("employee_notes"), "notes", "",
				"po_number", a.get("po_number"), "make_id", id(a, "make_id"),
				"vehicle_make_description", ApiStore.lookup(store.vehicleMakes, a.get("make_id"), 1),
				"model_id", id(a, "model_id"),
				"vehicle_model_description", modelDescription(a.get("model_id")), "model_year", a.get("model_year"),
				"other_vehicle", a.get("other_vehicle"), "vin", a.get("vin"), "odometer", a.get("odometer"),
				"appt_id_unique", a.unique);
	}

	private String modelDescription(String modelId) {
		for (String[] m : store.vehicleModels) {
			if (m[1].equals(modelId)) {
				return m[2];
			}
		}
		return "";
	}

	private JSONObject rows(List<ApiStore.Appointment> list) {
		JSONArray data = new JSONArray();
		for (ApiStore.Appointment a : list) {
			data.put(row(a));
		}
		return o("data", data);
	}

	private JSONObject schedule(ApiStore.Provider pr, LocalDate date, int locationId) {
		int[] h = pr == null ? null : store.hours(pr, date, locationId);
		if (h == null) {
			return o("open", 0, "close", 0, "status", "closed");
		}
		return o("open", h[0], "close", h[1], "status", "open");
	}

	private JSONObject dayAppointments(Map<String, String> p) {
		ApiStore.Provider pr = owner(p);
		LocalDate date = date(p, "date", store.today);
		int locationId = i(p, "location_id");
		JSONObject reply = pr == null ? o("data", new JSONArray()) : rows(store.find(pr, date, date, locationId, 0));
		put(reply, "schedule", schedule(pr, date, locationId));
		return reply;
	}

	private JSONObject rangeAppointments(Map<String, String> p) {
		ApiStore.Provider pr = owner(p);
		LocalDate[] range = range(p);
		if (pr == null) {
			return o("data", new JSONArray());
		}
		return rows(store.find(pr, range[0], range[1], i(p, "location_id"), 0));
	}

	private JSONObject monthData(Map<String, String> p) {
		ApiStore.Provider pr = owner(p);
		LocalDate[] range = range(p);
		int locationId = i(p, "location_id");
		JSONArray schedule = new JSONArray();
		for (LocalDate d = range[0]; !d.isAfter(range[1]); d = d.plusDays(1)) {
			JSONObject day = schedule(pr, d, locationId);
			put(day, "date", fmt(d));
			schedule.put(day);
		}
		JSONObject appointments = pr == null ? o("data", new JSONArray())
				: rows(store.find(pr, range[0], range[1], locationId, 0));
		return o("allData", o("schedule", o("data", schedule), "appointments", appointments));
	}

	private JSONObject customerObject(ApiStore.Record c) {
		String[] keys = {"employer", "address1", "address2", "city", "state", "zip", "cell_phone", "day_phone",
				"night_phone", "email"};
		String name = store.customerName(c);
		JSONObject o = o("customer_id", c == null ? "0" : str(c.id), "name", name, "customerDisplay", name);
		// a key the record does not hold is left out, as the API does
		for (String k : keys) {
			if (c == null || c.f.containsKey(k)) {
				put(o, k, c == null ? "" : c.get(k));
			}
		}
		return o;
	}

	private JSONObject appointmentDetail(Map<String, String> p) {
		ApiStore.Appointment a = store.appointments.get(i(p, "appt_id"));
		if (a == null || a.cancelled) {
			return o("data", new JSONArray());
		}
		ApiStore.Record c = store.customers.get(a.getInt("customer_id"));
		JSONObject r = row(a);
		put(r, "customer", customerObject(c));
		JSONArray notes = new JSONArray();
		if (c != null) {
			for (String[] n : c.notes) {
				notes.put(o("date", n[0], "notes", n[1]));
			}
		}
		put(r, "notes", notes);
		return o("data", new JSONArray().put(r));
	}

	// ---- appointment changes

	private JSONObject cancel(Map<String, String> p) {
		ApiStore.Appointment a = store.appointments.get(i(p, "appt_id"));
		if (a == null || a.cancelled) {
			return fail("notFound", "That appointment no longer exists.", false);
		}
		a.cancelled = true;
		return o("result", "success");
	}

	private JSONObject updateStatus(Map<String, String> p) {
		ApiStore.Appointment a = store.appointments.get(i(p, "appt_id"));
		String status = s(p, "status_id");
		if (a == null || a.cancelled || ApiStore.lookup(store.statusTypes, status, 1).length() == 0) {
			return fail("invalidStatus", "The status could not be changed.", false);
		}
		a.f.put("status_id", status);
		return o("result", "success");
	}

	private JSONObject createAppointment(Map<String, String> p) {
		int type = ApiStore.toInt(s(p, "type_id"), 1);
		LocalDate date = parseDate(s(p, "date"));
		int start = ApiStore.toInt(s(p, "start_time"), -1);
		ApiStore.Provider employee = store.providers.get(i(p, "employee_id"));
		ApiStore.Provider room = store.providers.get(i(p, "room_id"));
		ApiStore.Record customer = store.customers.get(i(p, "customer_id"));
		String error = null;
		if (date == null) {
			error = "Please choose a valid date.";
		} else if (start < 0 || start >= 1440) {
			error = "Please choose a valid start time.";
		} else if ((employee == null || employee.room) && (type == 1 || room == null || !room.room)) {
			error = "Please choose a staff member.";
		} else if (type == 1 && (customer == null || customer.deleted)) {
			error = "Please choose a customer.";
		}
		if (error != null) {
			return fail("validation", error, false);
		}
		Map<String, String> fields = appointmentFields(p);
		if (s(p, "c_id").length() == 0) {
			fields.put("c_id", str((employee != null && !employee.room ? employee : room).locations[0]));
		}
		if (type == 1 && s(p, "status_id").length() == 0) {
			fields.put("status_id", "1");
		}
		int duration = ApiStore.toInt(s(p, "duration"), 0);
		if (duration <= 0) {
			duration = defaultDuration(fields);
		}
		ApiStore.Appointment a = store.addAppointment(type == 1 ? 1 : type, date, start, Math.min(1440, start + duration),
				fields);
		addNote(a, s(p, "notes"));
		return o("result", "success", "appt_id", str(a.id));
	}

	private JSONObject updateAppointment(Map<String, String> p) {
		ApiStore.Appointment a = store.appointments.get(i(p, "appt_id"));
		if (a == null || a.cancelled) {
			return fail("notFound", "That appointment no longer exists.", true);
		}
		LocalDate date = a.date;
		if (p.containsKey("date")) {
			date = parseDate(s(p, "date"));
		}
		int start = p.containsKey("start_time") ? ApiStore.toInt(s(p, "start_time"), -1) : a.start;
		String status = s(p, "status_id");
		if (date == null) {
			return fail("validation", "Please choose a valid date.", true);
		}
		if (start < 0 || start >= 1440) {
			return fail("validation", "Please choose a valid start time.", true);
		}
		if (a.typeId == 1 && status.length() > 0 && ApiStore.lookup(store.statusTypes, status, 1).length() == 0) {
			return fail("validation", "Please choose a valid status.", true);
		}
		int duration = ApiStore.toInt(s(p, "duration"), 0);
		if (duration <= 0) {
			duration = a.end - a.start;
		}
		a.f.putAll(appointmentFields(p));
		a.date = date;
		a.start = start;
		a.end = Math.min(1440, start + duration);
		addNote(a, s(p, "notes"));
		return o("result", "success", "appt_id", str(a.id));
	}

	private Map<String, String> appointmentFields(Map<String, String> p) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String k : ApiStore.APPT_KEYS) {
			if (p.containsKey(k)) {
				fields.put(k, p.get(k));
			}
		}
		// room ids come from a name lookup that may answer "sai"
		if (fields.containsKey("room_id") && store.providers.get(i(p, "room_id")) == null) {
			fields.put("room_id", "0");
		}
		if (store.services.get(i(p, "service_id")) == null && s(p, "service").length() > 0) {
			for (ApiStore.Service sv : store.services.values()) {
				if (sv.title.equals(s(p, "service"))) {
					fields.put("service_id", str(sv.id));
				}
			}
		}
		return fields;
	}

	private int defaultDuration(Map<String, String> fields) {
		int minutes = 0;
		ApiStore.Service sv = store.services.get(ApiStore.toInt(fields.get("service_id"), 0));
		if (sv != null) {
			minutes = sv.minutes;
		}
		String addons = fields.get("addOnService_id");
		if (addons != null) {
			for (String id : addons.split(",")) {
				ApiStore.Service addon = store.services.get(ApiStore.toInt(id, 0));
				if (addon != null) {
					minutes += addon.minutes;
				}
			}
		}
		return minutes > 0 ? minutes : 30;
	}

	// the "notes" field adds to the customer's notes (the detail reply sends them back as a list)
	private void addNote(ApiStore.Appointment a, String text) {
		ApiStore.Record c = store.customers.get(a.getInt("customer_id"));
		if (c != null && text.trim().length() > 0 && !text.trim().startsWith("[")) {
			store.addNote(c, LocalDate.now(), text.trim());
		}
	}

	// ---- customers, pets, children

	private JSONObject minimalCustomers(Map<String, String> p) {
		int locationId = i(p, "location_id");
		String search = s(p, "nameSearch").trim().toLowerCase();
		int limit = ApiStore.toInt(s(p, "countLimit"), Integer.MAX_VALUE);
		List<ApiStore.Record> list = new ArrayList<ApiStore.Record>();
		for (ApiStore.Record c : store.customers.values()) {
			int at = ApiStore.toInt(c.get("location_id"), 0);
			if (c.deleted || (locationId > 0 && at > 0 && at != locationId)) {
				continue;
			}
			if (search.length() > 0 && !store.customerName(c).toLowerCase().contains(search)
					&& !(c.get("first_name") + " " + c.get("last_name")).toLowerCase().contains(search)) {
				continue;
			}
			list.add(c);
		}
		Collections.sort(list, new Comparator<ApiStore.Record>() {
			public int compare(ApiStore.Record x, ApiStore.Record y) {
				return store.customerName(x).compareToIgnoreCase(store.customerName(y));
			}
		});
		JSONArray data = new JSONArray();
		for (int n = 0; n < list.size() && n < limit; n++) {
			ApiStore.Record c = list.get(n);
			data.put(o("customer_id", str(c.id), "name", store.customerName(c), "c_id", customerLocation(c)));
		}
		return o("count", data.length(), "data", data);
	}

	private String customerLocation(ApiStore.Record c) {
		String l = c.get("location_id");
		return ApiStore.toInt(l, 0) > 0 ? l : str(store.locations.keySet().iterator().next());
	}

	private JSONObject customerDetail(Map<String, String> p) {
		ApiStore.Record c = store.customers.get(i(p, "customer_id"));
		if (c == null || c.deleted) {
			return o("data", new JSONArray());
		}
		JSONObject r = customerObject(c);
		put(r, "c_id", customerLocation(c));
		for (String[] field : store.customerFieldset) {
			put(r, field[0], c.get(field[0]));
		}
		return o("data", new JSONArray().put(r));
	}

	private JSONObject customerExtra(Map<String, String> p) {
		JSONArray packages = new JSONArray();
		for (ApiStore.Pack k : store.packages.values()) {
			if (k.customerId == i(p, "customer_id")) {
				packages.put(o("customer_package_id", str(k.id), "name", k.name,
						"detailsText", store.packageRemaining(k) + " of " + k.visits + " visits left"));
			}
		}
		return o("data", new JSONArray().put(o("packages", packages)));
	}

	private JSONObject saveCustomer(Map<String, String> p, boolean update) {
		ApiStore.Record c = null;
		if (update) {
			c = store.customers.get(i(p, "customer_id"));
			if (c == null || c.deleted) {
				return fail("notFound", "That customer no longer exists.", false);
			}
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String[] field : store.customerFieldset) {
			if (p.containsKey(field[0])) {
				fields.put(field[0], p.get(field[0]));
			} else if (!update) {
				fields.put(field[0], "");
			}
		}
		if (!update || p.containsKey("employer")) {
			fields.put("employer", s(p, "employer"));
		}
		String first = fields.containsKey("first_name") ? fields.get("first_name") : c.get("first_name");
		String last = fields.containsKey("last_name") ? fields.get("last_name") : c.get("last_name");
		if (first.trim().length() == 0 || last.trim().length() == 0) {
			return fail("missingRequired", "First and last name are required.", false);
		}
		if (update) {
			c.f.putAll(fields);
		} else {
			c = store.addCustomer(fields);
		}
		return o("result", "success", "data", o("c_id", customerLocation(c), "customer_id", str(c.id)));
	}

	private JSONObject deleteRecord(ApiStore.Record r) {
		if (r == null || r.deleted) {
			return fail("notFound", "That record no longer exists.", false);
		}
		r.deleted = true;
		return o("result", "success");
	}

	private JSONObject petOrChildRow(ApiStore.Record r, boolean pet) {
		JSONObject o = o(pet ? "pet_id" : "child_id", str(r.id), "customer_id", str(r.customerId));
		for (String k : pet ? ApiStore.PET_KEYS : ApiStore.CHILD_KEYS) {
			put(o, k, r.get(k));
		}
		return o;
	}

	private JSONObject petsOrChildren(Map<String, String> p, boolean pet) {
		JSONArray data = new JSONArray();
		for (ApiStore.Record r : (pet ? store.pets : store.children).values()) {
			if (!r.deleted && r.customerId == i(p, "customer_id")) {
				data.put(petOrChildRow(r, pet));
			}
		}
		return o("data", data);
	}

	private JSONObject petOrChildDetail(ApiStore.Record r, boolean pet) {
		JSONArray data = new JSONArray();
		if (r != null && !r.deleted) {
			data.put(petOrChildRow(r, pet));
		}
		return o("data", data);
	}

	// only non-empty values are sent, so on update a missing field is cleared
	private JSONObject savePetOrChild(Map<String, String> p, boolean pet, boolean update) {
		Map<Integer, ApiStore.Record> map = pet ? store.pets : store.children;
		ApiStore.Record r = update ? map.get(i(p, pet ? "pet_id" : "child_id")) : null;
		if (update && (r == null || r.deleted)) {
			return fail("notFound", "That record no longer exists.", false);
		}
		ApiStore.Record customer = store.customers.get(update ? r.customerId : i(p, "customer_id"));
		if (customer == null || customer.deleted) {
			return fail("notFound", "Please choose a customer.", false);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String k : pet ? ApiStore.PET_KEYS : ApiStore.CHILD_KEYS) {
			fields.put(k, s(p, k));
		}
		if (s(p, pet ? "pet_name" : "first_name").trim().length() == 0) {
			return fail("missingRequired", pet ? "A name is required." : "A first name is required.", false);
		}
		if (update) {
			r.f.putAll(fields);
		} else {
			r = store.addPetOrChild(pet, customer.id, fields);
		}
		JSONObject data = o("c_id", customerLocation(customer));
		if (pet) {
			put(data, "pet_id", str(r.id));
			put(data, "pet_name", r.get("pet_name"));
		} else {
			put(data, "child_id", str(r.id));
			put(data, "first_name", r.get("first_name"));
			put(data, "last_name", r.get("last_name"));
		}
		return o("result", "success", "data", data);
	}

	// ---- staff extras and slots

	private JSONObject staffExtra(Map<String, String> p) {
		ApiStore.Provider employee = store.providers.get(i(p, "employee_id"));
		int locationId = i(p, "location_id");
		ApiStore.Service chosen = store.services.get(i(p, "service_id"));
		JSONArray services = new JSONArray();
		JSONArray addons = new JSONArray();
		for (ApiStore.Service sv : store.services.values()) {
			if (locationId > 0 && sv.cId != locationId && sv.cId != ApiStore.HQ_ID) {
				continue;
			}
			if (sv.type == 1 && (employee == null || employee.room || contains(employee.services, sv.id))) {
				services.put(o("service_id", str(sv.id), "title", sv.title));
			} else if (sv.type == 2 && (chosen == null || contains(chosen.addons, sv.id))) {
				addons.put(o("service_id", str(sv.id), "title", sv.title));
			}
		}
		JSONArray rooms = new JSONArray();
		for (ApiStore.Provider pr : store.providers.values()) {
			if (pr.room && store.worksAt(pr, locationId)) {
				rooms.put(o("id", str(pr.id), "name", pr.name, "screen_name", pr.screenName));
			}
		}
		return o("data", new JSONArray().put(o("services", services, "addons", addons, "rooms", rooms)));
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	private JSONArray slotArray(ApiStore.Provider pr, LocalDate date, int locationId) {
		JSONArray data = new JSONArray();
		if (pr == null) {
			return data;
		}
		for (int[] slot : store.slots(pr, date, locationId)) {
			data.put(o("date", fmt(date), "start_time", slot[0], "end_time", slot[1], "num_appts_per_slot", slot[2],
					"slotsOccupied", slot[3], "reserved", str(slot[4]), "slotST", time(slot[0])));
		}
		return data;
	}

	private JSONObject slotsForDay(Map<String, String> p) {
		ApiStore.Provider pr = owner(p);
		LocalDate date = date(p, "date", store.today);
		int locationId = i(p, "location_id");
		return o("schedule", schedule(pr, date, locationId), "data", slotArray(pr, date, locationId));
	}

	private JSONObject slotsForRange(Map<String, String> p) {
		ApiStore.Provider pr = owner(p);
		LocalDate[] range = range(p);
		int locationId = i(p, "location_id");
		JSONArray daysOff = new JSONArray();
		JSONArray data = new JSONArray();
		for (LocalDate d = range[0]; !d.isAfter(range[1]); d = d.plusDays(1)) {
			JSONArray slots = slotArray(pr, d, locationId);
			if (pr == null || store.hours(pr, d, locationId) == null) {
				daysOff.put(fmt(d));
			}
			data.put(o("date", fmt(d), "count", slots.length(), "slots", slots));
		}
		return o("daysOff", daysOff, "data", data);
	}

	private JSONObject appointmentsForSlot(Map<String, String> p) {
		ApiStore.Provider pr = owner(p);
		LocalDate date = date(p, "date", store.today);
		int from = i(p, "slotStartTime"), to = i(p, "slotEndTime");
		List<ApiStore.Appointment> list = new ArrayList<ApiStore.Appointment>();
		if (pr != null) {
			for (ApiStore.Appointment a : store.find(pr, date, date, i(p, "location_id"), 0)) {
				if (a.start < to && a.end > from) {
					list.add(a);
				}
			}
		}
		return rows(list);
	}

	private JSONObject feedback(Map<String, String> p, Account account) {
		Map<String, String> entry = new LinkedHashMap<String, String>();
		String[] keys = {"title", "description", "email", "feedbackType", "locationId", "username"};
		for (String k : keys) {
			entry.put(k, s(p, k));
		}
		entry.put("account", account.username);
		store.feedback.add(entry);
		return o("result", "success");
	}

	// ---- helpers

	// the staff member or room named by employee_id, room_id or employeeId
	private ApiStore.Provider owner(Map<String, String> p) {
		String[] keys = {"employee_id", "room_id", "employeeId"};
		for (String k : keys) {
			if (s(p, k).length() > 0) {
				ApiStore.Provider pr = store.providers.get(i(p, k));
				// employee_id names only staff, room_id only rooms
				return pr == null || k.equals("employeeId") || pr.room == k.equals("room_id") ? pr : null;
			}
		}
		return null;
	}

	private LocalDate date(Map<String, String> p, String key, LocalDate def) {
		LocalDate d = parseDate(s(p, key));
		return d == null ? def : d;
	}

	// start_date..end_date, at most 400 days
	private LocalDate[] range(Map<String, String> p) {
		LocalDate from = date(p, "start_date", store.today);
		LocalDate to = date(p, "end_date", from);
		if (to.isBefore(from)) {
			to = from;
		}
		if (to.isAfter(from.plusDays(400))) {
			to = from.plusDays(400);
		}
		return new LocalDate[] {from, to};
	}

	// yyyyMMdd; also yyyyMMd (e.g. "2025031") and yyyyMM; day clamped to the month
	public static LocalDate parseDate(String s) {
		s = s == null ? "" : s.trim();
		if (s.length() < 6 || s.length() > 8 || !s.matches("[0-9]+")) {
			return null;
		}
		int month = Integer.parseInt(s.substring(4, 6));
		if (month < 1 || month > 12) {
			return null;
		}
		LocalDate first = LocalDate.of(Integer.parseInt(s.substring(0, 4)), month, 1);
		int day = s.length() == 6 ? 1 : Integer.parseInt(s.substring(6));
		return first.withDayOfMonth(Math.max(1, Math.min(day, first.lengthOfMonth())));
	}

	public static String fmt(LocalDate d) {
		return d.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	// "9:00 am" / "12:30 pm"
	public static String time(int minutes) {
		int hour = minutes / 60;
		int display = hour % 12 == 0 ? 12 : hour % 12;
		return display + ":" + String.format("%02d", minutes % 60) + (hour >= 12 && hour < 24 ? " pm" : " am");
	}

	private static String money(double value) {
		return String.format("%.2f", value);
	}

	private static String str(int value) {
		return Integer.toString(value);
	}

	private static String id(ApiStore.Appointment a, String key) {
		return str(a.getInt(key));
	}

	private static String s(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int i(Map<String, String> p, String key) {
		return ApiStore.toInt(p.get(key), 0);
	}

	private static JSONObject fail(String code, String message, boolean arrays) {
		if (arrays) {
			return o("result", "fail", "errors", new JSONArray().put(code), "friendlyErrors", new JSONArray().put(message));
		}
		return o("result", "fail", "errors", new JSONArray().put(code), "friendlyErrors", message);
	}

	private static JSONObject o(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int n = 0; n + 1 < keysAndValues.length; n += 2) {
			put(o, (String) keysAndValues[n], keysAndValues[n + 1]);
		}
		return o;
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
