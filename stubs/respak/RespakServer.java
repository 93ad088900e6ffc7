import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the Respak booking service that RespakBookingEngine calls. Restaurants, their daily
 * timeslots and the bookings are kept in memory; restaurants and slots come from a data file.
 * Run from the project directory: java stubs/respak/RespakServer.java PORT [DATA_FILE]
 */
public class RespakServer {

	static class Slot {
		LocalTime time;
		int minParty, maxParty, seats, specialOfferId;
		String discount;
	}

	static class Restaurant {
		int id;
		String name;
		List<Slot> slots = new ArrayList<>();
	}

	static class Booking {
		Restaurant restaurant;
		LocalDate date;
		Slot slot;
		int partySize;
	}

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM-dd-yyyy");
	static final Map<Integer, Restaurant> restaurants = new HashMap<>();
	static final Map<String, Booking> bookings = new HashMap<>();
	static String apiKey;
	static int lastBookingId = 1000;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		load(args.length > 1 ? args[1] : "stubs/respak/restaurants.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/FetchAvailability", exchange -> handle(exchange, RespakServer::fetchAvailability));
		server.createContext("/MakeBooking", exchange -> handle(exchange, RespakServer::makeBooking));
		server.createContext("/CancelBooking", exchange -> handle(exchange, RespakServer::cancelBooking));
		server.start();
		System.out.println("Respak stand-in: " + restaurants.size() + " restaurant(s), listening on port " + port);
	}

	/** Lines: "apikey KEY", "restaurant ID NAME", "slot RESTAURANT_ID HH:mm MIN MAX SEATS OFFER_ID [DISCOUNT]". */
	static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] w = line.trim().split("\\s+", 8);
			if (w[0].equals("apikey")) {
				apiKey = w[1];
			} else if (w[0].equals("restaurant")) {
				Restaurant r = new Restaurant();
				r.id = Integer.parseInt(w[1]);
				r.name = line.trim().split("\\s+", 3)[2];
				restaurants.put(r.id, r);
			} else if (w[0].equals("slot")) {
				Slot s = new Slot();
				s.time = LocalTime.parse(w[2]);
				s.minParty = Integer.parseInt(w[3]);
				s.maxParty = Integer.parseInt(w[4]);
				s.seats = Integer.parseInt(w[5]);
				s.specialOfferId = Integer.parseInt(w[6]);
				s.discount = w.length > 7 ? w[7] : "";
				restaurants.get(Integer.parseInt(w[1])).slots.add(s);
			}
		}
	}

	static void handle(HttpExchange exchange, Function<Map<String, String>, String> call) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int status = 200;
		String body;
		if (!"GET".equals(exchange.getRequestMethod())) {
			status = 405;
			body = failure("Only GET is served", "");
		} else if (apiKey == null || !apiKey.equals(p.get("APIKey"))) {
			status = 401;
			body = failure("Invalid APIKey", "");
		} else {
			try {
				body = call.apply(p);
			} catch (RuntimeException e) {
				status = 400;
				body = failure("Bad request: " + e, "");
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Slots from startDate startTime to endDate endTime, a window that may run into the next date, with room for the party. */
	static String fetchAvailability(Map<String, String> p) {
		Restaurant r = restaurants.get(Integer.valueOf(p.get("restaurantID")));
		if (r == null) {
			return failure("Unknown restaurant " + p.get("restaurantID"), ",\"restaurantAvailabilityItem\":[]");
		}
		LocalDateTime start = LocalDate.parse(p.get("startDate"), DATE).atTime(LocalTime.parse(p.get("startTime")));
		LocalDateTime end = LocalDate.parse(p.get("endDate"), DATE).atTime(LocalTime.parse(p.get("endTime")));
		int party = Integer.parseInt(p.get("partySize"));
		List<String> found = new ArrayList<>();
		for (LocalDate d = start.toLocalDate(); !d.isAfter(end.toLocalDate()); d = d.plusDays(1)) {
			for (Slot s : r.slots) {
				if (!d.atTime(s.time).isBefore(start) && !d.atTime(s.time).isAfter(end) && free(r, d, s) >= party) {
					found.add("{\"date\":" + q(d.toString()) + ",\"time\":" + q(duration(s.time)) + ",\"MinPartySize\":" + s.minParty
							+ ",\"MaxPartySize\":" + s.maxParty + ",\"partySize\":" + party + ",\"SpecialOfferID\":" + s.specialOfferId
							+ ",\"DiscountSummary\":" + q(s.discount) + ",\"DiscountDetails\":" + q(s.discount) + ",\"Notes\":\"\"}");
				}
			}
		}
		return "{\"result\":\"true\",\"error\":\"\",\"restaurantAvailabilityItem\":[{\"RestaurantID\":" + r.id + ",\"name\":" + q(r.name)
				+ ",\"timeslots\":[" + String.join(",", found) + "]}]}";
	}

	static String makeBooking(Map<String, String> p) {
		Restaurant r = restaurants.get(Integer.valueOf(p.get("restaurantID")));
		if (r == null) {
			return failure("Unknown restaurant " + p.get("restaurantID"), "");
		}
		LocalDate date = LocalDate.parse(p.get("date"), DATE);
		LocalTime time = LocalTime.parse(p.get("time"));
		int party = Integer.parseInt(p.get("partySize"));
		Slot slot = null;
		for (Slot s : r.slots) {
			if (s.time.equals(time)) {
				slot = s;
			}
		}
		if (slot == null) {
			return failure("No timeslot at " + time + " on " + p.get("date"), "");
		}
		if (party < slot.minParty || party > slot.maxParty) {
			return failure("Party size must be " + slot.minParty + " to " + slot.maxParty + " at " + time, "");
		}
		if (free(r, date, slot) < party) {
			return failure("Not enough seats left at " + time + " on " + p.get("date"), "");
		}
		Booking b = new Booking();
		b.restaurant = r;
		b.date = date;
		b.slot = slot;
		b.partySize = party;
		String id = String.valueOf(++lastBookingId);
		bookings.put(id, b);
		System.out.println("Booked " + id + ": " + party + " at " + r.name + " " + date + " " + time + " for " + p.get("lastName"));
		return "{\"result\":\"true\",\"error\":\"\",\"bookingInfoItem\":{\"bookingID\":" + q(id) + "}}";
	}

	static String cancelBooking(Map<String, String> p) {
		if (bookings.remove(p.get("bookingID")) == null) {
			return failure("Unknown booking " + p.get("bookingID"), "");
		}
		System.out.println("Cancelled " + p.get("bookingID"));
		return "{\"result\":\"true\",\"error\":\"\"}";
	}

	static int free(Restaurant r, LocalDate date, Slot slot) {
		int free = slot.seats;
		for (Booking b : bookings.values()) {
			if (b.restaurant == r && b.slot == slot && b.date.equals(date)) {
				free -= b.partySize;
			}
		}
		return free;
	}

	/** Respak's time of day: 19:30 is "PT19H30M", 19:00 is "PT19H". */
	static String duration(LocalTime t) {
		return String.format("PT%02dH", t.getHour()) + (t.getMinute() == 0 ? "" : String.format("%02dM", t.getMinute()));
	}

	static String failure(String error, String more) {
		return "{\"result\":\"false\",\"error\":" + q(error) + more + "}";
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
