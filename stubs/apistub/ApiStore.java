// Stand-in for the data behind the app's remote API server, which can't be had here:
// an in-memory store with a small seeded business (see ApiServer for the accounts).
package apistub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiStore {
	public static final int HQ_ID = 100;
	public static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
	public static final String RESERVE_COLOR = "#999999";
	// appointment keys copied as sent on create/update
	public static final String[] APPT_KEYS = {"customer_id", "pet_id", "employee_id", "room_id", "c_id", "service_id",
			"addOnService_id", "customer_package_id", "spots", "status_id", "payment_type_id", "cost", "tip", "reason",
			"customer_notes", "employee_notes", "po_number", "make_id", "model_id", "model_year", "other_vehicle", "vin",
			"odometer"};

	public static class Location {
		public int id;
		public String name, abbrev;
	}

	// a staff member (room == false) or a room; open[d] < 0 means off (d: 0 = Monday)
	public static class Provider {
		public int id, sortOrder, slotLength;
		public boolean room;
		public String name, screenName, login;
		public int[] locations;
		public int[] open = new int[7];
		public int[] close = new int[7];
		public int[] services = new int[0];
	}

	public static class Service {
		public int id, cId, minutes, type, sortOrder;
		public double cost;
		public String title;
		public int[] addons = new int[0];
	}

	// customer, pet or child: its fields as the API sends them
	public static class Record {
		public int id, customerId;
		public boolean deleted;
		public final Map<String, String> f = new LinkedHashMap<String, String>();
		public final List<String[]> notes = new ArrayList<String[]>();

		public String get(String key) {
			String v = f.get(key);
			return v == null ? "" : v;
		}
	}

	public static class Pack {
		public int id, customerId, visits;
		public String name;
	}

	// typeId 1 = appointment, 6 = reserve; times in minutes after midnight
	public static class Appointment {
		public int id, typeId, start, end;
		public LocalDate date;
		public boolean cancelled;
		public String unique;
		public final Map<String, String> f = new HashMap<String, String>();

		public String get(String key) {
			String v = f.get(key);
			return v == null ? "" : v;
		}

		public int getInt(String key) {
			return toInt(f.get(key), 0);
		}
	}

	public final LocalDate today = LocalDate.now();
	public String petsChildren = "pets";
	public String accessType = "a";
	public final Map<String, String> preferences = new LinkedHashMap<String, String>();
	public final Map<Integer, Location> locations = new LinkedHashMap<Integer, Location>();
	public final Map<Integer, Provider> providers = new LinkedHashMap<Integer, Provider>();
	public final Map<Integer, Service> services = new LinkedHashMap<Integer, Service>();
	public final Map<Integer, Record> customers = new LinkedHashMap<Integer, Record>();
	public final Map<Integer, Record> pets = new LinkedHashMap<Integer, Record>();
	public final Map<Integer, Record> children = new LinkedHashMap<Integer, Record>();
	public final Map<Integer, Pack> packages = new LinkedHashMap<Integer, Pack>();
	public final Map<Integer, Appointment> appointments = new LinkedHashMap<Integer, Appointment>();
	public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	private int nextAppointmentId = 5001, nextCustomerId = 1101, nextPetId = 2101, nextChildId = 3101;

	// lookup tables, columns as named in ApiServer
	public final String[][] statusTypes = {{"1", "Scheduled", "yes", "#3366CC"}, {"2", "Confirmed", "yes", "#2E8B57"},
			{"3", "Checked In", "yes", "#FF8C00"}, {"4", "Completed", "yes", "#808080"}, {"5", "No Show", "yes", "#B22222"},
			{"6", "Cancelled", "no", "#000000"}};
	public final String[][] paymentTypes = {{"1", "Cash"}, {"2", "Check"}, {"3", "Credit Card"}, {"4", "Gift Card"}};
	public final String[][] leadTypes = {{"1", "Referral"}, {"2", "Web Search"}, {"3", "Walk-in"}, {"4", "Social Media"}};
	public final String[][] customerTypes = {{"1", "Regular"}, {"2", "VIP"}, {"3", "Corporate"}};
	public final String[][] customerStatusTypes = {{"1", "Active", "1"}, {"2", "Inactive", "0"}, {"3", "Prospect", "1"}};
	public final String[][] petTypes = {{"1", "Dog"}, {"2", "Cat"}, {"3", "Bird"}, {"4", "Rabbit"}, {"5", "Other"}};
	public final String[][] vehicleMakes = {{"1", "Toyota"}, {"2", "Honda"}, {"3", "Ford"}};
	public final String[][] vehicleModels = {{"1", "101", "Camry"}, {"1", "102", "Corolla"}, {"2", "201", "Civic"},
			{"2", "202", "Accord"}, {"3", "301", "F-150"}, {"3", "302", "Focus"}};
	public final String[][] customerFieldset = {{"first_name", "First Name", "R", "1"}, {"last_name", "Last Name", "R", "2"},
			{"email", "Email", "O", "3"}, {"cell_phone", "Cell Phone", "O", "4"}, {"day_phone", "Day Phone", "O", "5"},
			{"night_phone", "Evening Phone", "O", "6"}, {"address1", "Address", "O", "7"}, {"address2", "Address 2", "O", "8"},
			{"city", "City", "O", "9"}, {"state", "State", "O", "10"}, {"zip", "Zip", "O", "11"},
			{"location_id", "Location", "O", "12"}, {"status_id", "Status", "O", "13"},
			{"customer_type_id", "Customer Type", "O", "14"}, {"lead_id", "Lead Source", "O", "15"},
			{"rep_id", "Representative", "O", "16"}, {"birth_date", "Birth Date", "O", "17"}, {"gender", "Gender", "O", "18"},
			{"email_okay", "Email Okay", "O", "19"}, {"payment_type_id", "Payment Type", "O", "20"}};
	public final String[][] apptLevelFields = {{"po_number", "PO Number", "O", "1"}, {"make_id", "Make", "O", "2"},
			{"model_id", "Model", "O", "3"}, {"model_year", "Year", "O", "4"},
			{"appt_id_unique", "Confirmation Number", "V", "5"}};
	public static final String[] PET_KEYS = {"pet_name", "type_id", "breed", "gender", "color", "weight", "age",
			"health_info", "vet_info", "vac_info", "notes"};
	public static final String[] CHILD_KEYS = {"first_name", "last_name", "middle_name", "birth_date", "notes"};

	public ApiStore() {
		seed();
	}

	// ---- lookups

	public static int toInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static String lookup(String[][] table, String id, int column) {
		for (String[] row : table) {
			if (row[0].equals(id)) {
				return row[column];
			}
		}
		return "";
	}

	public int capacity() {
		return toInt(preferences.get("number_in_group"), 1);
	}

	// slot length: the provider's own start-time step, else the business default
	public int slotLength(Provider p) {
		return p.slotLength > 0 ? p.slotLength : toInt(preferences.get("appt_start_times_default"), 30);
	}

	public boolean worksAt(Provider p, int locationId) {
		if (locationId <= 0) {
			return true;
		}
		for (int l : p.locations) {
			if (l == locationId) {
				return true;
			}
		}
		return false;
	}

	// {open, close} of the provider that day at the location, or null when closed
	public int[] hours(Provider p, LocalDate date, int locationId) {
		int d = date.getDayOfWeek().getValue() - 1;
		if (p == null || p.open[d] < 0 || !worksAt(p, locationId)) {
			return null;
		}
		return new int[] {p.open[d], p.close[d]};
	}

	public String customerName(Record c) {
		if (c == null) {
			return "";
		}
		return c.get("last_name") + ", " + c.get("first_name");
	}

	// pet or child (ids never overlap)
	public String petName(int id) {
		Record r = pets.get(id);
		if (r != null) {
			return r.get("pet_name");
		}
		r = children.get(id);
		if (r != null) {
			return (r.get("first_name") + " " + r.get("last_name")).trim();
		}
		return "";
	}

	public int packageRemaining(Pack k) {
		int used = 0;
		for (Appointment a : appointments.values()) {
			if (!a.cancelled && a.getInt("customer_package_id") == k.id) {
				used++;
			}
		}
		return k.visits - used;
	}

	public boolean belongsTo(Appointment a, Provider p) {
		return p.room ? a.getInt("room_id") == p.id : a.getInt("employee_id") == p.id;
	}

	// live appointments and reserves of the provider (all when p is null) in [from, to], optionally
	// one location and one customer; sorted by date, start time, id
	public List<Appointment> find(Provider p, LocalDate from, LocalDate to, int locationId, int customerId) {
		List<Appointment> list = new ArrayList<Appointment>();
		for (Appointment a : appointments.values()) {
			if (a.cancelled || (p != null && !belongsTo(a, p))) {
				continue;
			}
			if ((from != null && a.date.isBefore(from)) || (to != null && a.date.isAfter(to))) {
				continue;
			}
			if (locationId > 0 && a.getInt("c_id") != locationId) {
				continue;
			}
			if (customerId > 0 && (a.typeId != 1 || a.getInt("customer_id") != customerId)) {
				continue;
			}
			list.add(a);
		}
		Collections.sort(list, new Comparator<Appointment>() {
			public int compare(Appointment x, Appointment y) {
				int c = x.date.compareTo(y.date);
				if (c == 0) {
					c = x.start - y.start;
				}
				return c != 0 ? c : x.id - y.id;
			}
		});
		return list;
	}

	// slots of the day: {start, end, capacity, occupied spots, reserved 0/1}
	public List<int[]> slots(Provider p, LocalDate date, int locationId) {
		List<int[]> list = new ArrayList<int[]>();
		int[] h = hours(p, date, locationId);
		if (h == null) {
			return list;
		}
		int length = slotLength(p);
		List<Appointment> booked = find(p, date, date, locationId, 0);
		for (int t = h[0]; t + length <= h[1]; t += length) {
			int occupied = 0, reserved = 0;
			for (Appointment a : booked) {
				if (a.start < t + length && a.end > t) {
					if (a.typeId == 1) {
						occupied += Math.max(1, a.getInt("spots"));
					} else {
						reserved = 1;
					}
				}
			}
			list.add(new int[] {t, t + length, capacity(), occupied, reserved});
		}
		return list;
	}

	// ---- changes

	public Appointment addAppointment(int typeId, LocalDate date, int start, int end, Map<String, String> fields) {
		Appointment a = new Appointment();
		a.id = nextAppointmentId++;
		a.typeId = typeId;
		a.date = date;
		a.start = start;
		a.end = end;
		a.unique = "CN" + a.id;
		a.f.putAll(fields);
		appointments.put(a.id, a);
		return a;
	}

	public Record addCustomer(Map<String, String> fields) {
		Record c = new Record();
		c.id = nextCustomerId++;
		c.customerId = c.id;
		c.f.putAll(fields);
		customers.put(c.id, c);
		return c;
	}

	public Record addPetOrChild(boolean pet, int customerId, Map<String, String> fields) {
		Record r = new Record();
		r.id = pet ? nextPetId++ : nextChildId++;
		r.customerId = customerId;
		r.f.putAll(fields);
		(pet ? pets : children).put(r.id, r);
		return r;
	}

	public void addNote(Record customer, LocalDate date, String text) {
		customer.notes.add(new String[] {date.toString().replace("-", ""), text});
	}

	// ---- seed

	private void seed() {
		String[][] prefs = {{"appt_start_times_default", "15"}, {"number_in_group", "4"}, {"number_in_group_min", "1"},
				{"service_advance_admin", "60"}, {"assigned_addons", "no"}, {"default_make_cust", "no"},
				{"default_make_staff", "no"}, {"disallow_same_day_cc", "no"}, {"force_children", "no"},
				{"ha_only_delete_customer", "no"}, {"hide_duration", "no"}, {"hide_one_service", "no"},
				{"hide_one_staff", "no"}, {"locations_share_staff", "yes"}, {"no_delete_customer", "no"},
				{"no_overrides", "no"}, {"prompt_for_overrides", "no"}, {"quick_reserve_off", "no"},
				{"quick_reserve_off_cc", "no"}, {"room_sharing", "yes"}, {"show_cost", "yes"},
				{"show_customer_search", "no"}, {"show_spots_admin", "yes"}, {"use_employer", "no"},
				{"use_packages", "yes"}, {"view_only_all", "no"}, {"view_only_strict", "no"}, {"show_assigned", "no"},
				{"appts_name", "Appointment"}, {"appts_name_plural", "Appointments"}, {"customers_name", "Customer"},
				{"customers_name_plural", "Customers"}, {"staff_name", "Staff"}, {"staff_name_plural", "Staff"},
				{"rooms_name", "Room"}, {"rooms_name_plural", "Rooms"}, {"location_name", "Location"},
				{"services_name", "Service"}, {"addon_services_name_plural", "Add-ons"}, {"spec_inst_default_admin", ""}};
		for (String[] kv : prefs) {
			preferences.put(kv[0], kv[1]);
		}

		location(101, "Downtown", "DT");
		location(102, "Uptown", "UT");

		provider(11, false, "Jane Smith", "Jane", "jane", new int[] {101, 102}, 540, 1020, 600, 900, 600, 900, 0,
				new int[] {31, 32, 33, 34});
		provider(12, false, "Bob Jones", "Bob", "bob", new int[] {101}, 480, 960, 480, 960, -1, 0, 0, new int[] {31, 32});
		provider(13, false, "Maria Lopez", "Maria", "maria", new int[] {101, 102}, 540, 1020, 600, 900, 600, 900, 60,
				new int[] {34});
		provider(14, false, "Tom Brown", "Tom", "tom", new int[] {102}, 540, 1020, -1, 0, -1, 0, 0, new int[] {31, 33});
		provider(21, true, "Room A", "Room A", "", new int[] {101}, 480, 1080, 540, 960, 540, 960, 0, new int[0]);
		provider(22, true, "Room B", "Room B", "", new int[] {101}, 480, 1080, 540, 960, 540, 960, 0, new int[0]);
		provider(23, true, "Studio", "Studio", "", new int[] {102}, 480, 1080, 540, 960, 540, 960, 0, new int[0]);

		service(31, HQ_ID, "Haircut", 30, 1, 25, 1, new int[] {35, 36});
		service(32, 101, "Color", 90, 1, 80, 2, new int[] {35});
		service(33, 102, "Massage", 60, 1, 60, 3, new int[0]);
		service(34, HQ_ID, "Group Class", 60, 1, 15, 4, new int[0]);
		service(35, HQ_ID, "Wash", 15, 2, 10, 5, new int[0]);
		service(36, HQ_ID, "Style", 15, 2, 12, 6, new int[0]);

		customer(1001, "John", "Doe", "john.doe@example.com", "555-0101", "12 Oak St", "Springfield", "IL", "62701", 101, "1",
				"1", "1", "19800315", "Male");
		customer(1002, "Ann", "Roe", "ann.roe@example.com", "555-0102", "48 Elm Ave", "Springfield", "IL", "62702", 101,
				"1", "2", "2", "19850722", "Female");
		customer(1003, "Carlos", "Diaz", "carlos.diaz@example.com", "555-0103", "7 Pine Rd", "Springfield", "IL", "62703",
				101, "1", "1", "3", "", "Male");
		customer(1004, "Mei", "Chen", "mei.chen@example.com", "555-0104", "300 Lake Dr", "Shelbyville", "IL", "62565", 102,
				"1", "3", "4", "19900101", "Female");
		customer(1005, "Peter", "Brown", "peter.brown@example.com", "555-0105", "19 Hill St", "Springfield", "IL", "62704",
				101, "3", "1", "1", "", "Male");
		customer(1006, "Sara", "Khan", "sara.khan@example.com", "555-0106", "5 River Ln", "Shelbyville", "IL", "62565", 102,
				"1", "2", "2", "19921130", "Female");
		addNote(customers.get(1001), today.minusDays(30), "Prefers short appointments.");
		addNote(customers.get(1002), today.minusDays(10), "Allergic to some hair dyes.");

		pet(2001, 1001, "Rex", "1", "Labrador", "Male", "Black", "30", "5");
		pet(2002, 1002, "Whiskers", "2", "Siamese", "Female", "Cream", "4", "3");
		pet(2003, 1003, "Buddy", "1", "Beagle", "Male", "Brown", "12", "2");
		pet(2004, 1006, "Polly", "3", "Parrot", "Female", "Green", "1", "8");
		child(3001, 1001, "Emma", "Doe", "20150612");
		child(3002, 1002, "Liam", "Roe", "20130304");
		child(3003, 1004, "Lily", "Chen", "20160920");
		child(3004, 1003, "Noah", "Diaz", "20140117");

		pack(4001, 1001, "10 Visit Pass", 10);
		pack(4002, 1004, "20 Class Pack", 20);
		pack(4003, 1002, "20 Class Pack", 20);

		int[] jane1 = {1001, 1002, 1003, 1005};
		int[] jane2 = {1002, 1003, 1005, 1001};
		for (int d = -3; d <= 7; d++) {
			LocalDate date = today.plusDays(d);
			String status = d < 0 ? "4" : (d == 0 ? "2" : "1");
			int[] h = hours(providers.get(11), date, 0);
			int o = h[0];
			int c1 = jane1[(d + 3) % 4];
			appt(date, o, 45, 11, 21, 101, c1, firstPet(c1), 31, "35", 0, 1, status, d < 0 ? "3" : "0", "35.00");
			appt(date, o + 90, 90, 11, 22, 101, jane2[(d + 3) % 4], 0, 32, "", 0, 1, d == -1 ? "5" : status, "0", "80.00");
			reserve(date, o + 210, 30, 11, 0, 101, "Lunch break");
			int c3 = d % 2 == 0 ? 1004 : 1006;
			appt(date, o + 250, 30, 11, 23, 102, c3, firstPet(c3), 31, "", 0, 1, status, "0", "25.00");

			o = hours(providers.get(13), date, 0)[0];
			appt(date, o, 60, 13, 0, 101, 1004, 3003, 34, "", 4002, 1, status, "0", "15.00");
			appt(date, o, 60, 13, 0, 101, 1002, 3002, 34, "", 4003, 1, status, "0", "15.00");
			appt(date, o + 60, 60, 13, 0, 101, 1001, 3001, 34, "", 0, 2, status, "0", "30.00");
			reserve(date, o + 120, 60, 13, 0, 101, "Staff meeting");
			appt(date, o + 180, 60, 13, 0, 101, 1003, 3004, 34, "", 0, 2, status, "0", "30.00");
			appt(date, o + 180, 60, 13, 0, 101, 1005, 0, 34, "", 0, 2, status, "0", "30.00");

			if (d == 0 || d == 1) {
				if (hours(providers.get(12), date, 0) != null) {
					appt(date, 600, 30, 12, 22, 101, 1005, 0, 31, "", 0, 1, status, "0", "25.00");
				}
				if (hours(providers.get(14), date, 0) != null) {
					appt(date, 600, 60, 14, 23, 102, 1006, 2004, 33, "", 0, 1, status, "0", "60.00");
				}
			}
		}
	}

	private int firstPet(int customerId) {
		for (Record r : pets.values()) {
			if (r.customerId == customerId) {
				return r.id;
			}
		}
		return 0;
	}

	private void location(int id, String name, String abbrev) {
		Location l = new Location();
		l.id = id;
		l.name = name;
		l.abbrev = abbrev;
		locations.put(id, l);
	}

	// weekday hours, Saturday hours, Sunday hours (open -1 = off)
	private void provider(int id, boolean room, String name, String screenName, String login, int[] locs, int open,
			int close, int satOpen, int satClose, int sunOpen, int sunClose, int slotLength, int[] offered) {
		Provider p = new Provider();
		p.id = id;
		p.room = room;
		p.name = name;
		p.screenName = screenName;
		p.login = login;
		p.locations = locs;
		p.slotLength = slotLength;
		p.services = offered;
		p.sortOrder = providers.size() + 1;
		for (int d = 0; d < 5; d++) {
			p.open[d] = open;
			p.close[d] = close;
		}
		p.open[5] = satOpen;
		p.close[5] = satClose;
		p.open[6] = sunOpen;
		p.close[6] = sunClose;
		providers.put(id, p);
	}

	private void service(int id, int cId, String title, int minutes, int type, double cost, int sort, int[] addons) {
		Service s = new Service();
		s.id = id;
		s.cId = cId;
		s.title = title;
		s.minutes = minutes;
		s.type = type;
		s.cost = cost;
		s.sortOrder = sort;
		s.addons = addons;
		services.put(id, s);
	}

	private void customer(int id, String first, String last, String email, String cell, String address, String city,
			String state, String zip, int location, String status, String type, String lead, String birth, String gender) {
		Record c = new Record();
		c.id = id;
		c.customerId = id;
		String[] values = {first, last, email, cell, "", "", address, "", city, state, zip, Integer.toString(location),
				status, type, lead, "11", birth, gender, "yes", "3"};
		for (int i = 0; i < customerFieldset.length; i++) {
			c.f.put(customerFieldset[i][0], values[i]);
		}
		c.f.put("employer", "");
		customers.put(id, c);
	}

	private void pet(int id, int customerId, String name, String type, String breed, String gender, String color,
			String weight, String age) {
		Record r = new Record();
		r.id = id;
		r.customerId = customerId;
		String[] values = {name, type, breed, gender, color, weight, age, "Healthy", "Dr. Vet, 555-0199", "Up to date", ""};
		for (int i = 0; i < PET_KEYS.length; i++) {
			r.f.put(PET_KEYS[i], values[i]);
		}
		pets.put(id, r);
	}

	private void child(int id, int customerId, String first, String last, String birth) {
		Record r = new Record();
		r.id = id;
		r.customerId = customerId;
		String[] values = {first, last, "", birth, ""};
		for (int i = 0; i < CHILD_KEYS.length; i++) {
			r.f.put(CHILD_KEYS[i], values[i]);
		}
		children.put(id, r);
	}

	private void pack(int id, int customerId, String name, int visits) {
		Pack k = new Pack();
		k.id = id;
		k.customerId = customerId;
		k.name = name;
		k.visits = visits;
		packages.put(id, k);
	}

	private void appt(LocalDate date, int start, int minutes, int employee, int room, int location, int customer, int pet,
			int service, String addons, int pack, int spots, String status, String payment, String cost) {
		Map<String, String> f = new HashMap<String, String>();
		f.put("employee_id", Integer.toString(employee));
		f.put("room_id", Integer.toString(room));
		f.put("c_id", Integer.toString(location));
		f.put("customer_id", Integer.toString(customer));
		f.put("pet_id", Integer.toString(pet));
		f.put("service_id", Integer.toString(service));
		f.put("addOnService_id", addons);
		f.put("customer_package_id", Integer.toString(pack));
		f.put("spots", Integer.toString(spots));
		f.put("status_id", status);
		f.put("payment_type_id", payment);
		f.put("cost", cost);
		f.put("tip", payment.equals("0") ? "" : "5.00");
		addAppointment(1, date, start, start + minutes, f);
	}

	private void reserve(LocalDate date, int start, int minutes, int employee, int room, int location, String reason) {
		Map<String, String> f = new HashMap<String, String>();
		f.put("employee_id", Integer.toString(employee));
		f.put("room_id", Integer.toString(room));
		f.put("c_id", Integer.toString(location));
		f.put("reason", reason);
		addAppointment(6, date, start, start + minutes, f);
	}
}
