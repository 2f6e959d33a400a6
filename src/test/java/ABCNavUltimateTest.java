/*
 * Tests drive the ABCNavUltimate applet through dynamic proxies that stand in for its AppletStub
 * and AppletContext, all set up by open(). The proxies record parameters, audio plays and
 * showDocument calls in fields that the assertions then read. Mouse input goes through the AWT
 * event queue at x=5, and click() finds an item's row by probing itemAt. Other tests call
 * readField, findParent, the colour helpers and the pixel routines directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the applet as its host does: its own AppletStub and AppletContext, a Frame, init() and
 * start(). Every test begins behind the licence check: the test itself clears blocked after init().
 */
@SuppressWarnings("removal")
class ABCNavUltimateTest
{
	/**
	 * Parameter pairs for a ten-item menu; each item's first field is its depth. "opened" keeps
	 * item5 shown under item4, the fifth field 30 gives item7 a 30-pixel row, and item2 names its
	 * own target.
	 */
	static final String[] menu =
	{
		"copyright", "http://www.menuvendor.example", "numItems", "10", "defaultItemHeight", "20", "defaultTarget", "main",
		"item1", "1|a.html|||default_height|0|defaultfxparam",
		"item2", "2|b.html|_blank",
		"item3", "3|no_url",
		"item4", "2|no_url",
		"item5", "1|http://other.example/x.html||opened|default_height|1|defaultfxparam",
		"item6", "2|f.html",
		"item7", "1|no_url|||30|2|defaultfxparam",
		"item8", "2|h.html",
		"item9", "1|no_url|||default_height|7|defaultfxparam",
		"item10", "2|j.html"
	};

	/**
	 * Answers getParameter. Entries stay across later open calls in the same test unless cleared,
	 * so open(true) with no pairs reuses the previous menu.
	 */
	Map<String, String> params = new HashMap<>();
	/**
	 * Each showDocument call is stored as "url target".
	 */
	List<String> shown = new ArrayList<>();
	int plays;
	Frame frame = new Frame();
	ABCNavUltimate applet;

	/**
	 * Returned for every getAudioClip call, so plays counts sounds from any clip the applet asks
	 * for.
	 */
	AudioClip clip = new AudioClip()
	{
		public void play() { plays++; }
		public void loop() {}
		public void stop() {}
	};

	@AfterEach
	void closeFrame() throws Exception
	{
		// Runs on the event thread so stop and dispose do not race pending mouse dispatches.
		EventQueue.invokeAndWait(() -> { applet.stop(); frame.dispose(); });
	}

	ABCNavUltimate open(boolean unlock, String... pairs) throws Exception
	{
		for (int i = 0; i < pairs.length; i += 2) { params.put(pairs[i], pairs[i + 1]); }
		URL base = new URL("http://www.example.com/menu.html");
		// One-element holder: the handler must exist before the context proxy, yet
		// getAppletContext has to return that proxy.
		Object[] context = new Object[1];
		// One handler serves both the stub and the context, because no method name is shared
		// between them in ways that matter here.
		InvocationHandler host = (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "getParameter": return params.get(args[0]);
				case "getDocumentBase": case "getCodeBase": return base;
				case "getAppletContext": return context[0];
				case "getAudioClip": return clip;
				case "showDocument": shown.add(args[0] + " " + args[1]); return null;
				default: return null;
			}
		};
		context[0] = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletContext.class}, host);
		// A second open in the same test first detaches the earlier applet from the shared frame.
		if (applet != null) { EventQueue.invokeAndWait(() -> { applet.stop(); frame.remove(applet); }); }
		applet = new ABCNavUltimate();
		applet.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletStub.class}, host));
		applet.setPreferredSize(new Dimension(120, 200));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		// blocked is static, so it is set before init to keep one test's state from leaking into
		// the next.
		ABCNavUltimate.blocked = true;
		applet.init();
		if (unlock) { ABCNavUltimate.blocked = false; }
		applet.start();
		// Waits for the applet's animation thread to end so that assertions see a settled tree.
		applet.animThread.join();
		return applet;
	}

	void mouse(ABCNavUltimate applet, int id, int y) throws Exception
	{
		// invokeAndWait returns only after the listener has run; clickCount is 1.
		EventQueue.invokeAndWait(() -> applet.dispatchEvent(new MouseEvent(applet, id, 0, 0, 5, y, 1, false)));
	}

	void click(ABCNavUltimate applet, int item) throws Exception
	{
		// Presses the first pixel row from the top whose itemAt matches, and fails if the item has
		// no visible row.
		for (int y = 0; y < 200; y++)
		{
			if (applet.itemAt(5, y) == item) { mouse(applet, MouseEvent.MOUSE_PRESSED, y); return; }
		}
		fail("item " + item + " is not shown");
	}

	@Test
	void loadsItemsIntoTree() throws Exception
	{
		ABCNavUltimate applet = open(true, menu);
		assertEquals(10, applet.itemCount);
		assertArrayEquals(new int[] {1, 2, 3, 2, 1, 2, 1, 2, 1, 2}, applet.itemDepth);
		assertArrayEquals(new boolean[] {true, false, false, false, true, true, true, false, true, false}, applet.itemExpanded);
		assertEquals(30, applet.itemHeight[6]);
		// Visible rows are item0 at 0-19, item4 at 20-39, item5 at 40-59, item6 at 60-89 (height
		// 30) and item8 from 90, so 150 lies below the last row.
		assertEquals(0, applet.itemAt(5, 10));
		assertEquals(5, applet.itemAt(5, 45));
		assertEquals(6, applet.itemAt(5, 89));
		assertEquals(8, applet.itemAt(5, 90));
		assertEquals(-1, applet.itemAt(5, 150));

		params.clear();
		applet = open(true, "numItems", "2", "item1", "1|a.html", "item2", "1|b.html");
		assertEquals(0, applet.itemCount);
		applet = open(true, "copyright", "http://someone.else", "numItems", "2", "item1", "1|a.html", "item2", "1|b.html");
		assertEquals(0, applet.itemCount);
		assertEquals(-1, applet.itemAt(5, 10));
	}

	@Test
	void staysLockedWithoutLicenceKey() throws Exception
	{
		ABCNavUltimate applet = open(false, menu);
		assertTrue(ABCNavUltimate.blocked);
		// While locked, a press selects, expands and opens nothing.
		click(applet, 0);
		assertFalse(applet.itemSelected[0]);
		assertFalse(applet.itemExpanded[1]);
		assertTrue(shown.isEmpty());
	}

	@Test
	void highlightsHoveredItem() throws Exception
	{
		ABCNavUltimate applet = open(true, menu);
		mouse(applet, MouseEvent.MOUSE_MOVED, 25);
		assertArrayEquals(new boolean[] {false, false, false, false, true, false, false, false, false, false}, applet.hovered);
		mouse(applet, MouseEvent.MOUSE_EXITED, 25);
		assertArrayEquals(new boolean[10], applet.hovered);

		// The menu parameters are still present here; only sound is added.
		applet = open(true, "sound", "on");
		mouse(applet, MouseEvent.MOUSE_MOVED, 5);
		int nPlays = plays;
		// Moving within item0 (y 5 to 15) plays nothing, but entering item4 at y 25 plays once.
		mouse(applet, MouseEvent.MOUSE_MOVED, 15);
		assertEquals(nPlays, plays);
		mouse(applet, MouseEvent.MOUSE_MOVED, 25);
		assertEquals(nPlays + 1, plays);
	}

	@Test
	void clickRunsEachItemsEffect() throws Exception
	{
		ABCNavUltimate applet = open(true, menu);
		click(applet, 0);
		assertTrue(applet.itemExpanded[1] && applet.itemExpanded[3]);
		assertFalse(applet.itemExpanded[2]);
		// Clicking item0 shows its depth-2 children 1 and 3, not grandchild 2, and hides item5
		// under the previously opened item4.
		assertFalse(applet.itemExpanded[5], "the opened branch collapses");
		click(applet, 1);
		assertArrayEquals(new boolean[] {true, true, false, false, false, false, false, false, false, false}, applet.itemSelected);
		click(applet, 0);
		assertFalse(applet.itemExpanded[1] || applet.itemExpanded[3]);

		click(applet, 4);
		assertTrue(applet.itemExpanded[5]);
		click(applet, 6);
		assertTrue(applet.itemExpanded[7]);
		assertFalse(applet.itemExpanded[5]);
		int nEffect = ABCNavUltimate.effectIndex;
		click(applet, 8);
		// Item8's effect field 7 is expected to advance the shared counter by one, wrapping at 7.
		assertEquals((nEffect + 1) % 7, ABCNavUltimate.effectIndex);
		assertTrue(applet.itemExpanded[9]);
		assertFalse(applet.animating);
	}

	@Test
	void opensItemUrlInTarget() throws Exception
	{
		ABCNavUltimate applet = open(true, menu);
		click(applet, 0);
		click(applet, 1);
		click(applet, 4);
		click(applet, 6);
		// Relative URLs resolve against the document base, an empty target falls back to
		// defaultTarget "main", and no_url items add no entry.
		assertEquals(List.of("http://www.example.com/a.html main", "http://www.example.com/b.html _blank", "http://other.example/x.html main"), shown);
	}

	@Test
	void stopLeavesItNotReady() throws Exception
	{
		ABCNavUltimate applet = open(true, menu);
		applet.stop();
		assertFalse(applet.ready);
		assertEquals(-1, applet.itemAt(5, 10));
	}

	@Test
	void readsFieldsAndParents() throws Exception
	{
		ABCNavUltimate applet = open(true, menu);
		// The third argument is a start offset: 0 reads "2", 2 reads from just after the bar, and
		// 11 equals the length, so the result is empty.
		assertEquals("2", applet.readField("2|page.html", "|", 0));
		assertEquals("page.html", applet.readField("2|page.html", "|", 2));
		assertEquals("10|2", applet.readField("10|2-3", "-", 0));
		assertEquals("", applet.readField("2|page.html", "|", 11));
		// item2 (depth 3) belongs to item1, item3 (depth 2) to item0, and top-level item4 has no
		// parent.
		assertEquals(1, applet.findParent(2));
		assertEquals(0, applet.findParent(3));
		assertEquals(-1, applet.findParent(4));
	}

	@Test
	void readsEffectParameters() throws Exception
	{
		ABCNavUltimate applet = open(true, "copyright", "http://www.menuvendor.example", "numItems", "4", "default_effect", "6| 30 |3|2|4",
			"item1", "1|a.html",
			"item2", "1|b.html|||default_height|6|defaultfxparam",
			"item3", "1|c.html|||default_height|3|10|2|3",
			"item4", "1|d.html|_self|closed| 30 |2| defaultfxparam ");
		// item1 takes every value from default_effect, trimmed. The word defaultfxparam instead
		// gives type-specific values: 120/5/1/1 for type 6 and 45/5/1/0 for type 2.
		assertArrayEquals(new int[] {6, 6, 3, 2}, applet.itemType);
		assertArrayEquals(new int[] {30, 120, 10, 45}, applet.itemFrames);
		assertArrayEquals(new int[] {3, 5, 2, 5}, applet.itemStep);
		assertArrayEquals(new int[] {2, 1, 3, 1}, applet.itemDelay);
		assertArrayEquals(new int[] {4, 1, 0, 0}, applet.itemParam);
		assertEquals(30, applet.itemHeight[3]);

		params.put("default_effect", "2 | default ");
		applet = open(true);
		// The word "default" after the type likewise selects type 2's own values.
		assertArrayEquals(new int[] {2, 45, 5, 1, 0}, new int[] {applet.itemType[0], applet.itemFrames[0], applet.itemStep[0], applet.itemDelay[0], applet.itemParam[0]});
	}

	@Test
	void readsColours() throws Exception
	{
		ABCNavUltimate applet = open(true, "bgColor", "zz", "fgColor", "FF0000");
		// "zz" does not parse, so bgColor keeps gray, while "FF0000" becomes red.
		assertEquals(Color.gray, applet.bgColor);
		assertEquals(Color.red, applet.getColorParam("fgColor", Color.gray));
		assertEquals(Color.black, ABCNavUltimate.pickContrastColor(Color.gray));
		// Gray gets black text and darkGray gets white.
		assertEquals(Color.white, ABCNavUltimate.pickContrastColor(Color.darkGray));
	}

	@Test
	void transformsPixels()
	{
		// The applet is never initialised; only the image fields read by the pixel routines are
		// set.
		applet = new ABCNavUltimate();
		applet.imageWidth = 4;
		applet.imageHeight = 3;
		applet.transparentColor = 0xFF000000;
		int[] iIn = new int[12];
		for (int i = 0; i < 12; i++) { iIn[i] = 0xFF000000 | (i * 0x111111); }
		int[] iOut = new int[12];
		applet.drawScrolledPixels(iIn, iOut, 4, 3, 1, 1);
		// In the expected 4×3 output, rows 0 and 2 shift right by one and row 1 shifts left by
		// one, with each vacated pixel set to transparentColor.
		assertArrayEquals(new int[] {0xFF000000, iIn[0], iIn[1], iIn[2], iIn[5], iIn[6], iIn[7], 0xFF000000, 0xFF000000, iIn[8], iIn[9], iIn[10]}, iOut);
		applet.drawTransformed(iIn, iOut, 4, 3, 0, 0, 0, 1.0f, 1.0f, 0.0f, 0.0f, false);
		// These arguments keep inner pixels 5 and 6 in place.
		assertEquals(iIn[5], iOut[5]);
		assertEquals(iIn[6], iOut[6]);
		assertEquals(0xFF000000, iOut[0]);
	}
}
