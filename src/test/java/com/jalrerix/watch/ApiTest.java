/*
 * Runs Api.getCategory against the local test server through TestSupport.load, whose result lists
 * the titles passed to onSuccess, or failure, then finish. Api.SERVER is static, so tearDown puts
 * back the address saved at construction for the next test.
 */
package com.jalrerix.watch;

import static org.junit.Assert.assertEquals;

import com.jalrerix.watch.utils.Api;
import com.jalrerix.watch.utils.Ch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

	private final String server = Api.SERVER;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		Api.SERVER = server;
	}

	@Test
	public void serverRowsAreStoredInTheirOrder() throws Exception {
		assertEquals(List.of("Radio Sawt", "Radio Two", "finish"), TestSupport.load(1, false));
		ArrayList<Ch> stored = MyApp.getDB().getCategory(1);
		assertEquals(2, stored.size());
		assertEquals(1, stored.get(0).type);
		assertEquals("http://127.0.0.1:8765/streams/radio1.mp3", stored.get(0).url);
		assertEquals("", stored.get(0).youtube);
		assertEquals("Radio Two", MyApp.getDB().getById(4).title);
		// Category 42 comes back as an empty list: success, with no titles.
		assertEquals(List.of("finish"), TestSupport.load(42, true));
	}

	@Test
	public void storedRowsAreUsedUnlessReloadIsAsked() throws Exception {
		TestSupport.load(0, true);
		// The tests expect every request to this port to fail.
		Api.SERVER = "http://127.0.0.1:1/";
		assertEquals(List.of("News One", "Docs Live", "finish"), TestSupport.load(0, false));
		assertEquals(List.of("failure", "finish"), TestSupport.load(0, true));
		// The failed reload left both stored rows untouched.
		assertEquals(2, MyApp.getDB().getCategory(0).size());
	}

	@Test
	public void aBadAnswerFails() throws Exception {
		Api.SERVER = server + "logos/";
		assertEquals(List.of("failure", "finish"), TestSupport.load(0, true));
		Api.SERVER = server + "youtube/live.html?";
		assertEquals(List.of("failure", "finish"), TestSupport.load(0, true));
	}
}
