package net.dorlelio.android.cavecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsNoticeAndReadyMenu() {
		MainActivity activity = new AppHost().startService().startActivity();
		ListView list = (ListView) activity.findViewById(R.id.listGroup);
		assertEquals(1, list.getAdapter().getCount());
		Menu menu = org.robolectric.util.ReflectionHelpers.getField(activity, "menu");
		assertTrue(menu.findItem(R.id.broadcast_item).isEnabled());
		assertFalse(menu.findItem(R.id.comment_item).isEnabled());
	}
}
