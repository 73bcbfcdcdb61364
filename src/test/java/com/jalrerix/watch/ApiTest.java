package com.jalrerix.watch;

import static org.junit.Assert.assertEquals;

import com.jalrerix.watch.utils.Api;
import com.jalrerix.watch.utils.Ch;
import com.jalrerix.watch.utils.TaskHandler;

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

	/** What the handler heard, in order: the titles on success, "failure", then "finish". */
	private static List<String> load(int id, boolean reload) throws InterruptedException {
		final List<String> heard = new ArrayList<String>();
		MyApp.getAPI().getCategory(id, reload, new TaskHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				for (Ch ch : (ArrayList<Ch>) result)
					heard.add(ch.title);
			}

			@Override
			public void onFailure() {
				heard.add("failure");
			}

			@Override
			public void onFinish() {
				heard.add("finish");
			}
		});
		TestSupport.waitUntil(() -> heard.contains("finish"));
		return heard;
	}

	@Test
	public void serverRowsAreStoredInTheirOrder() throws Exception {
		assertEquals(List.of("Radio Sawt", "Radio Two", "finish"), load(1, false));
		ArrayList<Ch> stored = MyApp.getDB().getCategory(1);
		assertEquals(2, stored.size());
		assertEquals(1, stored.get(0).type);
		assertEquals("http://127.0.0.1:8765/streams/radio1.mp3", stored.get(0).url);
		assertEquals("", stored.get(0).youtube);
		assertEquals("Radio Two", MyApp.getDB().getById(4).title);
		assertEquals(List.of("finish"), load(42, true));
	}

	@Test
	public void storedRowsAreUsedUnlessReloadIsAsked() throws Exception {
		load(0, true);
		Api.SERVER = "http://127.0.0.1:1/";
		assertEquals(List.of("News One", "Docs Live", "finish"), load(0, false));
		assertEquals(List.of("failure", "finish"), load(0, true));
		assertEquals(2, MyApp.getDB().getCategory(0).size());
	}

	@Test
	public void aBadAnswerFails() throws Exception {
		Api.SERVER = server + "logos/";
		assertEquals(List.of("failure", "finish"), load(0, true));
		Api.SERVER = server + "youtube/live.html?";
		assertEquals(List.of("failure", "finish"), load(0, true));
	}
}
