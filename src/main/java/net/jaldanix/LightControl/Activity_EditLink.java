/*
 * Lets the user edit a chain of Bluetooth light switches by dragging entries between a linked
 * list, whose first entry is the main switch, and an Available list built from past connections
 * and a discovery scan. A drop only marks entries as moved in or out and stores a pending action
 * in nAction. The Yes button then starts a worker thread that connects to a switch, sends text
 * commands through Common.BTSend, and polls m_strQuery until handler_EditLink, fed by the
 * input-stream listener, parses the reply and clears it. Workers post progress, failure and
 * refresh messages to that same handler, which rebuilds the linked views from
 * lstSwitchItem_original. No and onStart drop pending marks, and the back key returns the main
 * switch address to the caller.
 */
package net.jaldanix.LightControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements OnDragListener so that svLinked, layoutAvailable, and each linked entry's connection
 * image and address text all report to the single onDrag method, which tells them apart by the
 * view passed in and by its id.
 */
public class Activity_EditLink extends Activity implements View.OnDragListener
{
	/**
	 * The chain as last read from the switches. Linked entries are built from it by walking from
	 * the end, so its last element becomes the head at index 0 of lstLinkItem. It starts with the
	 * entries of Common.lstSwitchItem, and query_device_list and run_all_in clear and refill it.
	 */
	List<Item_Switch> lstSwitchItem_original = new ArrayList<Item_Switch>();
	/**
	 * Filled by the SW_TEMP reply in run_all_in. Its elements are then added to
	 * lstSwitchItem_original, so both lists hold the same Item_Switch objects and renumbering one
	 * also changes the other.
	 */
	List<Item_Switch> lstSwitchItem_temp = new ArrayList<Item_Switch>();

	/**
	 * One dialog is shared by all three workers, so each action resets its style, maximum,
	 * progress and message before calling show().
	 */
	ProgressDialog progressDialog;

	private static final String TAG = "EditLink";

	/**
	 * The end marker drawn below the last linked entry. create_end_node creates it, and
	 * redraw_linked_item keeps paramsEnd pointing below the current last entry's connection image.
	 */
	ImageView imgEnd;
	RelativeLayout.LayoutParams paramsEnd;

	/**
	 * A view id is the device number × 100 plus one of these values, so id / 100 gives the number
	 * and id % 100 gives the part. For example, the address text of device 3 is 304 and its
	 * connection image is 302.
	 */
	private static final int ID_DEVICE = 1;
	private static final int ID_CONNECTION = 2;
	private static final int ID_TEXT1 = 3;
	private static final int ID_TEXT2 = 4;
	private static final int ID_LAYOUT1 = 5;
	private static final int ID_END = 8;
	private static final int ID_TAILER = 9;

	/**
	 * layoutLinked changes colour while an Available entry is dragged over svLinked.
	 * relativeLayout_CurrentDevice holds every linked entry's views and the end marker, and rules
	 * between those views refer to the ids above.
	 */
	LinearLayout layoutLinked;
	LinearLayout layoutAvailable;
	LinearLayout layoutAvailable_list;
	RelativeLayout relativeLayout_CurrentDevice;

	ScrollView svLinked;

	TextView txtStatus;
	TextView txtAvailable;
	Button btn_no;
	Button btn_tracelog;
	Button btn_yes;
	Button btn_search;
	ProgressBar pgSearching;

	private ImageView ivBack;
	LinearLayout linearBack;

	/**
	 * Filled from the head entry when it is empty, and emptied by the all-out action. The search
	 * list and discovery skip this address, and the back key returns it to the caller.
	 */
	private String m_strAddress0 = "";	// main switch address

	// Item_Link status: 0=normal, -1=moved out, -2=moved in
	// Item_Available status: -1=moved out, 1=moved in
	List<Item_Link> lstLinkItem = new ArrayList<Item_Link>();
	List<Item_Available> lstAvailableItem = new ArrayList<Item_Available>();
	/**
	 * bDragEnabled gates dragListener and stays false from drag start until the edit is confirmed
	 * or undone. bDragDropped records whether the current drag ended in an accepted drop.
	 */
	boolean bDragEnabled = true;
	boolean bDragDropped = false;

	private static final int ACTION_NONE = 0;
	private static final int ACTION_INSERT = 1;
	private static final int ACTION_DELETE = 2;
	private static final int ACTION_CHANGE_POSITION = 3;
	private static final int ACTION_ALL_IN = 4;
	private static final int ACTION_ALL_OUT = 5;
	/**
	 * Set by each accepted drop and run by the Yes button. ALL_IN is used when an entry is dropped
	 * into an empty chain, and ALL_OUT when the head is dragged out.
	 */
	int nAction = ACTION_NONE;

	/**
	 * Message codes that the worker threads and the Yes button post to handler_EditLink, which
	 * selects its branch by comparing msg.what against them.
	 */
	private static final int ACTION_INSERT_OK = 1;
	private static final int ACTION_INSERT_FAILED_NODE_IS_NOT_LAST = 2;
	private static final int ACTION_INSERT_FAILED_LINK_NOT_FOUND = 3;
	private static final int ACTION_INSERT_FAILED_AVAILABLE_NOT_FOUND = 4;
	private static final int ACTION_INSERT_FAILED_CONNECTION_NEW = 5;
	private static final int ACTION_INSERT_FAILED_CONNECTION_MAIN = 6;
	private static final int ACTION_INSERT_FAILED_SETTING = 7;
	private static final int ACTION_INSERT_PROGRESS = 8;
	private static final int ACTION_INSERT_UPDATE_UI = 9;
	private static final int ACTION_DELETE_OK = 11;
	private static final int ACTION_DELETE_FAILED_NODE_IS_NOT_LAST = 12;
	private static final int ACTION_DELETE_FAILED_LINK_NOT_FOUND = 13;
	private static final int ACTION_DELETE_FAILED_CONNECTION_MAIN = 14;
	private static final int ACTION_DELETE_FAILED_AVAILABLE_NOT_FOUND = 15;
	private static final int ACTION_DELETE_FAILED_SETTING = 16;
	private static final int ACTION_DELETE_PROGRESS = 17;
	private static final int ACTION_DELETE_UPDATE_UI = 18;
	private static final int ACTION_CHANGE_OK = 21;
	private static final int ACTION_CHANGE_FAILED_NOT_SUPPORT_YET = 22;
	private static final int ACTION_ALL_IN_OK = 23;
	private static final int ACTION_ALL_IN_PROGRESS = 24;
	private static final int ACTION_ALL_OUT_UPDATE_UI = 25;

	/**
	 * Addresses of the devices bonded when onCreate ran. Discovery adds a switch that was never
	 * connected only if its address is in this list.
	 */
	private List<String> lstStrParied = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_link);

		// find back button
		ivBack = findViewById(R.id.ivBack);
		linearBack = findViewById(R.id.linearBack);
		// Shows the pressed look first and finishes 500 ms later so that look is visible. Unlike
		// the back key, this path sets no result.
		linearBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				linearBack.setBackgroundColor(0xFF444444);
				ivBack.setBackgroundResource(R.drawable.but_back_selected);

				Handler handler = new Handler();
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						Activity_EditLink.this.finish();
					}
				};
				handler.postDelayed(runnable, 500);
			}
		});

		layoutLinked = findViewById(R.id.layoutLinked);

		svLinked = findViewById(R.id.svLinked);
		// A drop anywhere in the linked scroll area reaches onDrag with v == svLinked and is
		// appended at the tail.
		svLinked.setOnDragListener(this);

		relativeLayout_CurrentDevice = findViewById(R.id.relativeLayout_CurrentDevice);

		// 做 relativeLayout_CurrentDevice 的內容
		for (int n = 0; n < Common.lstSwitchItem.size(); n++)
			lstSwitchItem_original.add(Common.lstSwitchItem.get(n));
		// Copies the references from Common.lstSwitchItem and builds the linked views. This also
		// fills m_strAddress0 from the head when it is empty.
		create_view_from_link_list();

		layoutAvailable = findViewById(R.id.layoutAvailable);
		layoutAvailable.setOnDragListener(this);
		layoutAvailable_list = findViewById(R.id.layoutAvailable_list);

		txtStatus = findViewById(R.id.txtStatus);
		txtAvailable = findViewById(R.id.txtAvailable);
		btn_tracelog = findViewById(R.id.btn_tracelog);
		btn_no = findViewById(R.id.btn_no);
		btn_yes = findViewById(R.id.btn_yes);
		btn_search = findViewById(R.id.btn_search);
		pgSearching = findViewById(R.id.pgSearching);
		pgSearching.setVisibility(View.GONE);

		// The trace-log button only appears in trace mode.
		if (Common.g_bTraceMode)
			btn_tracelog.setVisibility(View.VISIBLE);
		else
			btn_tracelog.setVisibility(View.GONE);
		btn_tracelog.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					show_tracelog();
				}
			});
		// Undoes a pending edit. The linked views are rebuilt from lstSwitchItem_original, which a
		// drop never changes, so moved-in copies and grey marks disappear.
		btn_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 還原
					lstLinkItem.clear();
					relativeLayout_CurrentDevice.removeAllViews();
					for (int n = lstSwitchItem_original.size() - 1; n >= 0; n--)
					{
						if (lstSwitchItem_original.get(n).getGroup() == false)
						{
							if (m_strAddress0.equals(""))
								m_strAddress0 = lstSwitchItem_original.get(n).getAddress();

							Item_Link item_link = new Item_Link(
								Activity_EditLink.this,
								lstSwitchItem_original.get(n).getswitchno(),
								lstSwitchItem_original.get(n).getName(),
								lstSwitchItem_original.get(n).getAddress()
							);
							lstLinkItem.add(item_link);
						}
					}
					// create_view_from_link_list clears lstLinkItem and refills it with new views,
					// then redraw_linked_item stacks the entries under each other.
					create_view_from_link_list();
					redraw_linked_item();

					// The Available list is built again as the search button builds it: the
					// switches connected before, then what a new scan finds. The scan alone only
					// marks those switches, and would leave them out.
					btn_search.performClick();

					// Dragging is turned back on and the Yes/No buttons give way to Search.
					bDragEnabled = true;
					enable_all_drag();
					wait_confirm(false);
				}
			});
		// Runs the action chosen by the last accepted drop. With ACTION_NONE nothing happens.
		btn_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (nAction == ACTION_NONE)
						;
					else if (nAction == ACTION_INSERT)
						action_insert();
					else if (nAction == ACTION_DELETE)
						action_delete();
					else if (nAction == ACTION_CHANGE_POSITION)
						action_change_position();
					else if (nAction == ACTION_ALL_IN)
						action_all_in();
					else if (nAction == ACTION_ALL_OUT)
					{
						// Taking the head out sends no command. The chain and the main address are
						// dropped locally, and the handler shows the moved-in Available entry as a
						// normal one.
						m_strAddress0 = "";

						lstSwitchItem_original.clear();

						lstLinkItem.clear();
						handler_EditLink.sendEmptyMessage(ACTION_ALL_OUT_UPDATE_UI);

						enable_all_drag();
						wait_confirm(false);
					}
				}
			});

		// Rebuilds the Available list from previously connected addresses, numbering entries 101,
		// 102, … in list order. It then restarts discovery, whose ACTION_FOUND results
		// m_receiver_BT marks or adds.
		btn_search.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					pgSearching.setVisibility(View.VISIBLE);

					// 清除 Available 清單
					lstAvailableItem.clear();
					layoutAvailable_list.removeAllViews();

					List<String> lstAddress_WasConnected = Common.getAddress_WasConnected();
					List<String> lstName_WasConnected = Common.getName_WasConnected();

					for (int n = 0; n < lstAddress_WasConnected.size(); n++)
					{
						Log.i(TAG, "  " + n + ", " + lstAddress_WasConnected.get(n) + ", " + lstName_WasConnected.get(n));

						// 若位址與主裝置相同，則不顯示
						if (lstAddress_WasConnected.get(n).equals(m_strAddress0))
							continue;

						// With two entries already listed, the next one gets 2 + 1 + 100 = 103.
						// Numbers above 100 mark Available entries in onDrag.
						int nDeviceNumber = lstAvailableItem.size() + 1 + 100;
						Item_Available item = new Item_Available(Activity_EditLink.this, nDeviceNumber);

						String strName = lstName_WasConnected.get(n);
						// Any name containing BTSwitch1L( is shown as BTSwitch1L alone.
						if (strName.contains("BTSwitch1L("))
							strName = "BTSwitch1L";

						init_available_item(item, nDeviceNumber, strName, lstAddress_WasConnected.get(n));

						layoutAvailable_list.addView(item.getLayout1(), item.getParams_Layout1());
						lstAvailableItem.add(item);
					}

					// Cancelling first makes the call start a fresh scan even if one is still
					// running.
					Common.mBluetoothAdapter.cancelDiscovery();
					Common.mBluetoothAdapter.startDiscovery();
				}
			});

		// The receiver stays registered until onDestroy. Only ACTION_FOUND and discovery start and
		// finish change the screen; the other actions are only logged.
		IntentFilter intFilt = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		intFilt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intFilt.addAction(BluetoothDevice.ACTION_FOUND);
		intFilt.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);		// 搜尋開始了
		intFilt.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);		// 搜尋結束了
		intFilt.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);	// 配對狀態改變了
		registerReceiver(m_receiver_BT, intFilt);

		// Setting...
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.msgSetting));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(null);

		// TRACE LOG
		Common.g_strTraceLog = "";


		// 把配對過的裝置 MAC 存起來
		Set<BluetoothDevice> pairedDevices = Common.mBluetoothAdapter.getBondedDevices();
		// Bonded addresses are read only here, so a device paired later is not in lstStrParied
		// until the screen is created again.
		lstStrParied.clear();
		if(pairedDevices.size() > 0)
		{
			for(BluetoothDevice device : pairedDevices)
			{
				lstStrParied.add(device.getAddress());
			}
		}
	}
	/**
	 * Drops any unconfirmed edit left when the screen went to the background. Moved-out entries
	 * become normal again and moved-in entries are removed; the loop walks backwards so each
	 * removal does not shift indexes still to be visited.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i(TAG, "onStart()");

		for (int n = 0; n < lstLinkItem.size(); n++)
			Log.i(TAG, n + ", " + lstLinkItem.get(n).getDeviceNumber() + ", " + lstLinkItem.get(n).getName() + ", " + lstLinkItem.get(n).getStatus());

		boolean bRelayout = false;
		boolean bRecreateView = false;
		for (int n = 0; n < lstLinkItem.size(); n++)
		{
			if (lstLinkItem.get(n).getStatus() == Item_Link.STATUS_MOVED_OUT)
			{
				lstLinkItem.get(n).setStatus(Item_Link.STATUS_NORMAL);
				bRelayout = true;
			}
		}
		for (int n = lstLinkItem.size() - 1; n >= 0; n--)
		{
			if (lstLinkItem.get(n).getStatus() == Item_Link.STATUS_MOVED_IN)
			{
				lstLinkItem.remove(n);
				bRelayout = true;
				bRecreateView = true;
			}
		}
		for (int n = 0; n < lstLinkItem.size(); n++)
			Log.i(TAG, n + ", " + lstLinkItem.get(n).getDeviceNumber() + ", " + lstLinkItem.get(n).getName() + ", " + lstLinkItem.get(n).getStatus());

		// Removed entries still have views in relativeLayout_CurrentDevice, so the views are
		// cleared and rebuilt from lstSwitchItem_original.
		if (bRecreateView)
		{
			relativeLayout_CurrentDevice.removeAllViews();
			create_view_from_link_list();
		}

		// Any change re-lays the entries and re-enables dragging.
		if (bRelayout)
		{
			redraw_linked_item();
			bDragEnabled = true;
			enable_all_drag();
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume()");

		// Each resume rebuilds the Available list and restarts discovery, unless an edit waits
		// for Yes or No: its entry dragged out of the Available list must stay.
		if (bDragEnabled)
			btn_search.performClick();

		redraw_linked_item();
		// Shows Yes/No while an edit is pending, otherwise Search.
		wait_confirm(!bDragEnabled);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(TAG, "onPause()");
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy()");

		// A failed unregister is only logged, so onDestroy always completes.
		try { unregisterReceiver(m_receiver_BT); } catch (Exception e) { Log.e(TAG, "unregisterReceiver(), error=" + e.getMessage()); }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key clears the trace log and finishes. A result with the main address is set
		// only when m_strAddress0 is not empty; otherwise no result is set.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d(TAG,"KEYCODE_BACK");

			// 回傳
			Intent intent = new Intent();
			if (!m_strAddress0.equals(""))
			{
				intent.putExtra("ADDRESS", m_strAddress0);
				setResult(RESULT_OK, intent);
			}

			// finish
			Common.g_strTraceLog = "";
			Activity_EditLink.this.finish();
		}

		return false;
	}

	/**
	 * Starts a drag on touch-down while dragging is allowed. The touched device image is passed as
	 * local state so onDrag can read its id, and the image turns light while it is dragged.
	 */
	View.OnTouchListener dragListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN && bDragEnabled)
			{
				ClipData data = ClipData.newPlainText("", "");

				View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
				v.startDrag(data, myShadow, v, 0);
				//
				v.setBackgroundResource(R.drawable.ic_device_light);	// when dragging!

				return true;
			}
			else
			{
				return false;
			}
		}
	};

	/**
	 * Each view registered with this listener receives the drag events, so v is the reporting view
	 * and the local state is the dragged image. Numbers come from id / 100: below 100 is a linked
	 * entry, 100 to 199 an Available entry, 200 and above a moved copy, and layoutAvailable counts
	 * as 100.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event)
	{
		View view = (View) event.getLocalState();

		// For example, Available image 10201 gives source 102, and a drop on linked device 3's
		// address text (id 304) gives target 3.
		int nSource_device_number = view.getId() / 100;
		int nTaget_device_number = v.getId() / 100;
		if (v == layoutAvailable)
			nTaget_device_number = 100;

		int nIndex = 0;
		switch (event.getAction())
		{
		case DragEvent.ACTION_DRAG_STARTED:
			Log.i(TAG, "ACTION_DRAG_STARTED");

			// Turned off at drag start so that another touch cannot start a second drag.
			// DRAG_ENDED or enable_all_drag turns it back on.
			bDragEnabled = false;
			bDragDropped = false;
			break;
		// Highlights where a drop would land: the linked area turns red for an Available entry,
		// the Available area turns red for a linked one, or the connection image under the hovered
		// linked entry changes.
		case DragEvent.ACTION_DRAG_ENTERED:
			Log.i(TAG, "ACTION_DRAG_ENTERED, source=" + nSource_device_number + ", target=" + nTaget_device_number);

			// 拉到 Available 或 Linked

			if (nSource_device_number > 100 && v == svLinked)
				// 從 Available 拉到 Linked
				layoutLinked.setBackgroundColor(Color.parseColor("#FF0000"));
			else if (nSource_device_number > 100 && nTaget_device_number >= 100)
				// 從 Available 拉到 Available
				;
			else if (nSource_device_number < 100 && nTaget_device_number == 100)
				// 從 Linked 拉到 Available
				layoutAvailable.setBackgroundColor(Color.parseColor("#FF0000"));
			else
			{
				// 拉到 Linked 的某一個裝置
				if (nTaget_device_number >= 100)
					break;

				// Hovering over the connection image colours it directly. Hovering over the
				// address text finds that entry's connection image by device number.
				if (v.getId() % 100 == ID_CONNECTION)
					v.setBackgroundResource(R.drawable.ic_connection_1);
				else if (v.getId() % 100 == ID_TEXT2)
				{
					for (int n = 0; n < lstLinkItem.size(); n++)
					{
						if (lstLinkItem.get(n).getDeviceNumber() == nTaget_device_number)
						{
							lstLinkItem.get(n).getImage_Connection().setBackgroundResource(R.drawable.ic_connection_1);
							break;
						}
					}
				}
			}
			break;
		// Restores the colours set on entering.
		case DragEvent.ACTION_DRAG_EXITED:
			Log.i(TAG, "ACTION_DRAG_EXITED");

			// 從 Available 或 Linked 拉出去

			if (v == layoutAvailable)
				layoutAvailable.setBackgroundColor(Color.parseColor("#000000"));
			else if (v == svLinked)
				layoutLinked.setBackgroundColor(Color.parseColor("#FFFFFF"));
			else
			{
				if (v.getId() % 100 == ID_CONNECTION)
					v.setBackgroundResource(R.drawable.ic_connection_0);
				else if (v.getId() % 100 == ID_TEXT2)
				{
					for (int n = 0; n < lstLinkItem.size(); n++)
					{
						if (lstLinkItem.get(n).getDeviceNumber() == nTaget_device_number)
						{
							lstLinkItem.get(n).getImage_Connection().setBackgroundResource(R.drawable.ic_connection_0);
							break;
						}
					}
				}
			}
			break;
		// Each accepted drop marks the moved entries, shows Yes/No, disables all dragging and
		// stores the pending action. A drop that matches none of the four cases only breaks out.
		case DragEvent.ACTION_DROP:
			Log.i(TAG, "ACTION_DROP");

			// 拉到 Linked layoutLinked
			if (nSource_device_number < 200 && nSource_device_number >= 100 && v == svLinked)
			{
				// 從 Available 拉到 Linked
				Log.i(TAG, "nTaget_device_number=" + nTaget_device_number + " (whole area)");
				// 找出此裝置
				nIndex = -1;
				// Finds the dropped Available entry by its number.
				for (int n = 0; n < lstAvailableItem.size(); n++)
				{
					if (lstAvailableItem.get(n).getDeviceNumber() == nSource_device_number)
					{
						nIndex = n;
						break;
					}
				}
				Log.i(TAG, "nSource_device_number=" + nSource_device_number + ", nSource_index=" + nIndex);
				if (nIndex == -1)
				{
					Log.e(TAG, "nSource_index==-1, why why why?");
					break;
				}

				// The Available entry stays listed but greyed and marked moved-out. The workers
				// find the new switch's address by that mark.
				view.setBackgroundResource(R.drawable.ic_device_grey);
				lstAvailableItem.get(nIndex).setStatus(Item_Available.STATUS_MOVED_OUT);
				// If the chain is empty, this entry becomes the head at index 0 and gets its own
				// end marker. Otherwise it is appended at the tail.
				int nHead = 0;
				if (lstLinkItem.size() == 0)
					nHead = 1;

				// The new linked entry keeps its Available number (above 100) until the worker's
				// refresh rebuilds the chain from what the switches report.
				Item_Link item_link = new Item_Link(
					Activity_EditLink.this,
					nSource_device_number,
					lstAvailableItem.get(nIndex).getName(),
					lstAvailableItem.get(nIndex).getAddress()
				);

				if (nHead == 1)
					lstLinkItem.add(0, item_link);
				else
					lstLinkItem.add(lstLinkItem.size(), item_link);
				// init_linked_item looks up the entry by number in lstLinkItem to get its name and
				// address, so the entry must already be in the list.
				init_linked_item(item_link, nSource_device_number);
				item_link.setStatus(Item_Link.STATUS_MOVED_IN);
				item_link.getImage_Device().setBackgroundResource(R.drawable.ic_device_plus);

				// End marker 2 (id 208) goes below the new head's connection image, for example
				// 10202 for entry 102.
				if (nHead == 1)
					create_end_node(2, nSource_device_number);

				redraw_linked_item();
				bDragDropped = true;

				bDragEnabled = false;
				disable_all_drag();

				wait_confirm(true);

				if (nHead == 1)
					nAction = ACTION_ALL_IN;
				else
					nAction = ACTION_INSERT;

				break;
			}

			// 拉到 Linked 的某一個裝置
			if (nSource_device_number < 200 && nSource_device_number >= 100 && nTaget_device_number < 100)
			{
				// 從 Available 拉到 Linked
				// 找出目標
				nIndex = -1;
				// A drop on a linked entry's connection image or address text inserts after that
				// entry. Both indexes are looked up by number, and a missing one aborts the drop.
				for (int n = 0; n < lstLinkItem.size(); n++)
				{
					if (lstLinkItem.get(n).getDeviceNumber() == nTaget_device_number)
					{
						nIndex = n;
						break;
					}
				}
				int nTarget_index = nIndex;
				Log.i(TAG, "nTaget_device_number=" + nTaget_device_number + ", nTarget_index=" + nTarget_index);
				// 找出來源
				nIndex = -1;
				for (int n = 0; n < lstAvailableItem.size(); n++)
				{
					if (lstAvailableItem.get(n).getDeviceNumber() == nSource_device_number)
					{
						nIndex = n;
						break;
					}
				}
				int nSource_index = nIndex;
				Log.i(TAG, "nSource_device_number=" + nSource_device_number + ", nSource_index=" + nSource_index);
				//
				if (nTarget_index == -1 || nSource_index == -1)
				{
					Log.e(TAG, "nTarget_index or nSource_index == -1, why why why?");
					break;
				}

				view.setBackgroundResource(R.drawable.ic_device_grey);
				lstAvailableItem.get(nSource_index).setStatus(Item_Available.STATUS_MOVED_OUT);

				Item_Link item_link = new Item_Link(
					Activity_EditLink.this,
					nSource_device_number,
					lstAvailableItem.get(nSource_index).getName(),
					lstAvailableItem.get(nSource_index).getAddress()
				);
				// Inserting at target + 1 puts the new entry right below the one dropped on. For
				// example, a drop on index 1 of a three-entry chain makes it index 2 and moves the
				// old tail to 3; run_insert then links from the entry before it.
				lstLinkItem.add(nTarget_index + 1, item_link);
				init_linked_item(item_link, nSource_device_number);
				item_link.setStatus(Item_Link.STATUS_MOVED_IN);
				item_link.getImage_Device().setBackgroundResource(R.drawable.ic_device_plus);

				redraw_linked_item();
				bDragDropped = true;

				bDragEnabled = false;
				disable_all_drag();

				wait_confirm(true);

				nAction = ACTION_INSERT;

				break;
			}

			// 拉出 Linked，放到 Available
			if (nSource_device_number < 100 && nTaget_device_number == 100)
			{
				// Dragging a linked entry onto the Available area takes it and every entry after
				// it off the chain, so all of them are drawn grey with a minus.
				nIndex = -1;
				for (int n = 0; n < lstLinkItem.size(); n++)
				{
					if (lstLinkItem.get(n).getDeviceNumber() == nSource_device_number)
					{
						nIndex = n;
						break;
					}
				}
				int nSource_index = nIndex;
				Log.i(TAG, "nSource_device_number=" + nSource_device_number + ", nSource_index=" + nSource_index);
				if (nSource_index == -1)
				{
					Log.e(TAG, "nTarget_index==-1, why why why?");
					break;
				}

				// 從 Linked 拉到 Available
				// 把來源及其後的 image 全部變成 ic_device_grey_minus
				for (int n = nSource_index; n < lstLinkItem.size(); n++)
					lstLinkItem.get(n).getImage_Device().setBackgroundResource(R.drawable.ic_device_grey_minus);

				// Only the dragged entry is marked moved-out; run_delete finds it by that mark.
				Item_Link item_link = lstLinkItem.get(nSource_index);
				item_link.setStatus(Item_Link.STATUS_MOVED_OUT);

				// 加入 Available 清單
				// One past the last entry's number: an insert may have removed an entry before it,
				// so the list size could repeat a number still in use.
				int nDeviceNumber = lstAvailableItem.size() == 0 ? 101
					: lstAvailableItem.get(lstAvailableItem.size() - 1).getDeviceNumber() + 1;
				Item_Available item_available = new Item_Available(Activity_EditLink.this, nDeviceNumber);

				// Only the head shows its real address here; an entry further down shows a
				// placeholder address.
				if (nSource_index == 0)
					init_available_item(item_available, nDeviceNumber, item_link.getName(), item_link.getAddress());
				else
					init_available_item(item_available, nDeviceNumber, item_link.getName(), "--:--:--:--:--:--");

				item_available.setStatus(Item_Available.STATUS_MOVED_IN);
				item_available.getImage_Verified().setVisibility(View.GONE);
				// The icon shows a single switch when the tail was dragged out, and several
				// switches when entries follow it.
				if (nSource_index == lstLinkItem.size() - 1)
					item_available.getImage_Device().setBackgroundResource(R.drawable.ic_device_light);
				else
					item_available.getImage_Device().setBackgroundResource(R.drawable.ic_device_light_many);

				lstAvailableItem.add(item_available);
				layoutAvailable_list.addView(item_available.getLayout1(), item_available.getParams_Layout1());

				bDragDropped = true;

				bDragEnabled = false;
				disable_all_drag();

				wait_confirm(true);

				// Dragging out the head at index 0 empties the whole chain, and that case is
				// handled locally as ALL_OUT.
				nAction = ACTION_DELETE;
				if (nSource_index == 0)
					nAction = ACTION_ALL_OUT;

				break;
			}

			// Linked 裡面變換位置
			if (nSource_device_number < 100 && nTaget_device_number < 100)
			{
				// 找出目標
				nIndex = -1;
				// Reordering within the chain. Both the target and source indexes are found by
				// number.
				for (int n = 0; n < lstLinkItem.size(); n++)
				{
					if (lstLinkItem.get(n).getDeviceNumber() == nTaget_device_number)
					{
						nIndex = n;
						break;
					}
				}
				int nTarget_index = nIndex;
				Log.i(TAG, "nTaget_device_number=" + nTaget_device_number + ", nTarget_index=" + nTarget_index);
				// 找出來源
				nIndex = -1;
				for (int n = 0; n < lstLinkItem.size(); n++)
				{
					if (lstLinkItem.get(n).getDeviceNumber() == nSource_device_number)
					{
						nIndex = n;
						break;
					}
				}
				int nSource_index = nIndex;
				Log.i(TAG, "nSource_device_number=" + nSource_device_number + ", nSource_index=" + nSource_index);
				//
				if (nTarget_index == -1 || nSource_index == -1)
				{
					Log.e(TAG, "nTarget_index==-1, why why why?");
					break;
				}
				// Dropping on the entry itself, or on the entry just above it, leaves the order as
				// it is. For example, source index 2 on target 1 gives 1 + 1 == 2, so nothing
				// happens.
				if (nTarget_index == nSource_index || nTarget_index + 1 == nSource_index)
				{
					Log.i(TAG, "same place, no action");
					break;
				}

				view.setBackgroundResource(R.drawable.ic_device_grey);
				lstLinkItem.get(nSource_index).setStatus(Item_Link.STATUS_MOVED_OUT);
				// The copy takes number + 200 so its view ids differ from those of the original
				// still on screen; 3 becomes 203, with image id 20301. Yes then only reports that
				// reordering is not supported.
				Item_Link item_link = new Item_Link(
					Activity_EditLink.this,
					nSource_device_number + 200,
					lstLinkItem.get(nSource_index).getName(),
					lstLinkItem.get(nSource_index).getAddress()
				);
				lstLinkItem.add(nTarget_index + 1, item_link);
				init_linked_item(item_link, nSource_device_number + 200);
				item_link.setStatus(Item_Link.STATUS_MOVED_IN);
				item_link.getImage_Device().setBackgroundResource(R.drawable.ic_device_plus);
				redraw_linked_item();
				bDragDropped = true;

				bDragEnabled = false;
				disable_all_drag();

				wait_confirm(true);

				nAction = ACTION_CHANGE_POSITION;

				break;
			}
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			Log.i(TAG, "ACTION_DRAG_ENDED");

			// bDragEnabled is set back on a drag end with no accepted drop. After an accepted
			// drop it stays false while the edit waits for Yes or No; enable_all_drag sets it again.
			bDragEnabled = !bDragDropped;

			if (v == layoutAvailable)
				layoutAvailable.setBackgroundColor(Color.parseColor("#000000"));
			else if (v == svLinked)
				layoutLinked.setBackgroundColor(Color.parseColor("#FFFFFF"));
			else if (v.getId() % 100 == ID_CONNECTION)
				v.setBackgroundResource(R.drawable.ic_connection_0);
			else if (v.getId() % 100 == ID_TEXT2)
			{
				for (int n = 0; n < lstLinkItem.size(); n++)
				{
					if (lstLinkItem.get(n).getDeviceNumber() == nTaget_device_number)
					{
						lstLinkItem.get(n).getImage_Connection().setBackgroundResource(R.drawable.ic_connection_0);
						break;
					}
				}
			}
			// Without an accepted drop, the dragged image gets its normal icon back.
			if (bDragDropped == false)
				view.setBackgroundResource(R.drawable.ic_device_normal);
			break;
		}
		// Returning true for every event keeps each registered view receiving the rest of the
		// drag, including DRAG_ENDED.
		return true;
	}

	/**
	 * Switches the bottom bar between the Yes/No prompt and the Search button with its reminder
	 * text.
	 */
	void wait_confirm(boolean bWait)
	{
		if (bWait)
		{
			txtStatus.setText(R.string.lblEditLink_YesNo);

			btn_no.setVisibility(View.VISIBLE);
			btn_yes.setVisibility(View.VISIBLE);
			btn_search.setVisibility(View.GONE);
		}
		else
		{
			txtStatus.setText(R.string.lblEditLink_reminder);

			btn_no.setVisibility(View.GONE);
			btn_yes.setVisibility(View.GONE);
			btn_search.setVisibility(View.VISIBLE);
		}
	}

	// 設定進度條
	int nProgress = 0;

	// Add 1 device
	Thread thread_insert;
	/**
	 * Shows a five-step progress dialog and starts run_insert on a new thread. The try block joins
	 * any earlier insert thread first; an exception there is only logged, and a new thread starts
	 * either way.
	 */
	void action_insert()
	{
		nProgress = 0;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.msgSetting));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(5);
		progressDialog.setProgress(0);
		progressDialog.show();

		try
		{
			if (thread_insert.isAlive()) thread_insert.interrupt();
			if (thread_insert != null) { thread_insert.join(); thread_insert = null; }
		}
		catch (Exception e) { Log.e("", "action_insert(), error=" + e.getMessage()); }
		thread_insert = new Thread(run_insert);
		thread_insert.start();
	}
	/**
	 * Links the moved-in entry after the entry before it. On the main switch it sends a BL command
	 * that names that entry and the new switch's address, sets LK=1, reads the chain back,
	 * renumbers it 1, 2, 3, … and reads the names. Each command waits the same way: set
	 * m_strQuery, send, poll every 200 ms until the handler clears it, and fail on timeout.
	 */
	Runnable run_insert = new Runnable()
	{
		@Override
		public void run()
		{
			handler_EditLink.sendEmptyMessage(ACTION_INSERT_PROGRESS);

			// 取得 lstLinkItem 中 Status == -2 表示新加進來的 device id

			int nIndex = -1;
			// The first moved-in linked entry is the one being added.
			for (int n = 0; n < lstLinkItem.size(); n++)
			{
				Log.i(TAG, n + ", name=" + lstLinkItem.get(n).getName() + ", status=" + lstLinkItem.get(n).getStatus());
				if (lstLinkItem.get(n).getStatus() != Item_Link.STATUS_MOVED_IN)
					continue;

				nIndex = n;

				break;
			}
			if (nIndex == -1)
			{
				Log.e(TAG, "lstLinkItem not found the STATUS_MOVED_IN item, why? why? why?");
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_LINK_NOT_FOUND);
				return;
			}

			int nIndex_Available = -1;
			// The moved-out Available entry supplies the new switch's address.
			for (int n = 0; n < lstAvailableItem.size(); n++)
			{
				if (lstAvailableItem.get(n).getStatus() != Item_Available.STATUS_MOVED_OUT)
					continue;

				nIndex_Available = n;

				break;
			}
			if (nIndex_Available == -1)
			{
				Log.e(TAG, "lstAvailableItem not found the STATUS_MOVED_OUT item, why? why? why?");
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_AVAILABLE_NOT_FOUND);
				return;
			}

			Common.g_strTraceLog += "\n(Append devide)\n";
			// Commands go to the main switch at m_strAddress0, whatever position the new entry
			// takes.
			int nStatus = connect_bt(m_strAddress0);
			if (nStatus != Common.BT_CONNECTION_OK)
			{
				// 連接失敗
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_CONNECTION_MAIN);
				return;
			}

			// 連接成功
			handler_EditLink.sendEmptyMessage(ACTION_INSERT_PROGRESS);

			// 試著把新加入的 device id 設到 lstLinkItem 中上一個 device 身上
			int nTail_device_number = lstLinkItem.get(nIndex - 1).getDeviceNumber();
			// The number of the entry before the new one and that number + 1 go into the command,
			// with the address's colons removed. With a preceding number of 2, the numbers passed
			// are 2 and 3.
			m_strQuery = "BL_2P";
			m_strBT_Received = "";
			String str_BL = "BL" + Common.hex2(nTail_device_number) + "=" + Common.hex2(nTail_device_number + 1) + "," + lstAvailableItem.get(nIndex_Available).getAddress().replaceAll(":", "") + "\r\r";
			Common.BTSend(str_BL);
			// 300 polls of 200 ms allow up to 60 seconds for the reply.
			for (int n = 0; m_strQuery.equals("") == false && n < 300; n++)
			{
				try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
				Log.i(TAG, "waiting BL_2P...");
			}
			if (m_strQuery.equals("") == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_SETTING);
				return;
			}

			handler_EditLink.sendEmptyMessage(ACTION_INSERT_PROGRESS);

			// 然後把 master 的 LK 設成 1
			m_strQuery = "LK";
			m_strBT_Received = "";
			Common.BTSend("LK=1\r\r");
			for (int n = 0; m_strQuery.equals("") == false && n < 300; n++)
			{
				try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
				Log.i(TAG, "waiting LK...");
			}
			if (m_strQuery.equals("") == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_SETTING);
				return;
			}

			// 然後查詢最新的 device id list
			handler_EditLink.sendEmptyMessage(ACTION_INSERT_PROGRESS);
			// query_device_list clears lstSwitchItem_original, and the handler's SW_ORIG parser
			// refills it.
			boolean bReturn = query_device_list();
			if (bReturn == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_SETTING);
				return;
			}

			// 從最後一筆開始，確定是否有依序排好。
			bReturn = true;
			// Walks from the last switch down. Each switch whose number differs from its 1-based
			// position gets a BL command with its old and new number, and the local copy takes the
			// new number at once. For numbers 1, 3, 4 it sends 4 to 3 first, then 3 to 2.
			for (int n = lstSwitchItem_original.size() - 1; n >= 0; n--)
			{
				int nDeviceNo = lstSwitchItem_original.get(n).getswitchno();
				int nExpected = n + 1;
				Log.i(TAG, n + ", nDeviceNo=" + nDeviceNo + ", should be =" + nExpected);
				if (nDeviceNo == nExpected)
					continue;

				m_strQuery = "BL_1P";
				Common.BTSend("BL" + Common.hex2(nDeviceNo) + "=" + Common.hex2(nExpected) + "\r\r");
				lstSwitchItem_original.get(n).setswitchno(nExpected);
				// Each renumbering reply gets 50 polls, or 10 seconds.
				for (int n1 = 0; m_strQuery.equals("") == false && n1 < 50; n1++)
				{
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					Log.i(TAG, "waiting BL_1P...");
				}
				if (m_strQuery.equals("") == false)
				{
					handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_SETTING);
					return;
				}
			}

			// 然後查詢最新的所有 device id
			handler_EditLink.sendEmptyMessage(ACTION_INSERT_PROGRESS);
			// query_device_id uses the numbers just set, so it must run after the renumbering.
			bReturn = query_device_id();
			if (bReturn == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_SETTING);
				return;
			}

			// The handler removes the greyed Available entry and rebuilds the linked views from
			// the refreshed list before the final progress step.
			handler_EditLink.sendEmptyMessage(ACTION_INSERT_UPDATE_UI);

			// 最後
			handler_EditLink.sendEmptyMessage(ACTION_INSERT_PROGRESS);
			handler_EditLink.sendEmptyMessage(ACTION_INSERT_OK);
		}
	};

	// Append devices
	Thread thread_all_in;
	/**
	 * Shows a four-step dialog and runs run_all_in on a new thread, joining an earlier one first
	 * as action_insert does.
	 */
	void action_all_in()
	{
		nProgress = 0;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.msgConnecting));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(4);
		progressDialog.setProgress(0);
		progressDialog.show();

		try
		{
			if (thread_all_in.isAlive()) thread_all_in.interrupt();
			if (thread_all_in != null) { thread_all_in.join(); thread_all_in = null; }
		}
		catch (Exception e) { Log.e("", "thread_all_in(), error=" + e.getMessage()); }
		thread_all_in = new Thread(run_all_in);
		thread_all_in.start();
	}
	/**
	 * Builds a chain starting from an empty one. It connects straight to the dropped switch, reads
	 * its chain with SW=? into lstSwitchItem_temp, makes that switch the main one, copies the
	 * chain into lstSwitchItem_original, reads the names and renumbers. No LK or link command is
	 * sent.
	 */
	Runnable run_all_in = new Runnable()
	{
		@Override
		public void run()
		{
			// 取得 lstAvailableItem 中 Status == -1 表示新加進來的 device id

			int nIndex_Available = -1;
			for (int n = 0; n < lstAvailableItem.size(); n++)
			{
				if (lstAvailableItem.get(n).getStatus() != Item_Available.STATUS_MOVED_OUT)
					continue;

				nIndex_Available = n;

				break;
			}
			if (nIndex_Available == -1)
			{
				Log.e(TAG, "lstAvailableItem not found the STATUS_MOVED_OUT item, why? why? why?");
				// All-in failures reuse the insert failure codes, so their alerts read as insert
				// failures.
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_AVAILABLE_NOT_FOUND);
				return;
			}

			// 連接新裝置
			handler_EditLink.sendEmptyMessage(ACTION_ALL_IN_PROGRESS);
			Common.g_strTraceLog += "\n(Connect new)\n";
			// Unlike insert and delete, this connects to the new switch itself, because no main
			// switch exists yet.
			int nStatus = connect_bt(lstAvailableItem.get(nIndex_Available).getAddress());
			if (nStatus != Common.BT_CONNECTION_OK)
			{
				// 連接失敗
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_CONNECTION_NEW);
				return;
			}

			// 連接成功
			handler_EditLink.sendEmptyMessage(ACTION_ALL_IN_PROGRESS);
			lstSwitchItem_temp.clear();

			// query device id list
			m_strQuery = "SW_TEMP";
			m_strBT_Received = "";
			Common.BTSend("SW=?\r\r");
			// The chain reply gets only 50 polls, or 10 seconds, here.
			for (int n = 0; m_strQuery.equals("") == false && n < 50; n++)
			{
				try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
				Log.i(TAG, "waiting SW_TEMP...");
			}
			if (m_strQuery.equals("") == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_CONNECTION_NEW);
				return;
			}
			// The new switch becomes the main one only after it has answered. The SW_TEMP parser
			// gave the head element the previous m_strAddress0, so the last copied element gets
			// the new address here.
			m_strAddress0 = lstAvailableItem.get(nIndex_Available).getAddress();
			lstSwitchItem_original.clear();
			Log.i(TAG, "lstSwitchItem_temp:");
			for (int n = 0; n < lstSwitchItem_temp.size(); n++)
			{
				Log.i(TAG, "  " + n + ", device_no=" + lstSwitchItem_temp.get(n).getswitchno() + ", name=" + lstSwitchItem_temp.get(n).getName());

				lstSwitchItem_original.add(lstSwitchItem_temp.get(n));
				if (n == lstSwitchItem_temp.size() - 1)
					lstSwitchItem_original.get(n).setAddress(m_strAddress0);
			}

			// query device id
			handler_EditLink.sendEmptyMessage(ACTION_ALL_IN_PROGRESS);
			// Same name query as query_device_id, written inline. The names go into the shared
			// Item_Switch objects.
			for (int nn = 0; nn < lstSwitchItem_original.size(); nn++)
			{
				m_strBT_Received = "";
				m_strQuery = "ID_ORIG";
				Common.BTSend("ID" + Common.hex2(lstSwitchItem_original.get(nn).getswitchno()) + "=?\r\r");
				for (int n = 0; m_strQuery.equals("") == false && n < 300; n++)
				{
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					Log.i(TAG, "waiting ID_ORIG...");
				}
				if (m_strQuery.equals("") == false)
				{
					handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_CONNECTION_NEW);
					return;
				}
			}
			Log.i(TAG, "lstSwitchItem_original:");
			for (int n = 0; n < lstSwitchItem_original.size(); n++)
				Log.i(TAG, "  " + n + ", device_no=" + lstSwitchItem_original.get(n).getswitchno() + ", name=" + lstSwitchItem_original.get(n).getName());
	
			// 設定編號
			handler_EditLink.sendEmptyMessage(ACTION_ALL_IN_PROGRESS);
			// This renumbers by position from the end, sending a BL command for each switch whose
			// number is not its 1-based position. The local copy takes the new number as each BL
			// command is sent, as in the insert.
			for (int nn = lstSwitchItem_temp.size(); nn >= 1; nn--)
			{
				// nn is the 1-based position and n is its index. For numbers 2, 3 it sends 3 to 2
				// first, then 2 to 1.
				int n = nn - 1;
				int nDeviceNo = lstSwitchItem_temp.get(n).getswitchno();
				int nExpected = nn;
				if (nDeviceNo == nExpected)
					continue;
	
				m_strQuery = "BL_1P";
				m_strBT_Received = "";
				Common.BTSend("BL" + Common.hex2(nDeviceNo) + "=" + Common.hex2(nExpected) + "\r\r");
				// Renumbering the temp element also renumbers lstSwitchItem_original, which holds
				// the same objects, so ALL_IN_OK draws the new numbers.
				lstSwitchItem_temp.get(n).setswitchno(nExpected);
				for (int n1 = 0; m_strQuery.equals("") == false && n1 < 50; n1++)
				{
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					Log.i(TAG, "waiting BL_1P...");
				}
				if (m_strQuery.equals("") == false)
				{
					handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_SETTING);
					return;
				}
			}

			// Final progress step before ALL_IN_OK rebuilds the views from lstSwitchItem_original.
			handler_EditLink.sendEmptyMessage(ACTION_ALL_IN_PROGRESS);

			// 最後
			handler_EditLink.sendEmptyMessage(ACTION_ALL_IN_OK);
		}
	};

	// Delete Devices
	Thread thread_delete;
	/**
	 * Shows a five-step dialog and starts a new run_delete thread, joining an earlier one first.
	 */
	void action_delete()
	{
		nProgress = 0;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.msgSetting));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(5);
		progressDialog.setProgress(0);
		progressDialog.show();

		try
		{
			if (thread_delete.isAlive()) thread_delete.interrupt();
			if (thread_delete != null) { thread_delete.join(); thread_delete = null; }
		}
		catch (Exception e) { Log.e("", "action_delete(), error=" + e.getMessage()); }
		thread_delete = new Thread(run_delete);
		thread_delete.start();
	}
	/**
	 * Takes the moved-out entry and everything after it off the chain. On the main switch it sends
	 * LK with number n set to 0, then a BL command for the same n, where n is the entry before the
	 * moved-out one. It then reads the chain and names back and renumbers from the front. These
	 * two commands poll every 500 ms, up to 240 times or 120 seconds each.
	 */
	Runnable run_delete = new Runnable()
	{
		@Override
		public void run()
		{
			// 取得 lstLinkItem 中 Status == -1 表示要刪除的 device id

			boolean bReturn = true;

			int nIndex = -1;
			// The first moved-out linked entry is the one that was dragged out.
			for (int n = 0; n < lstLinkItem.size(); n++)
			{
				if (lstLinkItem.get(n).getStatus() != Item_Link.STATUS_MOVED_OUT)
					continue;

				nIndex = n;

				break;
			}
			if (nIndex == -1)
			{
				Log.e(TAG, "lstLinkItem not found the STATUS_MOVED_OUT item, why? why? why?");
				handler_EditLink.sendEmptyMessage(ACTION_DELETE_FAILED_LINK_NOT_FOUND);
				return;
			}


			handler_EditLink.sendEmptyMessage(ACTION_DELETE_PROGRESS);


			Common.g_strTraceLog += "\n(Delete device)\n";
			int nStatus = connect_bt(m_strAddress0);
			if (nStatus != Common.BT_CONNECTION_OK)
			{
				// 連接失敗
				handler_EditLink.sendEmptyMessage(ACTION_DELETE_FAILED_CONNECTION_MAIN);
				return;
			}

			// 連接成功
			handler_EditLink.sendEmptyMessage(ACTION_DELETE_PROGRESS);

			// 設 LK=0 從 master 拔掉
			int nDeviceNumber = lstLinkItem.get(nIndex - 1).getDeviceNumber();
			// Both commands address the entry just before the dragged one; if index 2 was dragged,
			// that is the entry at index 1.
			m_strQuery = "LK";
			m_strBT_Received = "";
			Common.BTSend("LK" + Common.hex2(nDeviceNumber) + "=0\r\r");
			for (int n = 0; m_strQuery.equals("") == false && n < 240 /* 120sec */; n++)
			{
				try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
				Log.i(TAG, "waiting LK...");
			}
			if (m_strQuery.equals("") == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_DELETE_FAILED_SETTING);
				return;
			}

			handler_EditLink.sendEmptyMessage(ACTION_DELETE_PROGRESS);

			// 設 BL=01,000000000000 把 LinkAddress 也清掉
			m_strQuery = "BL_2P";
			m_strBT_Received = "";
			Common.BTSend("BL" + Common.hex2(nDeviceNumber) + "=01,000000000000\r\r");
			for (int n = 0; m_strQuery.equals("") == false && n < 240 /* 120sec */; n++)
			{
				try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
				Log.i(TAG, "waiting BL_2P...");
			}
			if (m_strQuery.equals("") == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_DELETE_FAILED_SETTING);
				return;
			}

			// 然後查詢最新的 device id list
			handler_EditLink.sendEmptyMessage(ACTION_DELETE_PROGRESS);
			// Refreshes lstSwitchItem_original from the shortened chain, and the next call reads
			// names for those numbers.
			bReturn = query_device_list();
			if (bReturn == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_DELETE_FAILED_SETTING);
				return;
			}


			// 最後查詢最新的所有 device id
			bReturn = query_device_id();
			if (bReturn == false)
			{
				handler_EditLink.sendEmptyMessage(ACTION_DELETE_FAILED_SETTING);
				return;
			}


			// 每一筆都設成連續的編號
			bReturn = true;
			int nn = -1;
			// Renumbers from front to back to 1, 2, 3, …. For numbers 1, 3 it sends one BL command
			// from 3 to 2 and sets the local copy.
			for (int n = 0; n < lstSwitchItem_original.size(); n++)
			{
				int nDeviceNo = lstSwitchItem_original.get(n).getswitchno();
				nn = n + 1;
				Log.i(TAG, n + ", nDeviceNo=" + nDeviceNo + ", should be =" + nn);
				if (nDeviceNo == nn)
					continue;

				m_strQuery = "BL_1P";
				Common.BTSend("BL" + Common.hex2(nDeviceNo) + "=" + Common.hex2(nn) + "\r\r");
				lstSwitchItem_original.get(n).setswitchno(nn);
				for (int n1 = 0; m_strQuery.equals("") == false && n1 < 50; n1++)
				{
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					Log.i(TAG, "waiting BL_1P...");
				}
				if (m_strQuery.equals("") == false)
				{
					handler_EditLink.sendEmptyMessage(ACTION_DELETE_FAILED_SETTING);
					return;
				}
			}
	
			// The handler hides the moved-in Available entry's view and rebuilds the linked views.
			// DELETE_OK then searches again, which clears the list.
			handler_EditLink.sendEmptyMessage(ACTION_DELETE_UPDATE_UI);

			// 最後
			handler_EditLink.sendEmptyMessage(ACTION_DELETE_PROGRESS);
			handler_EditLink.sendEmptyMessage(ACTION_DELETE_OK);
		}
	};

	// Change Position
	void action_change_position()
	{
		// No command is sent; the handler closes the dialog and shows a not-supported message, and
		// the pending marks stay until No or onStart.
		handler_EditLink.sendEmptyMessage(ACTION_CHANGE_FAILED_NOT_SUPPORT_YET);
	}

	/**
	 * isConnecting is true while connect_bt runs. When isConnect_canceled is set, connect_bt stops
	 * retrying and returns the cancel code.
	 */
	boolean isConnecting = false;
	boolean isConnect_canceled = false;
	boolean m_bBTPairing = false;
	// 回傳值: 20=OK, 21=NG, 25=canceled
	int connect_bt(String strAddress)
	{
		// Tries up to three times and drops the previous connection before each try. An error
		// while creating the socket is only logged, and the try goes on to connect(), whose
		// failure counts as a failed try.
		Log.i(TAG, "connect_bt(), addr=" + strAddress);

		isConnecting = true;
		isConnect_canceled = false;
		int nStatus = -1;
		for (int n = 1; n <= 3 && isConnect_canceled == false; n++)
		{
			Common.BTDisconnect();

			try
			{
				Common.m_btdevice = Common.mBluetoothAdapter.getRemoteDevice(strAddress);
				Common.btSocket = Common.m_btdevice.createRfcommSocketToServiceRecord(Common.BT_UUID);
			}
			catch(Exception e)
			{
				Log.e(TAG, "連接失敗1, error=" + e.getMessage());
			}
			try
			{
				// The streams are stored in Common only after connect() succeeds.
				Common.btSocket.connect();

				Common.outStream = Common.btSocket.getOutputStream();
				Common.inStream = Common.btSocket.getInputStream();

				nStatus = Common.BT_CONNECTION_OK;
				break;
			}
			catch (Exception e)
			{
				Log.e(TAG, "連接失敗2, error=" + e.getMessage());
			}

			// Reached only after a failed try, so the result reads not connected unless a later
			// try succeeds.
			nStatus = Common.BT_CONNECTION_CANNOT_CONNECT;
		}
		if (isConnect_canceled)
		{
			Log.i(TAG, "exit thread-1");
			isConnecting = false;
			return Common.BT_CONNECTION_CANCELED;
		}
		Log.i(TAG, "connection result: nStatus=" + nStatus + " (20=OK)");
		if (nStatus != Common.BT_CONNECTION_OK)
		{
			Common.BTDisconnect();

			isConnecting = false;
			return nStatus;
		}
		if (isConnect_canceled)
		{
			Log.i(TAG, "exit thread-3");
			isConnecting = false;
			return Common.BT_CONNECTION_CANCELED;
		}
		// From here on, replies from the switch arrive as messages to handler_EditLink. The
		// one-second pause follows before the caller sends its first command.
		Common.start_inStream_listener(handler_EditLink);

		try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }

		isConnecting = false;
		return Common.BT_CONNECTION_OK;
	}
	/**
	 * The tag of the reply a worker is waiting for. The worker thread sets it, and
	 * handler_EditLink clears it on the main thread once a matching reply is complete; empty means
	 * done. The tag also selects how the handler parses a reply.
	 */
	String m_strQuery = "";
	/**
	 * m_strBT_Received collects reply chunks until one ends in CR. m_strBL_Address_Received keeps
	 * the part after the first / of the last BL_2P reply.
	 */
	String m_strBT_Received = "";
	String m_strBL_Address_Received = "";
	/**
	 * Clears lstSwitchItem_original, sends SW=?, and waits up to 60 seconds for the handler's
	 * SW_ORIG parser to refill it. On timeout it returns false and adds a line to the trace log.
	 */
	boolean query_device_list()
	{
		lstSwitchItem_original.clear();

		m_strBT_Received = "";
		m_strQuery = "SW_ORIG";
		Common.BTSend("SW=?\r\r");
		for (int n = 0; m_strQuery.equals("") == false && n < 300; n++)
		{
			try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
			Log.i(TAG, "waiting SW_ORIG...");
		}
		if (m_strQuery.equals("") == false)
		{
			Common.g_strTraceLog += "error exit.\n\n";
			return false;
		}

		return true;
	}
	/**
	 * Asks each switch in lstSwitchItem_original for its name with ID and its number, one at a
	 * time, allowing up to 60 seconds each; the ID_ORIG parser writes the names back. It returns
	 * false at the first timeout, and true at once for an empty list.
	 */
	boolean query_device_id()
	{
		for (int nn = 0; nn < lstSwitchItem_original.size(); nn++)
		{
			m_strBT_Received = "";
			m_strQuery = "ID_ORIG";
			Common.BTSend("ID" + Common.hex2(lstSwitchItem_original.get(nn).getswitchno()) + "=?\r\r");
			for (int n = 0; m_strQuery.equals("") == false && n < 300; n++)
			{
				try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
				Log.i(TAG, "waiting ID_ORIG...");
			}
			if (m_strQuery.equals("") == false)
			{
				Common.g_strTraceLog += "error exit.\n";
				return false;
			}
		}

		return true;
	}

	/**
	 * Rebuilds lstLinkItem and its views from lstSwitchItem_original, reading from the end so the
	 * last switch becomes the head at index 0. Group entries are skipped. Callers clear
	 * relativeLayout_CurrentDevice first, because this method only adds views.
	 */
	void create_view_from_link_list()
	{
		Log.i(TAG, "create_view_from_link_list()");

		lstLinkItem.clear();

		for (int n = lstSwitchItem_original.size() - 1; n >= 0; n--)
		{
			Log.i(TAG, n + ", device_number=" + lstSwitchItem_original.get(n).getswitchno() + ", name=" + lstSwitchItem_original.get(n).getName());

			if (lstSwitchItem_original.get(n).getGroup() == false)
			{
				// The head is the first non-group entry reached, so m_strAddress0 takes its
				// address when it is empty.
				if (m_strAddress0.equals(""))
					m_strAddress0 = lstSwitchItem_original.get(n).getAddress();

				Item_Link item_link = new Item_Link(
					Activity_EditLink.this,
					lstSwitchItem_original.get(n).getswitchno(),
					lstSwitchItem_original.get(n).getName(),
					lstSwitchItem_original.get(n).getAddress()
				);
				lstLinkItem.add(item_link);
				init_linked_item(item_link, lstSwitchItem_original.get(n).getswitchno());
			}
		}
		// With no switches there is no end marker, and paramsEnd keeps its earlier value.
		if (lstSwitchItem_original.size() == 0)
			return;

		// For three switches, the end marker gets id 408 and sits below connection image 302,
		// which belongs to switch 3.
		create_end_node(lstSwitchItem_original.size() + 1, lstSwitchItem_original.size());
	}

	/**
	 * Adds the end marker to relativeLayout_CurrentDevice with id end number × 100 + 8, below the
	 * given device's connection image. imgEnd and paramsEnd are kept so redraw_linked_item can
	 * move the marker.
	 */
	void create_end_node(int nEnd_number, int nLast_device_number)
	{
		// 產生 end

		imgEnd = new ImageView(this);
		imgEnd.setId(nEnd_number * 100 + ID_END);
		imgEnd.setBackgroundResource(R.drawable.ic_end);
		paramsEnd = new RelativeLayout.LayoutParams(Common.convert_dp_to_pixel(this, 20), Common.convert_dp_to_pixel(this, 20));
		paramsEnd.addRule(RelativeLayout.BELOW, nLast_device_number * 100 + ID_CONNECTION);
		paramsEnd.topMargin = Common.convert_dp_to_pixel(this, 2);
		paramsEnd.leftMargin = Common.convert_dp_to_pixel(this, 60);
		relativeLayout_CurrentDevice.addView(imgEnd, paramsEnd);
	}

	/**
	 * Gives an Available entry its name and address, a device image id of number × 100 + 1 (10101
	 * for entry 101) so onDrag can read its number, and the drag listener. The two text views go
	 * into the entry's own layout, which the caller adds to the list.
	 */
	void init_available_item(Item_Available item_available, int nDeviceNumber, String strName, String strAddress)
	{
		item_available.setName(strName);
		item_available.setAddress(strAddress);

		item_available.getImage_Device().setId(nDeviceNumber * 100 + ID_DEVICE);
		item_available.getImage_Device().setBackgroundResource(R.drawable.ic_device_normal);
		item_available.getText1().setTextSize(12);
		item_available.getText1().setText(strName);
		item_available.getParams_Text1().topMargin = Common.convert_dp_to_pixel(this, -1);
		//
		item_available.getText2().setTextSize(10);
		item_available.getText2().setText(strAddress);

		item_available.getImage_Device().setOnTouchListener(dragListener);

		item_available.getLayout1().addView(item_available.getText1(), item_available.getParams_Text1());
		item_available.getLayout1().addView(item_available.getText2(), item_available.getParams_Text2());
	}

	/**
	 * Adds one linked entry's device image, name, address and connection image to
	 * relativeLayout_CurrentDevice, with ids of number × 100 + part so RelativeLayout rules can
	 * refer to them. The name and address come from the entry with this number in lstLinkItem.
	 */
	void init_linked_item(Item_Link item_link, int nSource_device_number)
	{
		Log.i(TAG, "init_linked_item(), device_number=" + nSource_device_number);

		Log.i(TAG, "in lstLinkItem:");
		int nIndex = -1;
		for (int n = 0; n < lstLinkItem.size(); n++)
		{
			Log.i(TAG, "  " + n + ", device_number=" + lstLinkItem.get(n).getDeviceNumber());

			if (lstLinkItem.get(n).getDeviceNumber() != nSource_device_number)
				continue;

			nIndex = n;
			break;
		}
		Log.i(TAG, "  nIndex=" + nIndex);

		String strName = "New " + nSource_device_number;
		String strAddress = "";

		// When no entry has this number, get(-1) throws and the catch logs it; the name stays New
		// plus the number, and the address stays empty.
		try
		{
			strName = lstLinkItem.get(nIndex).getName();
			strAddress = lstLinkItem.get(nIndex).getAddress();
		}
		catch (Exception e) { Log.e(TAG, "init_item(), error=" + e.getMessage()); }

		// Device 3 gets ids 301 for the image, 303 for the name, 304 for the address and 302 for
		// the connection. The name sits right of the image, the address below the name, and the
		// connection below the image.
		item_link.getImage_Device().setId(nSource_device_number * 100 + ID_DEVICE);
		item_link.getParams_Device().width = Common.convert_dp_to_pixel(this, 60);
		item_link.getParams_Device().height = Common.convert_dp_to_pixel(this, 60);
		item_link.getParams_Device().leftMargin = Common.convert_dp_to_pixel(this, 40);
		item_link.getImage_Device().setBackgroundResource(R.drawable.ic_device_normal);
		item_link.getImage_Device().setOnTouchListener(dragListener);
		relativeLayout_CurrentDevice.addView(item_link.getImage_Device(), item_link.getParams_Device());

		item_link.getText1().setId(nSource_device_number * 100 + ID_TEXT1);
		item_link.getText1().setText(strName);
		item_link.getText1().setTextSize(16);
		item_link.getText1().setTextColor(Color.parseColor("#111111"));
		item_link.getParams_Text1().topMargin = Common.convert_dp_to_pixel(this, 10);
		item_link.getParams_Text1().leftMargin = Common.convert_dp_to_pixel(this, 10);
		item_link.getParams_Text1().addRule(RelativeLayout.RIGHT_OF, nSource_device_number * 100 + ID_DEVICE);
		item_link.getParams_Text1().addRule(RelativeLayout.ALIGN_TOP, nSource_device_number * 100 + ID_DEVICE);
		relativeLayout_CurrentDevice.addView(item_link.getText1(), item_link.getParams_Text1());

		item_link.getText2().setId(nSource_device_number * 100 + ID_TEXT2);
		item_link.getText2().setText(strAddress + "\n\n");	// 加兩個空白行佔住空間
		item_link.getText2().setTextSize(14);
		item_link.getText2().setTextColor(Color.parseColor("#111111"));
		item_link.getParams_Text2().width = RelativeLayout.LayoutParams.FILL_PARENT;
		item_link.getParams_Text2().leftMargin = Common.convert_dp_to_pixel(this, 10);
		item_link.getParams_Text2().addRule(RelativeLayout.RIGHT_OF, nSource_device_number * 100 + ID_DEVICE);
		item_link.getParams_Text2().addRule(RelativeLayout.BELOW, nSource_device_number * 100 + ID_TEXT1);
		relativeLayout_CurrentDevice.addView(item_link.getText2(), item_link.getParams_Text2());

		// Connection 直接添加在 Relative Layout 上面
		item_link.getImage_Connection().setId(nSource_device_number * 100 + ID_CONNECTION);
		item_link.getImage_Connection().setBackgroundResource(R.drawable.ic_connection_0);
		item_link.getParams_Connection().width = Common.convert_dp_to_pixel(this, 60);
		item_link.getParams_Connection().height = Common.convert_dp_to_pixel(this, 60);
		item_link.getParams_Connection().topMargin = Common.convert_dp_to_pixel(this, -10);
		item_link.getParams_Connection().leftMargin = Common.convert_dp_to_pixel(this, 40);
		item_link.getParams_Connection().bottomMargin = Common.convert_dp_to_pixel(this, -10);
		item_link.getParams_Connection().addRule(RelativeLayout.BELOW, nSource_device_number * 100 + ID_DEVICE);
		relativeLayout_CurrentDevice.addView(item_link.getImage_Connection(), item_link.getParams_Connection());
		// A linked device's connection image and address text take the drops aimed at that device.
		item_link.getImage_Connection().setOnDragListener(this);
		item_link.getText2().setOnDragListener(this);
	}

	/**
	 * Stacks the linked entries. The first gets a top margin, each later device image goes below
	 * the previous entry's connection image, and each icon follows the entry's status. addRule
	 * replaces an earlier BELOW, so calling this again re-lays the list, and paramsEnd then points
	 * below the last entry.
	 */
	private void redraw_linked_item()
	{
		// 把清單裡的裝置位置重新安排
		// 並設定裝置的 image
		for (int n = 0; n < lstLinkItem.size(); n++)
		{
			Log.i(TAG, n + ", device_number=" + lstLinkItem.get(n).getDeviceNumber() + ", name=" + lstLinkItem.get(n).getName() + ", address=" + lstLinkItem.get(n).getAddress());

			if (n == 0)
				lstLinkItem.get(0).getParams_Device().topMargin = Common.convert_dp_to_pixel(this, 5);
			else
				lstLinkItem.get(n).getParams_Device().addRule(RelativeLayout.BELOW, lstLinkItem.get(n - 1).getDeviceNumber() * 100 + ID_CONNECTION);
			if (lstLinkItem.get(n).getStatus() == Item_Link.STATUS_NORMAL)
				lstLinkItem.get(n).getImage_Device().setBackgroundResource(R.drawable.ic_device_normal);
			else if (lstLinkItem.get(n).getStatus() == Item_Link.STATUS_MOVED_IN)
				lstLinkItem.get(n).getImage_Device().setBackgroundResource(R.drawable.ic_device_plus);
			else if (lstLinkItem.get(n).getStatus() == Item_Link.STATUS_MOVED_OUT)
				lstLinkItem.get(n).getImage_Device().setBackgroundResource(R.drawable.ic_device_grey_minus);
		}

		// end
		if (lstLinkItem.size() > 0)
			paramsEnd.addRule(RelativeLayout.BELOW, lstLinkItem.get(lstLinkItem.size() - 1).getDeviceNumber() * 100 + ID_CONNECTION);
	}

	/**
	 * Removes the touch listener from every device image, so no drag can start while an edit waits
	 * for Yes or No.
	 */
	private void disable_all_drag()
	{
		// 把 Available, Linked 所有的 drag 功能停止
		for (int n = 0; n < lstLinkItem.size(); n++)
			lstLinkItem.get(n).getImage_Device().setOnTouchListener(null);
		for (int n = 0; n < lstAvailableItem.size(); n++)
			lstAvailableItem.get(n).getImage_Device().setOnTouchListener(null);
	}

	/**
	 * Sets bDragEnabled and restores dragListener on every Available image and on linked images
	 * from index 1. The head at index 0 gets none here, so after a disable it can be dragged again
	 * only once its view is rebuilt.
	 */
	private void enable_all_drag()
	{
		// 把 Available, Linked 所有的 drag 功能重新開啟
		bDragEnabled = true;
		for (int n = 1; n < lstLinkItem.size(); n++)
			lstLinkItem.get(n).getImage_Device().setOnTouchListener(dragListener);
		for (int n = 0; n < lstAvailableItem.size(); n++)
			lstAvailableItem.get(n).getImage_Device().setOnTouchListener(dragListener);
	}

	/**
	 * Reacts to discovery. ACTION_FOUND adds or marks switches, discovery start and finish switch
	 * the Available heading and spinner, and the other actions are only logged.
	 */
	private final BroadcastReceiver m_receiver_BT = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				Log.d(TAG, "m_receiver_BT : ACTION_STATE_CHANGED");
				int nState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (nState)
				{
				case BluetoothAdapter.STATE_OFF:
					// 當手機藍芽開啟或關閉時
					break;
				}
			}

			else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
			{
				// 與另一台 BT 業備脫離連結時
				Log.d(TAG, "m_receiver_BT : ACTION_ACL_DISCONNECTED");
			}

			else if (action.equals(BluetoothDevice.ACTION_FOUND))
			{
				Log.d(TAG, "m_receiver_BT : ACTION_FOUND");
				BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				//搜尋到的藍芽名稱
				if (btd.getName() != null && btd.getName().toString() != null)
				{
					Log.i(TAG, "BT Found: " + btd.getName() + " (" + btd.getAddress() + "), ..." + btd.getBluetoothClass().getMajorDeviceClass() + "," + btd.getBluetoothClass().getDeviceClass());
					// Only names that start with BTSwitch and have more text after it count, and
					// the main switch's address is skipped.
					if (btd.getName().startsWith("BTSwitch") && btd.getName().equals("BTSwitch") == false)
					{
						if (btd.getAddress().equals(m_strAddress0))
						{
							// 目前的來源裝置
						}
						else
						{
							// A switch connected before is already listed by the search button, so
							// it only gets the verified mark, matched against the entry's shown
							// address text.
							if (Common.is_WasConnected(btd.getAddress()))
							{
								Log.i(TAG, "is_WasConnected() = true");
								// 這位是新來的，但來源裝置已經連接過至少一次了
								// 做 verify
								for (int n = 0; n < lstAvailableItem.size(); n++)
								{
									Item_Available item = lstAvailableItem.get(n);
									if (item.getText2().getText().equals(btd.getAddress()))
									{
										item.getImage_Verified().setBackgroundResource(R.drawable.ic_blue_ok);
										break;
									}
								}
							}
							else
							{
								// Any other switch is added only when it is not listed yet and is
								// among the bonded addresses read in onCreate. Its number is one
								// past the last entry's.
								boolean bNewFound = true;
								for (int n = 0; n < lstAvailableItem.size(); n++)
								{
									Item_Available item = lstAvailableItem.get(n);
									if (item.getAddress().equals(btd.getAddress()))
									{
										bNewFound = false;
										break;
									}
								}
								boolean bPaired = false;
								if (bNewFound)
								{
									for (int n = 0; n < lstStrParied.size(); n++)
									{
										if (lstStrParied.get(n).equals(btd.getAddress()))
										{
											bPaired = true;
											break;
										}
									}
								}
								Log.i(TAG, "bNewFound=" + bNewFound + ", bPaired=" + bPaired);

								if (bNewFound && bPaired)
								{
									// One past the last entry's number, as for a unit taken out of the chain.
									int nDeviceNumber = lstAvailableItem.size() == 0 ? 101
										: lstAvailableItem.get(lstAvailableItem.size() - 1).getDeviceNumber() + 1;
									Item_Available item = new Item_Available(Activity_EditLink.this, nDeviceNumber);

									init_available_item(item, nDeviceNumber, btd.getName(), btd.getAddress());

									item.getImage_Verified().setBackgroundResource(R.drawable.ic_blue_ok);

									layoutAvailable_list.addView(item.getLayout1(), item.getParams_Layout1());
									lstAvailableItem.add(item);
								}
							}

						}
					}
				}
			}

			else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
			{
				Log.d(TAG, "m_receiver_BT received: ACTION_DISCOVERY_STARTED");
				txtAvailable.setText(R.string.lblEditLink_available_searching);
				pgSearching.setVisibility(View.VISIBLE);
			}

			else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
			{
				Log.d(TAG, "m_receiver_BT : ACTION_DISCOVERY_FINISHED");
				txtAvailable.setText(R.string.lblEditLink_available);
				pgSearching.setVisibility(View.GONE);
			}

			else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				// 通常是手機或 BT 設備配對完成或脫離配對時
				Log.d(TAG, "m_receiver_BT : ACTION_BOND_STATE_CHANGED");
			}
		}
	};

	/**
	 * Runs on the main thread and receives both the workers' status messages and
	 * Common.BT_CONTROL_RECEIVE replies. A reply is parsed according to the tag in m_strQuery, and
	 * clearing that tag is what ends the worker's wait.
	 */
	private Handler handler_EditLink = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Log.i(TAG, "handler_EditLink, what=" + msg.what + ", msg.obj=" + (String)msg.obj);
			// A worker may still report after the screen was left with its dialog cancelled; a
			// finished activity shows no dialog.
			if (isFinishing())
				return;
			if (msg.what == ACTION_INSERT_OK)
			{
				// All OK
				Log.i(TAG, "ACTION_INSERT_OK");

				// Success re-enables dragging and hides Yes/No before closing the dialog.
				enable_all_drag();
				wait_confirm(false);

				progressDialog.dismiss();
			}
			else if (msg.what == ACTION_INSERT_UPDATE_UI)
			{
				Log.i(TAG, "ACTION_INSERT_UPDATE_UI");

				// 移除 Status=-1 的 Available 項目
				int nIndex_Available = -1;
				// Removes the greyed Available entry, both its view and its list item, then
				// rebuilds the linked views from the list run_insert just read back.
				for (int n = 0; n < lstAvailableItem.size(); n++)
				{
					if (lstAvailableItem.get(n).getStatus() != Item_Available.STATUS_MOVED_OUT)
						continue;

					nIndex_Available = n;
					break;
				}
				if (nIndex_Available == -1)
				{
					Log.e(TAG, "lstAvailableItem not found the STATUS_MOVED_OUT item, why? why? why?");
					handler_EditLink.sendEmptyMessage(ACTION_INSERT_FAILED_AVAILABLE_NOT_FOUND);
					return;
				}

				layoutAvailable_list.removeView(lstAvailableItem.get(nIndex_Available).getLayout1());
				lstAvailableItem.remove(nIndex_Available);

				relativeLayout_CurrentDevice.removeAllViews();
				create_view_from_link_list();
				redraw_linked_item();
			}
			else if (msg.what == ACTION_INSERT_FAILED_NODE_IS_NOT_LAST)
			{
				Log.i(TAG, "ACTION_INSERT_FAILED_NODE_IS_NOT_LAST");

				// Each failure closes the progress dialog and shows an alert that names it. The
				// marks and the Yes/No buttons stay, so the user can press Yes again or undo with
				// No.
				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgInsert_NODE_IS_NOT_LAST))
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_INSERT_FAILED_LINK_NOT_FOUND)
			{
				Log.i(TAG, "ACTION_INSERT_FAILED_LINK_NOTFOUND");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgInsert_FAILED) + "LINK_NOT_FOUND")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_INSERT_FAILED_AVAILABLE_NOT_FOUND)
			{
				Log.i(TAG, "ACTION_INSERT_FAILED_AVAILABLE_NOTFOUND");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgInsert_FAILED) + "AVAILABLE_NOT_FOUND")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_INSERT_FAILED_CONNECTION_NEW)
			{
				Log.i(TAG, "ACTION_INSERT_FAILED_CONNECTION_NEW");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgInsert_FAILED) + "CONNECTION_NEW")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_INSERT_FAILED_CONNECTION_MAIN)
			{
				Log.i(TAG, "ACTION_INSERT_FAILED_CONNECTION_MAIN");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgInsert_FAILED) + "CONNECTION_MAIN")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_INSERT_FAILED_SETTING)
			{
				Log.i(TAG, "ACTION_INSERT_FAILED_SETTING");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgInsert_FAILED) + "SETTING")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_INSERT_PROGRESS)
			{
				// Each progress message moves the bar forward by one step.
				Log.i(TAG, "ACTION_INSERT_PROGRESS..." + ++nProgress);
				progressDialog.setProgress(nProgress);

				// 顯示 Trace Mode 訊息
				if (Common.g_bTraceMode)
				{
					// In trace mode the message names the command being waited for: SW_ORIG shows
					// (SW), BL_2P shows (BL), LK stays (LK), and an empty tag adds nothing.
					String str_Query = m_strQuery;
					if (m_strQuery.startsWith("SW"))
						str_Query = "SW";
					else if (m_strQuery.startsWith("ID"))
						str_Query = "ID";
					else if (m_strQuery.startsWith("BL"))
						str_Query = "BL";

					if (str_Query.equals(""))
						str_Query = "";
					else
						str_Query = " (" + str_Query + ")";
					progressDialog.setMessage(getString(R.string.msgSetting) + str_Query);
				}
			}
			else if (msg.what == ACTION_ALL_IN_OK)
			{
				// The new chain is drawn from lstSwitchItem_original, and Search rebuilds the
				// Available list without the new main switch's address.
				relativeLayout_CurrentDevice.removeAllViews();
				create_view_from_link_list();
				redraw_linked_item();

				enable_all_drag();
				wait_confirm(false);

				btn_search.performClick();

				progressDialog.dismiss();
			}
			else if (msg.what == ACTION_ALL_IN_PROGRESS)
			{
				Log.i(TAG, "ACTION_ALL_IN_PROGRESS..." + ++nProgress);
				progressDialog.setProgress(nProgress);

				// 顯示 Trace Mode 訊息
				if (Common.g_bTraceMode)
				{
					// Same as the insert progress branch, but with the connecting message.
					String str_Query = m_strQuery;
					if (m_strQuery.startsWith("SW"))
						str_Query = "SW";
					else if (m_strQuery.startsWith("ID"))
						str_Query = "ID";
					else if (m_strQuery.startsWith("BL"))
						str_Query = "BL";

					if (str_Query.equals(""))
						str_Query = "";
					else
						str_Query = " (" + str_Query + ")";
					progressDialog.setMessage(getString(R.string.msgConnecting) + str_Query);
				}
			}
			else if (msg.what == ACTION_CHANGE_OK)
			{
				Log.i(TAG, "ACTION_CHANGE_OK");
				progressDialog.dismiss();
			}
			else if (msg.what == ACTION_CHANGE_FAILED_NOT_SUPPORT_YET)
			{
				Log.i(TAG, "ACTION_CHANGE_FAILED_NOT_SUPPORT_YET");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgChange_NOT_SUPPORT_YET))
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_DELETE_OK)
			{
				// All OK
				Log.i(TAG, "ACTION_DELETE_OK");

				// Searching afterwards rebuilds the Available list, which also drops the entry
				// left over from the drag.
				enable_all_drag();
				wait_confirm(false);

				progressDialog.dismiss();

				btn_search.performClick();
			}
			else if (msg.what == ACTION_DELETE_FAILED_NODE_IS_NOT_LAST)
			{
				Log.i(TAG, "ACTION_DELETE_FAILED_NODE_IS_NOT_LAST");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgDelete_NODE_IS_NOT_LAST))
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_DELETE_FAILED_LINK_NOT_FOUND)
			{
				Log.i(TAG, "ACTION_DELETE_FAILED_LINK_NOTFOUND");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgDelete_FAILED) + "LINK_NOT_FOUND")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_DELETE_FAILED_AVAILABLE_NOT_FOUND)
			{
				Log.i(TAG, "ACTION_DELETE_FAILED_AVAILABLE_NOTFOUND");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgDelete_FAILED) + "AVAILABLE_NOT_FOUND")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_DELETE_FAILED_CONNECTION_MAIN)
			{
				Log.i(TAG, "ACTION_DELETE_FAILED_CONNECTION_MAIN");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgDelete_FAILED) + "CONNECTION_MAIN")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_DELETE_FAILED_SETTING)
			{
				Log.i(TAG, "ACTION_DELETE_FAILED_SETTING");

				progressDialog.dismiss();

				new AlertDialog.Builder(Activity_EditLink.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.msgMessage))
					.setMessage(getString(R.string.msgDelete_FAILED) + "SETTING")
					.setPositiveButton("OK", null)
					.show();
			}
			else if (msg.what == ACTION_DELETE_PROGRESS)
			{
				Log.i(TAG, "ACTION_DELETE_PROGRESS..." + ++nProgress);
				progressDialog.setProgress(nProgress);

				// 顯示 Trace Mode 訊息
				if (Common.g_bTraceMode)
				{
					String str_Query = m_strQuery;
					if (m_strQuery.startsWith("SW"))
						str_Query = "SW";
					else if (m_strQuery.startsWith("ID"))
						str_Query = "ID";
					else if (m_strQuery.startsWith("BL"))
						str_Query = "BL";

					if (str_Query.equals(""))
						str_Query = "";
					else
						str_Query = " (" + str_Query + ")";
					progressDialog.setMessage(getString(R.string.msgSetting) + str_Query);
				}
			}
			else if (msg.what == ACTION_DELETE_UPDATE_UI)
			{
				Log.i(TAG, "ACTION_DELETE_UPDATE_UI");

				// 把移出的裝置從 available 清單的畫面移除
				int nIndex_Available = -1;
				// Only the view of the moved-in Available entry is removed; its list item stays
				// until DELETE_OK's search clears the list.
				for (int n = 0; n < lstAvailableItem.size(); n++)
				{
					if (lstAvailableItem.get(n).getStatus() == Item_Available.STATUS_MOVED_IN)
					{
						nIndex_Available = n;
						break;
					}
				}
				if (nIndex_Available == -1)
				{
					Log.e(TAG, "lstAvailableItem not found the STATUS_MOVED_IN item, why? why? why?");
				}
				else
					layoutAvailable_list.removeView(lstAvailableItem.get(nIndex_Available).getLayout1());

				// 重新顯示 linked list
				relativeLayout_CurrentDevice.removeAllViews();
				create_view_from_link_list();
				redraw_linked_item();
			}
			else if (msg.what == ACTION_ALL_OUT_UPDATE_UI)
			{
				// 把所有的裝置清單裝回 Available 清單

				relativeLayout_CurrentDevice.removeAllViews();

				// The linked views are cleared, and the dragged-out head is shown as a normal,
				// verified Available entry. It keeps its moved-in status.
				int nIndex = -1;
				for (int n = 0; n < lstAvailableItem.size(); n++)
				{
					if (lstAvailableItem.get(n).getStatus() == Item_Available.STATUS_MOVED_IN)
					{
						nIndex = n;
						break;
					}
				}
				if (nIndex == -1)
				{
					Log.e(TAG, "lstAvailableItem not found the STATUS_MOVED_IN item, why? why? why?");
					return;
				}
				lstAvailableItem.get(nIndex).getImage_Device().setBackgroundResource(R.drawable.ic_device_normal);
				lstAvailableItem.get(nIndex).getImage_Verified().setBackgroundResource(R.drawable.ic_blue_ok);
				lstAvailableItem.get(nIndex).getImage_Verified().setVisibility(View.VISIBLE);
			}
			else if (msg.what == Common.BT_CONTROL_RECEIVE)
			{
				// Each reply chunk goes into the trace log with CR written as <CR>.
				String strIn = (String)msg.obj;
				Log.i(TAG, "BT_CONTROL_RECEIVE, m_strQuery=" + m_strQuery + ", strIn=" + strIn);
				Common.g_strTraceLog += "--- " + strIn.replaceAll("\r", "<CR>") + "\n";

				// The chain reply may arrive in several chunks. Chunks starting with a backslash
				// are skipped, chunks not ending in CR are collected, and the chunk ending in CR
				// completes the text, which is then split into records at ';'.
				if (m_strQuery.equals("SW_TEMP") || m_strQuery.equals("SW_ORIG"))
				{
					// 有可能 strIn 傳回好幾發

					if (strIn.startsWith("\\"))
					{
						// 收到跳脫字元 "\" 時略過
						return;
					}
					String strLast = strIn.substring(strIn.length() - 1, strIn.length()).replaceAll("\r", "<CR>");
					Log.i(TAG, "strIn=" + strIn + ", strLast=" + strLast);
					if (strLast.equals("<CR>") == false)
					{
						// 沒有收到 0x0d 是最後一發，所以把 strIn 加到 m_strBT_Received
						m_strBT_Received += strIn;
						return;
					}

					// 有收到 0x0d 是最後一發
					m_strBT_Received += strIn.replaceAll("\r", "");
					Log.i(TAG, "m_strBT_Received=" + m_strBT_Received);
					boolean b = true;
					String[] arrayTmp = m_strBT_Received.split(";");
					for (int n = 0; n < arrayTmp.length; n++)
					{
						try
						{
							String[] arrayItem = arrayTmp[n].split("/");
							// A record reads number/value,tone…, all in hex. For 03/80,FF the
							// switch is 3, its level is round(128 × 100 / 256) = 50, and its tone
							// is round(255 × 100 / 256) = 100. A record that fails to parse is
							// logged and skipped.
							int nn = Integer.parseInt(arrayItem[0], 16);
							Log.i(TAG, "restore value, n=" + nn);

							String[] arrayVal = arrayItem[1].split(",");
							String strVal = arrayVal[0];

							String strTone = arrayVal[1].substring(0, 2);

							int num = (int)Math.round(Integer.parseInt(strVal, 16) * 100.0 / 256.0);
							int numbertone = (int)Math.round(Integer.parseInt(strTone, 16) * 100.0 / 256.0);

							// Records are inserted at index 0, so the list ends up in reverse
							// reply order. The first record carries m_strAddress0, ends up last,
							// and so becomes the head.
							if (m_strQuery.equals("SW_TEMP"))
							{
								// 第一筆帶上 m_strAddress0
								if (b)
								{
									b = false;
									lstSwitchItem_temp.add(0, new Item_Switch(getString(R.string.textSwitch) + " " + nn, m_strAddress0, false, nn, 0, 0));
								}
								else
									lstSwitchItem_temp.add(0, new Item_Switch(getString(R.string.textSwitch) + " " + nn, "", false, nn, 0, 0));

								lstSwitchItem_temp.get(0).setSwitchProcess_Device(num);
								lstSwitchItem_temp.get(0).setSwitchProcess_UI(num);
								lstSwitchItem_temp.get(0).setTone(numbertone);
							}
							else if (m_strQuery.equals("SW_ORIG"))
							{
								// 第一筆帶上 m_strAddress0
								if (b)
								{
									b = false;
									lstSwitchItem_original.add(0, new Item_Switch(getString(R.string.textSwitch) + " " + nn, m_strAddress0, false, nn, 0, 0));
								}
								else
									lstSwitchItem_original.add(0, new Item_Switch(getString(R.string.textSwitch) + " " + nn, "", false, nn, 0, 0));

								lstSwitchItem_original.get(0).setSwitchProcess_Device(num);
								lstSwitchItem_original.get(0).setSwitchProcess_UI(num);
								lstSwitchItem_original.get(0).setTone(numbertone);
							}
						}
						catch (Exception e)
						{
							Log.e(TAG, "error=" + e.getMessage());
						}
					}
					// Clearing the tag ends the worker's wait even when some records were skipped.
					m_strQuery = "";

				}
				else if (m_strQuery.equals("ID_ORIG"))
				{
					Log.i(TAG, "strIn=" + strIn);

					// 有可能 strIn 傳回好幾發
					String[] arrayTmp = strIn.split(";");
					Log.i(TAG, "arrayTmp.length=" + arrayTmp.length);

					for (int n = 0; n < arrayTmp.length; n++)
					{
						try
						{
							// Appending / and , makes sure index 1 exists. 02/xx,Hall gives switch
							// 2 with the name Hall, while a record with nothing after the comma is
							// skipped.
							String[] arrayItem = (arrayTmp[n] + "/").split("/");

							int n1 = Integer.parseInt(arrayItem[0], 16);
							String str1 = arrayItem[1];
							Log.i(TAG, "n1=" + n1 + ", str1=" + str1);

							if (str1.equals(""))
								continue;

							String str2 = (str1 + ",").split(",")[1].trim();
							Log.i(TAG, "str2=" + str2);
							if (str2.equals(""))
								continue;

							// The name goes to the first non-group switch with that number.
							for (int nn = 0; nn < lstSwitchItem_original.size(); nn++)
							{
								if (lstSwitchItem_original.get(nn).getGroup() == true)
									continue;

								if (n1 == lstSwitchItem_original.get(nn).getswitchno())
								{
									Log.i(TAG, "restore name, n=" + n1 + ", name=" + str2);
									lstSwitchItem_original.get(nn).setName(str2);

									break;
								}
							}
						}
						catch (Exception e)
						{
							Log.e(TAG, "error=" + e.getMessage());
						}
					}
					m_strQuery = "";
				}
				else if (m_strQuery.equals("BL_1P"))
				{
					// The wait ends only when the part after the first / is exactly BL. Any other
					// reply, or one without /, leaves the worker waiting.
					strIn = strIn.replaceAll("\r", "");
					Log.v(TAG, "m_strQuery=BL_1P, strIn=" + strIn + ", strIn.contains()=" + strIn.contains("/"));
					try
					{
						String[] arrayTmp = strIn.split("/");
						Log.i(TAG, "arrayTmp = (" + arrayTmp[0] + ", " + arrayTmp[1] + ")");

						if (arrayTmp[1].equals("BL"))
						{
							m_strQuery = "";
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "error=" + e.getMessage());
					}
				}
				else if (m_strQuery.equals("LK"))
				{
					// Uses the same chunk rule as the chain reply, but the text is not parsed; the
					// chunk ending in CR just ends the wait.
					if (strIn.startsWith("\\"))
					{
						// 收到跳脫字元 "\" 時略過
						return;
					}
					String strLast = strIn.substring(strIn.length() - 1, strIn.length()).replaceAll("\r", "<CR>");
					Log.i(TAG, "strIn=" + strIn + ", strLast=" + strLast);
					if (strLast.equals("<CR>") == false)
					{
						// 沒有收到 0x0d 是最後一發，所以把 strIn 加到 m_strBT_Received
						m_strBT_Received += strIn;
						return;
					}
					// 有收到 0x0d 是最後一發
					m_strQuery = "";
				}
				else if (m_strQuery.equals("BL_2P"))
				{
					strIn = strIn.replaceAll("\r", "");
					Log.i(TAG, "strIn=" + strIn);

					try
					{
						// 沒有 "/" 的回應不處理
						if (strIn.contains("/"))
						{
							String[] arrayTmp = strIn.split("/");

							// Any reply containing / ends the wait, and the part after the first /
							// is kept in m_strBL_Address_Received.
							m_strBL_Address_Received = arrayTmp[1];
							m_strQuery = "";
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "error=" + e.getMessage());
					}
				}

			}
		}
	};

	/**
	 * Shows the collected trace log. OK keeps it and Clean & Exit empties it, and both buttons
	 * close the dialog.
	 */
	private void show_tracelog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Trace Log");
		alert.setMessage(Common.g_strTraceLog);

		alert.setIcon(android.R.drawable.ic_dialog_info);

		alert.setPositiveButton("OK",
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
				}
			});

		alert.setNegativeButton("Clean & Exit",
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					Common.g_strTraceLog = "";
				}
			});

    	alert.show();
	}
}
