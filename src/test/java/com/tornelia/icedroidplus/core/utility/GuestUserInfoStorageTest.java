/*
 * Calls loadGuestUserInfoByGNR against an HttpServer on a free loopback port whose single context
 * returns whatever XML the running test stored in answer and keeps the request body. A test can
 * then check both what was sent and what the GuestUserInfo singleton ended up holding. Setup
 * starts the server and fixes the device ID before each test; teardown stops the server and clears
 * the singleton so no guest carries over from one test into the next.
 */
package com.tornelia.icedroidplus.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login by reservation: getUserAccess answers in XML, which GuestUserInfoStorage turns into
 * JSON (XML.toJSONObject) and hands to GuestUserInfo. A loopback server plays the ICS.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestUserInfoStorageTest {

	/**
	 * The fixture covers each conversion the first test checks: an entity (&amp;), an empty
	 * element (HomeVideo), a numeric and a boolean field, and a date-time text; GuestUserId keeps
	 * its leading zeros.
	 */
	private static final String USER_ACCESS_ANSWER =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<GuestUserInfo xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://tempuri.org/\">\n"
			+ "  <GuestUserId>0042</GuestUserId>\n"
			+ "  <CheckinDate>12/10/2026 3:00:00 PM</CheckinDate>\n"
			+ "  <CheckoutDate>12/14/2026 11:00:00 AM</CheckoutDate>\n"
			+ "  <LoginId>GNR42</LoginId>\n"
			+ "  <GuestName>Jane Smith</GuestName>\n"
			+ "  <Telephone>+1 555 0100</Telephone>\n"
			+ "  <RoomNo>101</RoomNo>\n"
			+ "  <Email>jane@example.com</Email>\n"
			+ "  <WelcomeMessage>Welcome &amp; enjoy</WelcomeMessage>\n"
			+ "  <HomeVideo />\n"
			+ "  <MessageNumber>3</MessageNumber>\n"
			+ "  <PremiumBlocked>true</PremiumBlocked>\n"
			+ "  <PremiumExpireTime>/Date(1500000000000)/</PremiumExpireTime>\n"
			+ "</GuestUserInfo>\n";

	private HttpServer server;
	/**
	 * Each test sets this before calling the storage; the handler reads it for every request.
	 */
	private String answer;
	/**
	 * Written by the handler so the test can assert on the fields the storage posted.
	 */
	private String requestBody;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the OS pick a free port, which icsUrl reads back; backlog 0 means the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only requests to this path reach the handler; HttpServer answers any other path with
		// 404, so a wrong URL built by the storage fails the test.
		server.createContext("/WSGuestUser.asmx/getUserAccess", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requestBody = readAll(exchange.getRequestBody());
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				// The length must be the UTF-8 byte count, not the character count, or the client
				// reads a truncated or hanging body.
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();

		// Fixed so the request can be checked for <Device>android-test</Device>.
		GlobalSettings.getInstance().deviceId = "android-test";
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Without this, a guest filled in by one test would still be there for the next, and the
		// null check in the denied case could not be trusted.
		GuestUserInfo.getInstance().clearUser();
	}

	@Test
	public void xmlLoginAnswerFillsTheGuestUser() {
		answer = USER_ACCESS_ANSWER;

		boolean loaded = GuestUserInfoStorage.loadGuestUserInfoByGNR(reservation(), icsUrl(), "lang-1");

		assertTrue(loaded);
		assertTrue(requestBody.contains("<GNR>GNR42</GNR>"));
		assertTrue(requestBody.contains("<LastName>Smith</LastName>"));
		assertTrue(requestBody.contains("<LanguageId>lang-1</LanguageId>"));
		assertTrue(requestBody.contains("<Device>android-test</Device>"));

		GuestUserInfo user = GuestUserInfo.getInstance();
		// "0042" stays text; if it were turned into a number the leading zeros would be lost and
		// this would fail.
		assertEquals("0042", user.guestUserId);
		assertEquals("Jane Smith", user.guestName);
		assertEquals("101", user.roomNo);
		assertEquals("jane@example.com", user.email);
		// The &amp; entity in the XML must arrive unescaped.
		assertEquals("Welcome & enjoy", user.welcomeMessage);
		// An empty element gives an empty string, not null.
		assertEquals("", user.homeVideo);
		assertEquals(3, user.messageNumber);
		// PremiumBlocked in the answer is what sets paymentBlocked.
		assertTrue(user.paymentBlocked);
		// From "12/14/2026 11:00:00 AM": day 14, hour 11, which also proves AM is not read as PM.
		assertEquals(14, user.checkOutDate.getDayOfMonth());
		assertEquals(11, user.checkOutDate.getHourOfDay());
	}

	@Test
	public void answerWithoutGuestUserInfoLeavesNoGuest() {
		answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">denied</string>";

		// the method still reports success; the empty GuestUserInfo text fails to parse and clears the user
		boolean loaded = GuestUserInfoStorage.loadGuestUserInfoByGNR(reservation(), icsUrl(), "lang-1");

		assertTrue(loaded);
		assertNull(GuestUserInfo.getInstance().guestUserId);
	}

	private String icsUrl() {
		// The trailing slash lets the storage append its service path directly.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static GuestReservation reservation() {
		GuestReservation reservation = new GuestReservation();
		reservation.mGNR = "GNR42";
		reservation.mFirstName = "Jane";
		reservation.mLastName = "Smith";
		reservation.mCheckIn = "12/10/2026";
		reservation.mCheckOut = "12/14/2026";
		return reservation;
	}

	/**
	 * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8.
	 */
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		while ((read = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}
