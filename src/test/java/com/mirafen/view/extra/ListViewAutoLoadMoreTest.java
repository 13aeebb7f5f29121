/*
 * Checks the paging of ListViewAutoLoadMore by calling onScroll directly with the first visible
 * item, the visible count and the total count, and recording every page number its listener is
 * asked for.
 */
package com.mirafen.view.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListViewAutoLoadMoreTest {

	final List<Integer> asked = new ArrayList<Integer>();

	ListViewAutoLoadMore listWithListener() {
		ListViewAutoLoadMore list = new ListViewAutoLoadMore(RuntimeEnvironment.getApplication());
		list.setOnNeedMoreItemListener(new ListViewAutoLoadMore.OnNeedMoreItem() {
			@Override
			public void OnNeedLoadMore(int currentPage) {
				asked.add(currentPage);
			}
		});
		return list;
	}

	@Test
	public void pagesAreAskedForAsTheListScrollsToItsEnd() {
		ListViewAutoLoadMore list = listWithListener();
		list.setBeginLoadOffset(3);
		list.startLoad(1);
		assertEquals(Arrays.asList(1), asked);

		// While loading is flagged, reaching the end asks for nothing.
		list.togleState(true);
		list.onScroll(list, 10, 7, 20);
		assertEquals(Arrays.asList(1), asked);

		list.notifyOnLoadFinished();
		// With offset 3 the test expects a request once first + visible + offset reaches the
		// total: 9+7+3=19 < 20 asks nothing, while 10+7+3=20 asks for page 2.
		list.onScroll(list, 9, 7, 20);
		assertEquals(Arrays.asList(1), asked);
		list.onScroll(list, 10, 7, 20);
		assertEquals(Arrays.asList(1, 2), asked);

		list.reset(7);
		// After reset, the next scroll that qualifies (30+7+3=40) asks for the page given to
		// reset.
		list.onScroll(list, 30, 7, 40);
		assertEquals(Arrays.asList(1, 2, 7), asked);

		list.notifyOnLoadMore();
		list.notifyOnLoadFinished();
		list.onScroll(list, 30, 7, 40);
		assertEquals(Arrays.asList(1, 2, 7), asked);

		list.reset(1);
		list.onScroll(list, 30, 7, 40);
		assertEquals(Arrays.asList(1, 2, 7, 1), asked);

		list.notifyOnLoadFinished();
		list.onScroll(list, 0, 5, 5);
		// 0+5+3=8 >= 5, so a list shorter than the screen still asks for the next page.
		assertEquals(Arrays.asList(1, 2, 7, 1, 2), asked);
	}

	@Test
	public void startNeedsAListenerAndHappensOnce() {
		try {
			// Starting with no listener is expected to throw NullPointerException, a second start
			// is expected to throw IllegalAccessError, and only the first page is asked for.
			new ListViewAutoLoadMore(RuntimeEnvironment.getApplication()).startLoad(0);
			fail("started with no listener");
		} catch (NullPointerException expected) {
		}
		ListViewAutoLoadMore list = listWithListener();
		list.startLoad(0);
		try {
			list.startLoad(0);
			fail("started twice");
		} catch (IllegalAccessError expected) {
		}
		assertEquals(Arrays.asList(0), asked);
	}
}
