/*
 * Tests Activity_EditLink, the screen that links free units into the chain and takes units out by
 * drag and drop. open starts the main screen, connects through Driver and picks Edit link from the
 * More menu. It then builds the activity from the recorded intent by hand, because Robolectric
 * only records started activities. The tests drag device images between the chain and the
 * available area and confirm with Yes. They then check the numbers the Switches units hold and how
 * many images the chain shows.
 */
package net.jaldanix.LightControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class EditLinkTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own Driver with freshly
	 * reset switches.
	 */
	private final Driver d = new Driver();
	private ShadowActivity.IntentForResult request;
	private Activity_EditLink a;

	/** Connects to the switches before, then to the chain, then More -> Edit link. */
	private void open(String... before) {
		// The switches in before are connected first. The last test expects such a switch to be
		// offered as available again after No.
		d.start();
		for (String address : before)
			d.connect(address);
		d.connect(Driver.CHAIN_HEAD);
		d.click(R.id.btnMore);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(R.id.menu_edit_link);
		assertTrue(item.isVisible());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		request = shadowOf(d.main).getNextStartedActivityForResult();
		// Request code 2 is the one the main screen uses for this screen. receiveResult later
		// needs request.intent to match.
		assertEquals(2, request.requestCode);
		a = Robolectric.buildActivity(Activity_EditLink.class, request.intent).setup().get();
		Driver.idle();
	}

	/** Units the chain shows: the device images of relativeLayout_CurrentDevice. */
	private int linked() {
		ViewGroup chain = a.findViewById(R.id.relativeLayout_CurrentDevice);
		int n = 0;
		for (int i = 0; i < chain.getChildCount(); i++)
			n += chain.getChildAt(i).getId() % 100 == 1 ? 1 : 0;
		return n;
	}

	/** The device image of the available switch at address, or null. */
	private View available(String address) {
		// Available images are numbered from 10101 in steps of 100: 10101, 10201 and so on. The
		// loop stops at the first id that is missing.
		for (int n = 101; a.findViewById(n * 100 + 1) != null; n++) {
			View image = a.findViewById(n * 100 + 1);
			// The address text sits in the image's grandparent, the available row that holds it.
			if (Driver.text((View) image.getParent().getParent()).contains(address))
				return image;
		}
		return null;
	}

	/** Drags dragged and drops it over the visible part of over, dispatched from the window's root as Android does. */
	private void drag(View dragged, View over) {
		View root = a.getWindow().getDecorView();
		Rect seen = new Rect();
		// False would mean the target is entirely off screen. The drop goes to the centre of the
		// part that is shown, so the root's hit test reaches that view.
		assertTrue(over.getGlobalVisibleRect(seen));
		ClipData clip = ClipData.newPlainText("", "");
		root.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, 0, 0, dragged, clip, null));
		root.dispatchDragEvent(event(DragEvent.ACTION_DROP, seen.exactCenterX(), seen.exactCenterY(),
				dragged, clip, clip));
		root.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, 0, 0, dragged, clip, null));
		Driver.idle();
	}

	private static DragEvent event(int action, float x, float y, View dragged, ClipData clip, ClipData data) {
		// Only the drop carries clip data, and the result flag is set only on DRAG_ENDED.
		return DragEvent.obtain(action, x, y, 0, 0, 0, dragged, clip.getDescription(), data, null, null,
				action == DragEvent.ACTION_DRAG_ENDED);
	}

	private void yes() {
		a.findViewById(R.id.btn_yes).performClick();
		// Yes hides itself once the change has been applied, which happens off the main thread, so
		// the test polls for it.
		Driver.until("the change applied", () -> a.findViewById(R.id.btn_yes).getVisibility() == View.GONE);
	}

	@Test
	public void dragInsertsTheFreeUnitAtTheEndOfTheChainAndRemovesIt() {
		open();
		assertEquals(3, linked());
		Driver.until("the free unit available", () -> available(Driver.FREE_UNIT) != null);
		// 301 is the image of unit 3, the chain head. Dropping the free unit on it makes it the
		// last unit: it takes number 1 and every chain unit moves up by one.
		drag(available(Driver.FREE_UNIT), a.findViewById(301));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_yes).getVisibility());
		yes();
		assertEquals(4, d.first.number());
		assertEquals(3, d.second.number());
		assertEquals(2, d.third.number());
		assertEquals(1, d.free.number());
		assertEquals(4, linked());

		// 101 is now the free unit, and dropping it on the available area takes it out of the
		// chain.
		drag(a.findViewById(101), a.findViewById(R.id.layoutAvailable));
		// the unit taken out gets a number of its own beside the ones left after the insert
		List<Integer> numbers = new ArrayList<Integer>();
		for (Item_Available item : a.lstAvailableItem)
			numbers.add(item.getDeviceNumber());
		// A duplicate number would make the set smaller than the list, and the message prints the
		// numbers.
		assertEquals(numbers.toString(), numbers.size(), new HashSet<Integer>(numbers).size());
		yes();
		assertEquals(3, d.first.number());
		assertEquals(2, d.second.number());
		assertEquals(1, d.third.number());
		assertEquals(3, linked());
	}

	@Test
	public void anEmptiedChainTakesAnotherSwitchUnderItsNewNumber() {
		// The free unit starts at 4, so the test shows it is renumbered to 1 when it becomes the
		// only linked unit.
		d.free.number(4);
		open();
		drag(a.findViewById(301), a.findViewById(R.id.layoutAvailable)); // the head takes the chain out
		yes();
		assertEquals(0, linked());
		Driver.until("the free unit available", () -> available(Driver.FREE_UNIT) != null);
		// The emptied chain has no image to drop on, so the drop goes onto its scroll view.
		drag(available(Driver.FREE_UNIT), a.findViewById(R.id.svLinked));
		yes();
		assertEquals(1, d.free.number());
		assertEquals(1, linked());
		assertNotNull("the unit shown as number 1", a.findViewById(101));
	}

	@Test
	public void moveIsNotSupportedNoRevertsAndBackReturnsTheMainSwitch() {
		open(Driver.FREE_UNIT);
		// Dropping unit 1 on unit 3 moves a unit within the chain, and Yes then answers with the
		// not-supported dialog.
		drag(a.findViewById(101), a.findViewById(302));
		assertEquals("Yes/No after dropping unit 1 on unit 3", View.VISIBLE, a.findViewById(R.id.btn_yes).getVisibility());
		a.findViewById(R.id.btn_yes).performClick();
		Driver.idle();
		assertTrue(Driver.dialogText().contains(a.getString(R.string.msgChange_NOT_SUPPORT_YET)));
		Driver.answer(AlertDialog.BUTTON_POSITIVE);
		a.findViewById(R.id.btn_no).performClick();
		Driver.idle();
		assertEquals(3, linked());
		assertNull(a.findViewById(20101));
		assertEquals(View.GONE, a.findViewById(R.id.btn_yes).getVisibility());
		// the switch connected before is available again
		Driver.until("the scan after No", () -> a.findViewById(R.id.pgSearching).getVisibility() == View.GONE);
		assertNotNull(available(Driver.FREE_UNIT));

		// Back finishes with RESULT_OK and the chain head's address. The main screen uses these to
		// show the switch it returns to.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(Driver.CHAIN_HEAD, shadowOf(a).getResultIntent().getStringExtra("ADDRESS"));
		shadowOf(d.main).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Driver.idle();
		assertTrue(d.screen().contains("BTSwitch1L(" + Driver.CHAIN_HEAD + ")"));
	}
}
