/*
 * Main screen of a Bluetooth light-switch controller. It remembers one selected device, connects
 * to it over an RFCOMM socket on a worker thread, queries its switches into the shared
 * Common.lstSwitchItem, and lets the user dim, group, hide, relink and rename them. Worker threads
 * report through handler_control, which updates buttons, dialogs and the list on the main thread.
 * Device replies arrive there as BT_CONTROL_RECEIVE and are routed by m_strQuery: a query method
 * sets it, sends, and polls until the handler clears it to "". Groups, hidden switches, user dim
 * values, nicknames and the active device persist in one SharedPreferences file, in indexed key
 * families tied to the device address.
 */
package net.jaldanix.LightControl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The active device lives in the four fields ending in 0. onCreate loads them from preferences and
 * onStop writes them back. Type "L" devices get switches, groups and the 2D pad. Type "X" devices
 * get one on/off item per port.
 */
public class Activity_Main extends Activity {
	private static final String TAG = "Main";

	/**
	 * Request codes for startActivityForResult. onActivityResult branches on them for discovery,
	 * the first-time-connection wizard and link editing.
	 */
	private static final int INTENT_ID_DISCOVERY = 0;
	private static final int INTENT_ID_FTC = 1;
	private static final int INTENT_ID_EDIT_LINK = 2;

	/**
	 * Opened in onCreate on Common.SETTING_PREF. Every stored key family used here lives in this
	 * file: groups, show flags, nicknames, verified addresses and user values.
	 */
	private SharedPreferences m_pref_settings;

	/**
	 * Positions of the items inside R.menu.main, used with getMenu().getItem(index) in the cmdMore
	 * handler. They must follow the item order of that menu resource, or the wrong items are
	 * hidden.
	 */
	public static final int MENU_NAME			= 0;
	public static final int MENU_RELINK			= 1;
	public static final int MENU_EDIT_LINK		= 2;
	public static final int MENU_TRACELOG		= 3;

	private static final boolean D = true;
	public static final int PERMISSION_BT_SCAN__NA = -1;
	public static final int PERMISSION_BT_SCAN__OK = 0;
	public static final int PERMISSION_BT_SCAN__REQUESTING = 1;
	/**
	 * Starts as NA and becomes OK only when both location permissions are already held, the
	 * platform is older than M, or every requested permission is granted. listener_find refuses to
	 * open discovery in any other state.
	 */
	private int m_nPermission_BluetoothScan = PERMISSION_BT_SCAN__NA;
	private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
	/**
	 * Format of the nickname last-update stamps. change_device_name_no_ask parses the stamps back
	 * with this same object to find the oldest slot, so stored stamps must keep this pattern.
	 */
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	Button cmdConnect, cmdFind, cmdSave, cmdName, cmdSelect, cmdAllOn, cmdAllOff;
	TextView txtWelcome, txtSwitchName;
	CheckBox chkAutoConnect;
	Button cmdTraceLog;
	TextView text_debug_command, text_debug_input;
	TextView m_text_debug_command2;
	/**
	 * Set by setBluetooth. onStop unregisters receiver_bluetooth only when this is true.
	 */
	private boolean m_bBluetoothDevice_OK = false;
	/** The listening SPP socket opened on resume; onStop closes it. */
	private BluetoothServerSocket m_btServerSocket = null;
	/**
	 * True while Activity_Discovery is open. onStop then keeps the link, and onActivityResult
	 * clears the flag.
	 */
	private boolean bInDiscovery = false;
	private boolean bInEditLink = false;
	/**
	 * m_nPorts is the item count for type "X" devices. m_strType selects the protocol path: "L" or
	 * "X". onCreate replaces both with stored values.
	 */
	private int m_nPorts = 0;
	private String m_strType = "X";
	private Context m_context = null;

	/**
	 * An empty m_strAddress0 means no device is selected. onCreate and onActivityResult clear it
	 * whenever the standard name equals R.string.NotSelected.
	 */
	private String m_strStdName0 = "";
	private String m_strAddress0 = "";
	private String m_strNickname0 = "";
	private boolean m_bVerified0 = false;

	private ListView m_lv_btList;

	LinearLayout layoutTop;
	Button cmdExpend, cmdInfo, cmdMore, cmdCancel;
	/**
	 * m_bJustVerified is a one-shot request for onResume to connect, set after a successful wizard
	 * on an "L" device. The pending flag is set for "X" devices instead and blocks auto-connect
	 * until a manual connect clears it.
	 */
	boolean m_bJustVerified = false;
	boolean m_bJustVerified_and_pending_auto_connect = false;
	/**
	 * Stays UI_DEFAULT until the expand button is used, then holds UI_FOLD or UI_EXPEND. onStart,
	 * onConfigurationChanged and show_select_mode read it to decide if the top panel shows in
	 * landscape.
	 */
	int nLandscape_UI = Common.UI_DEFAULT;

	/**
	 * Mirrors whether cmdName is enabled. The popup menu shows the rename item only when this is
	 * true.
	 */
	boolean m_bName = false;
	PopupMenu m_menu;

	LinearLayout m_layoutButtomFunction;
	Button cmdShow, cmdGroup, cmdSelectAll, cmdSelectNone;
	boolean m_bSelectMode = false;
	/**
	 * -1 means select mode is choosing show flags or a new group. Any other value is the number of
	 * the group being edited, set by BT_CONTROL_GROUP_SELECT.
	 */
	int m_nEditingGroup = -1;

	private boolean bInFTC = false;
	/**
	 * Updated on every SW reply chunk. query_device_info_l stops waiting once INTERVAL_SW_TIMEOUT
	 * ms pass with no new chunk.
	 */
	private long m_lTime_LastSW_received = 0;
	private final static long INTERVAL_SW_TIMEOUT = 1500;

	/**
	 * Items are matched by resource id here, not by the MENU_* positions used when hiding them.
	 */
	private PopupMenu.OnMenuItemClickListener listener_menu = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.menu_relink) {
				// An empty switch number relinks every switch on the device.
				relink_device("", true);
			} else if (item.getItemId() == R.id.menu_edit_link) {
				bInEditLink = true;
				Intent i = new Intent(Activity_Main.this, Activity_EditLink.class);
				startActivityForResult(i, INTENT_ID_EDIT_LINK);
			} else if (item.getItemId() == R.id.menu_tracelog) {
				show_tracelog();
			} else if (item.getItemId() == R.id.menu_name) {
				change_device_name_ask();
			} else if (item.getItemId() == R.id.menu_about) {
				show_info();
			}
			return true;
		}
	};

	private View.OnClickListener listener_find = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, " listener_find");

			// Without location permission, the handler explains the problem and leaves the current
			// connection untouched.
			if (m_nPermission_BluetoothScan != PERMISSION_BT_SCAN__OK) {
				showAlertDialog(getString(R.string.app_name), getString(R.string.NoLocationPrivilege));
				return;
			}

			// The link is dropped and the controls are disabled before discovery opens.
			// onActivityResult re-enables Connect only if a device is chosen.
			txtWelcome.setText("");
			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(false);
			cmdAllOff.setEnabled(false);
			cmdSelect.setEnabled(false);
			cmdName.setEnabled(false);
			m_bName = false;
			cmdSave.setEnabled(false);
			Common.BTDisconnect();

			bInDiscovery = true;
			Intent b = new Intent(Activity_Main.this, Activity_Discovery.class);
			startActivityForResult(b, INTENT_ID_DISCOVERY);
			Log.d("startActivityForResult", " end");
		}
	};

	/**
	 * Toggles the top panel and records the choice in nLandscape_UI, so later rotations and
	 * onStart restore the same state.
	 */
	private View.OnClickListener listener_cmdExpend = new View.OnClickListener() {
		public void onClick(View v) {
			if (layoutTop.getVisibility() == View.VISIBLE) {
				cmdExpend.setBackgroundResource(R.drawable.btn_expend);
				layoutTop.setVisibility(View.GONE);
				nLandscape_UI = Common.UI_FOLD;
			} else {
				cmdExpend.setBackgroundResource(R.drawable.btn_fold);
				layoutTop.setVisibility(View.VISIBLE);
				nLandscape_UI = Common.UI_EXPEND;
			}
		}
	};

	/**
	 * The times of the last three taps on the about text, oldest first. The triple-tap check in
	 * show_info shifts them.
	 */
	private long m_lClick1 = 0;
	private long m_lClick2 = 0;
	private long m_lClick3 = 0;

	/**
	 * One handler for the select-mode buttons, Group, Cancel and All On/Off, told apart by
	 * comparing v with each button field.
	 */
	private View.OnClickListener listener_general = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == cmdSelect) {
				if (m_bSelectMode) {
					show_select_mode(false);
				} else {
					// A fresh selection is not a group edit. cmdShow gets back its Show label,
					// which group editing replaces with Delete.
					m_nEditingGroup = -1;
					show_select_mode(true);
					cmdShow.setText(getString(R.string.textShow));
				}
			} else if (v == cmdSelectAll) {
				// Group rows are skipped, so select all and select none only touch real switches.
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (!Common.lstSwitchItem.get(i).getGroup()) {
						Common.lstSwitchItem.get(i).setSelected(true);
					}
				}
				m_fsa1_l.notifyDataSetChanged();
			} else if (v == cmdSelectNone) {
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (!Common.lstSwitchItem.get(i).getGroup()) {
						Common.lstSwitchItem.get(i).setSelected(false);
					}
				}
				m_fsa1_l.notifyDataSetChanged();
			} else if (v == cmdShow) {
				Log.d(TAG, "cmdShow");

				// Show flags are kept per device as SHOW_MOTHER (address), SHOW_INDEX (switch
				// numbers) and SHOW_VALUE (1 or 0 per number). For example, switches 1, 2 and 3
				// with only 2 unselected give "1,2,3," and "1,0,1,".
				if (m_nEditingGroup == -1) {
					int nSize = m_pref_settings.getInt(Common.SHARED_MSG_SHOW_SIZE, 0);
					int nPos = -1;
					String strTmp0 = "";
					for (int i = 0; i < nSize; i++) {
						strTmp0 = m_pref_settings.getString(Common.SHARED_MSG_SHOW_MOTHER + i, "");
						if (strTmp0.equals(m_strAddress0)) {
							nPos = i;
							break;
						}
					}

					// An address with no entry yet takes the next free index, and the size is
					// committed at once.
					if (nPos == -1) {
						nPos = nSize;
						nSize++;
						m_pref_settings.edit().putInt(Common.SHARED_MSG_SHOW_SIZE, nSize).commit();
					}
					String strIndex = "", strValue = "";
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (!Common.lstSwitchItem.get(i).getGroup()) {
							strIndex += Common.lstSwitchItem.get(i).getswitchno() + ",";
							if (Common.lstSwitchItem.get(i).getSelected()) {
								Common.lstSwitchItem.get(i).setShow(true);
								strValue += "1,";
							} else {
								Common.lstSwitchItem.get(i).setShow(false);
								strValue += "0,";
							}
						}
					}
					m_pref_settings.edit()
							.putString(Common.SHARED_MSG_SHOW_MOTHER + nPos, m_strAddress0)
							.putString(Common.SHARED_MSG_SHOW_INDEX + nPos, strIndex)
							.putString(Common.SHARED_MSG_SHOW_VALUE + nPos, strValue)
							.commit();

					// Leaving select mode calls read_show, which applies the flags just written.
					show_select_mode(false);
				} else {
					// In group-edit mode cmdShow is labelled delete. It removes the edited group
					// by name through BT_CONTROL_GROUP_DELETE, which rewrites the stored group list.
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (Common.lstSwitchItem.get(i).getGroup()) {
							if (Common.lstSwitchItem.get(i).getswitchno() == m_nEditingGroup) {
								// remove the edited group
								Message m = new Message();
								m.what = Common.BT_CONTROL_GROUP_DELETE;
								m.obj = Common.lstSwitchItem.get(i).getName();
								handler_control.sendMessage(m);
								m_nEditingGroup = -1;
								show_select_mode(false);
								break;
							}
						}
					}
				}
			} else if (v == cmdGroup) {
				int nCount = 0;
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (!Common.lstSwitchItem.get(i).getGroup()) {
						if (Common.lstSwitchItem.get(i).getSelected()) {
							nCount++;
						}
					}
				}
				// An empty selection creates or changes nothing; the alert appears and select mode
				// stays on.
				if (nCount == 0) {
					m_nEditingGroup = -1;
					showAlertDialog(getString(R.string.app_name),
							getString(R.string.lblNothingSelected));
					return;
				}

				String strName = "", strMember = "";

				// Editing keeps the group's number and name and replaces its member list with the
				// current selection.
				if (m_nEditingGroup != -1) {
					int nPos = -1;

					Item_Switch editedGroupItem = null;
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (Common.lstSwitchItem.get(i).getGroup()) {
							if (Common.lstSwitchItem.get(i).getswitchno() == m_nEditingGroup) {
								nPos = i;
								strName = Common.lstSwitchItem.get(nPos).getName();
								m_nEditingGroup = Common.lstSwitchItem.get(nPos).getswitchno();

								editedGroupItem = Common.lstSwitchItem.get(i);
								break;
							}
						}
					}
					if (nPos == -1) {
						Log.e(TAG, "m_nEditingGroup not found, why?");
						return;
					}

					editedGroupItem.getGroupMemberList().clear();
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (!Common.lstSwitchItem.get(i).getGroup()) {
							if (Common.lstSwitchItem.get(i).getSelected()) {
								editedGroupItem.getGroupMemberList().add(Common.lstSwitchItem.get(i).getswitchno());
								strMember += Common.lstSwitchItem.get(i).getswitchno() + ",";
							}
						}
					}
				} else {
					// A new group gets one more than the highest group number in the list. With
					// groups 1 and 3 present, the new one is 4, named R.string.textGroup plus "
					// 4".
					int nMaxNo = 0;
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (Common.lstSwitchItem.get(i).getGroup()) {
							if (Common.lstSwitchItem.get(i).getswitchno() > nMaxNo) {
								nMaxNo = Common.lstSwitchItem.get(i).getswitchno();
							}
						}
					}
					m_nEditingGroup = nMaxNo + 1;
					strName = getString(R.string.textGroup) + " " + (m_nEditingGroup);

					Item_Switch newSwitchItem =
							new Item_Switch(strName, "", false, m_nEditingGroup);
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (!Common.lstSwitchItem.get(i).getGroup()) {
							if (Common.lstSwitchItem.get(i).getSelected()) {
								newSwitchItem.getGroupMemberList().add(Common.lstSwitchItem.get(i).getswitchno());
								strMember += Common.lstSwitchItem.get(i).getswitchno() + ",";
							}
						}
					}
					// Inserted at the front, so groups are listed above switches.
					Common.lstSwitchItem.add(0, newSwitchItem);
				}

				// The stored entry is found by address and group name, not by number; with no
				// match it is appended. strMember lists the member numbers, for example "2,5,6,".
				int nSize = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
				Log.i(TAG, "READ: group size=" + nSize + ", m_strAddress0=" + m_strAddress0);
				int nPos = -1;
				String strTmp0 = "";
				for (int i = 0; i < nSize; i++) {
					Log.i(TAG, "  " + i + ", addr=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "")
							+ ", idx=" + m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1)
							+ ", name=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "")
							+ ", member=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, ""));
					strTmp0 = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "");
					String strTmp1 = m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "");
					if (strTmp0.equals(m_strAddress0) && strTmp1.equals(strName)) {
						nPos = i;
						break;
					}
				}
				if (nPos == -1) {
					nPos = nSize;
					nSize++;
				}
				m_pref_settings.edit()
						.putInt(Common.SHARED_MSG_GROUP_SIZE, nSize)
						.putString(Common.SHARED_MSG_GROUP_MOTHER + nPos, m_strAddress0)
						.putInt(Common.SHARED_MSG_GROUP_INDEX + nPos, m_nEditingGroup)
						.putString(Common.SHARED_MSG_GROUP_NAME + nPos, strName)
						.putString(Common.SHARED_MSG_GROUP_MEMBER + nPos, strMember)
						.commit();
				Log.i(TAG, "SAVE: group size=" + nSize + ", nPos=" + nPos + ", name=" + strName + ", member=" + strMember);
				for (int i = 0; i < nSize; i++) {
					Log.i(TAG, "  " + i + ", addr=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "")
							+ ", idx=" + m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1)
							+ ", name=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "")
							+ ", member=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, ""));
				}

				m_nEditingGroup = -1;
				show_select_mode(false);
			} else if (v == cmdCancel) {
				show_select_mode(false);
			} else if (v == cmdAllOn) {
				// Type "L": one broadcast command. Each switch's UI level is reset to its last
				// device level, and the SW answer then refreshes the list.
				if(m_strType.equals("L")) {
					Common.BTSend("SW=FF\r");
					if (m_fsa1_l != null) {
						for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
							if (!Common.lstSwitchItem.get(i).getGroup()) {
								Common.lstSwitchItem.get(i).setSwitchProcess_UI(Common.lstSwitchItem.get(i).getSwitchProcess_Device());
							}
						}
						// refresh the list after the SW query has been answered
						handler_control.sendEmptyMessage(Common.BT_CONTROL_WAIT_SW_THEN_REFRESH_SWITCHLIST);

						// The wait message is queued before this query is sent. Its wait thread is
						// therefore already watching m_strQuery when the answer reaches the
						// handler.
						Common.BTSend("SW=?\r\r");
					}
				}
				else {
					// Other types get one command per list item, numbered from 1 by list position,
					// with a 250 ms pause between sends.
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						Common.BTSend("SW" + (i + 1) + "=0xFF\r");
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (v == cmdAllOff) {
				// All Off sets every UI level to 0 locally and sends no follow-up query.
				if(m_strType.equals("L")) {
					Common.BTSend("SW=00\r");
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						if (!Common.lstSwitchItem.get(i).getGroup()) {
							Common.lstSwitchItem.get(i).setSwitchProcess_UI(0);
						}
					}
					if (m_fsa1_l != null) {
						m_fsa1_l.notifyDataSetChanged();
					}
				}
				else {
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						Common.BTSend("SW" + (i + 1) + "=0x00\r");
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	};

	private View.OnClickListener listener_connect = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "listener_connect, m_strAddress0=" + m_strAddress0);

			// Unverified devices go through the first-time-connection wizard unless trace mode is
			// on. The wizard gets the nickname, or the standard name when there is no nickname.
			// Its result returns under INTENT_ID_FTC.
			if ((m_bVerified0 != true) && (Common.g_bTraceMode != true)) {
				bInFTC = true;
				Intent i = new Intent(Activity_Main.this, Settings_Wizard_First_Time_Connection.class);
				i.putExtra("TYPE", m_strType);
				i.putExtra("ADDRESS", m_strAddress0);
				if (m_strNickname0.equals(""))
					i.putExtra("NAME", m_strStdName0);
				else
					i.putExtra("NAME", m_strNickname0);
				startActivityForResult(i, INTENT_ID_FTC);
			} else {
				// A manual connect clears the pending flag, so later resumes may auto-connect
				// again.
				m_bJustVerified_and_pending_auto_connect = false;
				cmdConnect.setEnabled(false);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSelect.setEnabled(false);
				cmdSave.setEnabled(false);
				cmdFind.setEnabled(false);
				Common.BTDisconnect();
				// The list is emptied so connect_BT can rebuild it from scratch.
				clearSwitchItem();

				if (m_strAddress0.equals("")) {
					txtWelcome.setText(R.string.msgNothingToConnect);
				} else {
					txtWelcome.setText(R.string.msgConnecting);

					// The stamp of this device's nickname slot is refreshed. When all slots are
					// full, change_device_name_no_ask reuses the slot with the oldest stamp, so a
					// device used recently keeps its slot.
					if(m_strNickname0.equals("")==false) {
						Date date = new Date();
						boolean bFound = false;
						for (int i = 0; i < Common.MAX_NICKNAME; i++) {
							if (Common.m_strAddress[i].equals(m_strAddress0)) {
								Common.m_strLastUpdate[i] = m_sdf.format(date);
								m_pref_settings.edit().putString(Common.SHARED_MSG_LASTUPDATE + i, Common.m_strLastUpdate[i]).commit();
								bFound = true;
								break;
							}
						}
						Log.i(TAG, "bFound=" + bFound);
						if (bFound == false) {
							Log.e("", "Why not found?");
						}
					}

					progressDialog_connect.setMessage(getString(R.string.msgConnecting));
					progressDialog_connect.show();
					// The connect dialog's cancel listener interrupts this thread and sets
					// isCanceled.
					mthread_connect_BT = new Thread(connect_BT);
					mthread_connect_BT.start();
				}
			}
		}
	};

	/**
	 * Worker for a connect. It retries up to 3 times for a paired device and 6 for an unpaired
	 * one, then queries the device and reports through handler_control. isConnecting guards
	 * against a second start and is cleared on every exit path.
	 */
	public Runnable connect_BT = new Runnable() {
		public void run() {
			Log.d(TAG, "connect_BT start..., addr=" + m_strAddress0 + ", isConnecting=" + isConnecting);
			if (isConnecting) {
				Log.d(TAG, "-- already in connecting process, exit");
				return;
			}
			isConnecting = true;
			isCanceled = false;

			int nStatus = -1;
			int nRetry;
			int nSleepCounter;
			final int RETRY_TIME_HAVE_PAIR = 3;
			final int RETRY_TIME_NO_PAIR = 6;
			int nMaxRetry;
			// The retry limit is fixed from the pairing state before the first attempt.
			if (Common.isPaired(m_strAddress0)) {
				nMaxRetry = RETRY_TIME_HAVE_PAIR;
			} else {
				nMaxRetry = RETRY_TIME_NO_PAIR;
			}
			for (nRetry = 1; nRetry <= nMaxRetry; nRetry++) {
				if (isCanceled) {
					break;
				}
				Log.i(TAG, "===========================================");
				Log.i(TAG, "connetTime=" + nRetry + ", started");

				// Any previous link is closed before each new socket is opened.
				Common.BTDisconnect();

				// The attempt number travels as text, and the handler adds "attempt n" to the
				// dialog from the second attempt on. Unpaired devices get the pairing message
				// instead.
				if (Common.isPaired(m_strAddress0)) {
					Message m = new Message();
					m.what = Common.BT_CONNECTION_CONNECTING;
					m.obj = "" + nRetry;
					handler_control.sendMessage(m);
				} else {
					handler_control.sendEmptyMessage(Common.BT_CONNECTION_NEED_PAIRING);
				}

				Log.i(TAG, "3");
				try {
					// Errors while creating the socket are only logged here; the connect step
					// below then decides whether the attempt succeeded.
					Common.m_btdevice = Common.mBluetoothAdapter.getRemoteDevice(m_strAddress0);
					Common.btSocket = Common.m_btdevice.createRfcommSocketToServiceRecord(Common.BT_UUID);
				} catch (Exception e) {
					Log.e(TAG, "連接失敗1, error=" + e.getMessage());
				}

				Log.i(TAG, "4");
				try {
					Common.btSocket.connect();
					Log.d(TAG, "連接OK-2a");

					Common.outStream = Common.btSocket.getOutputStream();
					Log.d(TAG, "連接OK-2b");

					Common.inStream = Common.btSocket.getInputStream();
					Log.d(TAG, "連接OK-2c");

					// On success the streams are stored in Common and the retry loop ends with
					// nStatus at OK.
					nStatus = Common.BT_CONNECTION_OK;
					break;
				} catch (Exception e) {
					Log.e(TAG, "連接失敗2, error=" + e.getMessage());
				}

				Log.i(TAG, "5");
				Log.i(TAG, "--- waiting pairing... start");
				// Only an unpaired device waits after a failed attempt, with up to five 1 s sleeps
				// that end early on cancel or bonding. Six unpaired attempts can therefore take
				// about 30 s of waiting in all.
				if (!Common.isPaired(m_strAddress0)) {
					for (nSleepCounter = 0; nSleepCounter < 5; nSleepCounter++) {
						if (isCanceled) {
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.e(TAG, "sleep(), " + e.getMessage());
						}

						if (Common.isPaired(m_strAddress0)) {
							break;
						}
					}
				}
				Log.i(TAG, "--- waiting pairing... end");
				Log.i(TAG, "6");

				Log.i(TAG, "-------------------------------------------");
				// Each failed attempt leaves nStatus at CANNOT_CONNECT, so running out of retries
				// reports that code.
				nStatus = Common.BT_CONNECTION_CANNOT_CONNECT;
			}

			// After a cancel the thread exits without messages, since the cancel listener has
			// already reset the UI.
			if (isCanceled) {
				Log.i(TAG, "exit thread-1");
				isConnecting = false;
				return;
			}

			Log.d(TAG, "connection result: nStatus=" + nStatus + " (" + Common.BT_CONNECTION_OK + "=OK)");
			if (nStatus != Common.BT_CONNECTION_OK) {
				Common.BTDisconnect();
				handler_control.sendEmptyMessage(nStatus);
				isConnecting = false;
				return;
			}

			handler_control.sendEmptyMessage(Common.BT_CONNECTION_QUERY_DEVICE);

			if (isCanceled) {
				Log.i(TAG, "exit thread-3");
				isConnecting = false;
				return;
			}

			// The reader is started before any query is sent, because the query methods wait for
			// handler_control to clear m_strQuery on BT_CONTROL_RECEIVE.
			Common.start_inStream_listener(handler_control);
			boolean bQuerySuccess = true;

			// Order matters: the switches come from the query first, then stored groups are added
			// in front, and only then are show flags and user values matched to switch numbers.
			if(m_strType.equals("L")) {
				bQuerySuccess = query_device_info_l();
				if (bQuerySuccess == true) {
					read_group();
					read_show();
					read_user_defined_value();
				}
			}
			else if(m_strType.equals("X")) {
				// "X" items are created first, one per port, because the XSW reply sets the item
				// at port number minus one.
				for (int i2 = 1; i2 <= m_nPorts; i2++)
					Common.lstSwitchItem.add(new Item_Switch(getString(R.string.textDevice) + " " + (i2), m_strAddress0, false, i2, 0, -1));

				bQuerySuccess = query_device_info_x();
			}

			// A device is recorded with its display name only after a successful query. SHOW_ITEM
			// follows OK and attaches the adapter for the list.
			if (bQuerySuccess == true) {
				if(m_strNickname0.equals(""))
					Common.save_WasConnected(m_strAddress0, m_strStdName0);
				else
					Common.save_WasConnected(m_strAddress0, m_strNickname0);
				handler_control.sendEmptyMessage(Common.BT_CONNECTION_OK);
				handler_control.sendEmptyMessage(Common.BT_CONTROL_SHOW_ITEM);
			} else {
				Common.BTDisconnect();

				nStatus = Common.BT_CONNECTION_CANNOT_CONNECT;

				handler_control.sendEmptyMessage(nStatus);
			}

			progressDialog_connect.dismiss();

			isConnecting = false;
		}
	};

	/**
	 * The reply currently awaited: "" for none, or "SW", "ID", "VE", "LK" or "XSW" plus a port
	 * number. Query code sets it before sending. The BT_CONTROL_RECEIVE branch, or build_list for
	 * SW, resets it to "", and the waiting loops poll for that.
	 */
	public String m_strQuery = "";
	public String m_strQuery_Value() {
		return m_strQuery;
	}
	/**
	 * Holds partial SW and LK replies until they are parsed.
	 */
	String m_strBT_Received;
	private Handler handler_control = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The log line casts msg.obj to String, so every message posted here must carry a
			// String or null as obj.
			Log.i(TAG, "handler_control, what=" + msg.what + ", msg.obj=" + (String)msg.obj);

			if (msg.what == Common.BT_CONNECTION_OK) {
				Log.d(TAG, "BT_CONNECTION_OK");
				cmdConnect.setEnabled(false);
				// Select mode and groups exist only for type "L".
				if(m_strType.equals("L") == true)
					cmdSelect.setEnabled(true);
				cmdAllOn.setEnabled(true);
				cmdAllOff.setEnabled(true);
				cmdName.setEnabled(true);
				m_bName = true;
				cmdSave.setEnabled(true);
				cmdFind.setEnabled(true);
				txtWelcome.setText(R.string.msgConnected);
			} else if (msg.what == Common.BT_CONNECTION_CANNOT_CONNECT) {
				Log.d(TAG, "BT_CONNECTION_CANNOT_CONNECT");
				cmdConnect.setEnabled(true);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSelect.setEnabled(false);
				cmdSave.setEnabled(false);
				cmdFind.setEnabled(true);
				txtWelcome.setText(R.string.msgCanNoConnect);
				clearSwitchItem();

				progressDialog_connect.dismiss();
			} else if (msg.what == Common.BT_CONNECTION_CANNOT_OPEN) {
				Log.d(TAG, "BT_CONNECTION_CANNOT_OPEN");
				cmdConnect.setEnabled(true);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSelect.setEnabled(false);
				cmdSave.setEnabled(false);
				cmdFind.setEnabled(true);
				txtWelcome.setText(R.string.msgCanNoOpen);
				clearSwitchItem();

				progressDialog_connect.dismiss();
			} else if (msg.what == Common.BT_CONNECTION_NOT_CONNECTED) {
				Log.d(TAG, "BT_CONNECTION_NOT_CONNECTED");
				// Ignored while a connect or relink runs, so a disconnect during retries or
				// relinking does not clear the list being built.
				if (isConnecting || isRelinking) {
					return;
				}
				Log.d(TAG, "BT_CONNECTION_NOT_CONNECTED-2");

				cmdConnect.setEnabled(true);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSelect.setEnabled(false);
				cmdSave.setEnabled(false);
				cmdFind.setEnabled(true);
				txtWelcome.setText(R.string.msgNotconnected);
				clearSwitchItem();
			} else if (msg.what == Common.BT_CONNECTION_NEED_PAIRING) {
				Log.d(TAG, "BT_CONNECTION_NEED_PAIRING");
				progressDialog_connect.setMessage(getString(R.string.msgWaitingPairing));
			} else if (msg.what == Common.BT_CONNECTION_CONNECTING) {
				Log.d(TAG, "BT_CONNECTION_CONNECTING");
				txtWelcome.setText(R.string.msgConnecting);
				progressDialog_connect.setMessage(getString(R.string.msgConnecting));

				int nTime = 1;
				try {
					// A missing or bad attempt number counts as the first attempt.
					nTime = msg.obj == null ? 1 : Integer.parseInt((String)msg.obj);
				} catch (Exception e) {
					Log.e(TAG, "str1 error=" + e.getMessage());
				}
				if (nTime == 1) {
					progressDialog_connect.setMessage(getString(R.string.msgConnecting));
				} else {
					progressDialog_connect.setMessage(getString(R.string.msgConnecting) + "\n"
							+ getString(R.string.connection_times1) + " "
							+ nTime + " " + getString(R.string.connection_times2));
				}
			} else if (msg.what == Common.BT_CONNECTION_QUERY_DEVICE) {
				Log.d(TAG, "BT_CONNECTION_QUERY_DEVICE");
				progressDialog_connect.setMessage(getString(R.string.msgQuerying));
			} else if (msg.what == Common.BT_CONTROL_SHOW_ITEM) {
				Log.d(TAG, "BT_CONTROL_SHOW_ITEM");

				// A new adapter is built for each connection and given handler_control, so its
				// rows can post messages back to this handler.
				if(m_strType.equals("X")) {
					m_fsa1_x = new Adapter_SwitchList_x(Activity_Main.this, R.layout.bt_control_row_x, Common.lstSwitchItem, m_strAddress0, handler_control);
					m_lv_btList.setAdapter(m_fsa1_x);
				}
				else if(m_strType.equals("L")) {
					m_fsa1_l = new Adapter_SwitchList_l(Activity_Main.this, R.layout.bt_control_row_l, Common.lstSwitchItem, m_strAddress0, handler_control);
					m_lv_btList.setAdapter(m_fsa1_l);
				}
				m_lv_btList.setVisibility(View.VISIBLE);
			} else if (msg.what == Common.BT_CONTROL_2D_SHOW) {
				Log.d(TAG, "BT_CONTROL_2D_SHOW");
				// obj is the switch or group number as decimal text.
				show_LevelControl_2D(Integer.parseInt((String)msg.obj), false);
			} else if (msg.what == Common.BT_CONTROL_GROUP_2D_SHOW) {
				Log.d(TAG, "BT_CONTROL_GROUP_2D_SHOW");
				show_LevelControl_2D(Integer.parseInt((String)msg.obj), true);
			} else if (msg.what == Common.BT_CONTROL_2D_SEND) {
				Log.d(TAG, "BT_CONTROL_2D_SEND");

				// obj is "switch,tone,level", padded with ",1,0,0" so missing fields parse as
				// defaults. "3,40,75" gives switch 3, tone 40, level 75; "3" alone gives tone 1
				// and level 0.
				String strTmp = (String)msg.obj + ",1,0,0";
				String[] arrayTmp = strTmp.split(",");
				int nSwitchNo = Integer.parseInt(arrayTmp[0]);
				int nTone = Integer.parseInt(arrayTmp[1]);
				int nLevel = Integer.parseInt(arrayTmp[2]);
				// The switch number goes through Common.hex2. A level of 0 is sent as a plain 0,
				// and other levels and the tone go through Common.hexTrans.
				if(nLevel == 0)
					Common.BTSend("SW" + Common.hex2(nSwitchNo) + "=0," + Common.hexTrans(nTone, false) + "\r");
				else
					Common.BTSend("SW" + Common.hex2(nSwitchNo) + "=" + Common.hexTrans(nLevel, false) +
							"," + Common.hexTrans(nTone, false) + "\r");

				// The values are also stored as the switch's user values, which
				// write_user_defined_value saves and show_LevelControl_2D starts from.
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (!Common.lstSwitchItem.get(i).getGroup()) {
						if (Common.lstSwitchItem.get(i).getswitchno() == nSwitchNo) {
							Common.lstSwitchItem.get(i).setSwitchProcess_User(nLevel);
							Common.lstSwitchItem.get(i).setTone_User(nTone);
							break;
						}
					}
				}
			} else if (msg.what == Common.BT_CONTROL_GROUP_2D_SEND) {
				// group 2D send: consecutive member numbers are sent as one range command
				// The commands go out on Common.g_executorSend, as their 200 ms pauses would hold
				// this thread.
				final String strObj = (String) msg.obj;
				Common.g_executorSend.execute(new Runnable() {
					public void run() {
						String strTmp = strObj + ",1,0,0";
						String[] arrayTmp = strTmp.split(",");
						int nGroupNo = Integer.parseInt(arrayTmp[0]);
						int nTone = Integer.parseInt(arrayTmp[1]);
						int nLevel = Integer.parseInt(arrayTmp[2]);

						int nPos = -1;
						for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
							if (Common.lstSwitchItem.get(i).getGroup()) {
								if (Common.lstSwitchItem.get(i).getswitchno() == nGroupNo) {
									nPos = i;
									break;
								}
							}
						}
						if (nPos == -1) {
							Log.e(TAG, "group no found, why? nSwitchNo=" + nGroupNo);
							return;
						}

						int nSwitchNo;
						int nCurrent0 = -1, nCurrent1 = -1;

						for (int i = 0; i < Common.lstSwitchItem.get(nPos).getGroupMemberList().size(); i++) {
							nSwitchNo = Common.lstSwitchItem.get(nPos).getGroupMemberList().get(i);

							for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
								if (!Common.lstSwitchItem.get(j).getGroup()) {
									if (Common.lstSwitchItem.get(j).getswitchno() == nSwitchNo) {
										Common.lstSwitchItem.get(j).setSwitchProcess_User(nLevel);
										Common.lstSwitchItem.get(j).setTone_User(nTone);
										break;
									}
								}
							}

							// Members that follow each other by +1 merge into one run. Members
							// 1,2,3,5 give a range command for 1 to 3, a 200 ms pause, and after
							// the loop a single command for 5. Runs form only along the
							// member-list order.
							if (nCurrent0 == -1) {
								nCurrent0 = nSwitchNo;
							} else if (nSwitchNo != 1 + nCurrent1) {
								if (nCurrent0 == nCurrent1) {
									if (nLevel == 0)
										Common.BTSend("SW" + Common.hex2(nCurrent0) + "=0," + Common.hexTrans(nTone, false) + "\r");
									else
										Common.BTSend("SW" + Common.hex2(nCurrent0) + "=" + Common.hexTrans(nLevel, false) +
												"," + Common.hexTrans(nTone, false) + "\r");
								} else {
									if (nLevel == 0)
										Common.BTSend("SW=0," + Common.hexTrans(nTone, false) +
												",,," + Integer.toHexString(nCurrent0).toUpperCase() +
												"," + Integer.toHexString(nCurrent1).toUpperCase() + "\r");
									else
										Common.BTSend("SW=" + Common.hexTrans(nLevel, false) +
												"," + Common.hexTrans(nTone, false) +
												",,," + Integer.toHexString(nCurrent0).toUpperCase() +
												"," + Integer.toHexString(nCurrent1).toUpperCase() + "\r");
								}
								try {
									// 200 ms between commands.
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								nCurrent0 = nSwitchNo;
							}
							nCurrent1 = nSwitchNo;
						}
						// The last run is never sent inside the loop, so it goes out here as one
						// switch or as a range.
						if (nCurrent0 == nCurrent1) {
							if (nLevel == 0)
								Common.BTSend("SW" + Common.hex2(nCurrent0) + "=0," + Common.hexTrans(nTone, false) + "\r");
							else
								Common.BTSend("SW" + Common.hex2(nCurrent0) + "=" + Common.hexTrans(nLevel, false) +
										"," + Common.hexTrans(nTone, false) + "\r");
						} else {
							if (nLevel == 0)
								Common.BTSend("SW=0," + Common.hexTrans(nTone, false) +
										",,," + Integer.toHexString(nCurrent0).toUpperCase() +
										"," + Integer.toHexString(nCurrent1).toUpperCase() + "\r");
							else
								Common.BTSend("SW=" + Common.hexTrans(nLevel, false) +
										"," + Common.hexTrans(nTone, false) +
										",,," + Integer.toHexString(nCurrent0).toUpperCase() +
										"," + Integer.toHexString(nCurrent1).toUpperCase() + "\r");
						}
					}
				});
			} else if (msg.what == Common.BT_CONTROL_EXPECTING_SW) {
				// Prepares the SW collector for a reply without starting a wait thread or a
				// refresh.
				m_strQuery = "SW";
				m_strBT_Received = "";
			} else if (msg.what == Common.BT_CONTROL_WAIT_SW_THEN_REFRESH_SWITCHLIST) {
				m_strQuery = "SW";
				m_strBT_Received = "";

				new Thread(new Runnable() {
					public void run() {
						// Waits at most 9 × 250 ms, about 2.25 s, and stops early only if
						// m_strQuery changes from "SW", as a later command or leaving the screen
						// makes it. An answer still awaited after the wait is parsed
						// into the list on the main thread, where build_list also clears
						// m_strQuery, and BT_CONTROL_REFRESH_SWITCHLIST always follows, so the
						// list is redrawn.
						for (int i = 0; i <= 8; i++) {
							if (!m_strQuery.equals("SW")) {
								break;
							}
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Log.i(TAG, "Waiting SW...");
						}
						Log.i(TAG, "Waiting SW... end");
						// build_list runs through the same handler queue as BT_CONTROL_RECEIVE,
						// after any chunks queued before it. The refresh message is queued after
						// it and so follows the parse.
						handler_control.post(new Runnable() {
							public void run() {
								if (m_strQuery.equals("SW"))
									build_list();
							}
						});
						handler_control.sendEmptyMessage(Common.BT_CONTROL_REFRESH_SWITCHLIST);
					}
				}
				).start();
			} else if (msg.what == Common.BT_CONTROL_REFRESH_SWITCHLIST) {
				// Needs the adapter of the current type, which BT_CONTROL_SHOW_ITEM creates.
				if(m_strType.equals("L")) {
					m_fsa1_l.notifyDataSetChanged();
				}
				else
				if(m_strType.equals("X")) {
					m_fsa1_x.notifyDataSetChanged();
				}
			} else if (msg.what == Common.BT_CONTROL_RECEIVE) {
				String strIn = (String) msg.obj;

				Log.i(TAG, "BT_CONTROL_RECEIVE, m_strQuery=" + m_strQuery + ", strIn=" + strIn);

				// Every received chunk is added to the trace log with CR shown as "<CR>". Sent
				// commands arrive as BT_CONTROL_SHOW_DEBUG and are logged with "++".
				Common.g_strTraceLog += "--- " + strIn.replaceAll("\r", "<CR>") + "\n";

				// An LK reply is collected until a chunk ends with CR. It is then split on ";",
				// and the hex number before "/" in each entry marks that switch as present.
				// "01/..;03/.." keeps switches 1 and 3 and drops every other item not already
				// marked present.
				if (m_strQuery.equals("LK")) {
					String strTmp = strIn.substring(strIn.length() - 1, strIn.length()).replaceAll("\r", "<CR>");
					Log.i(TAG, "strIn=" + strIn + ", strLast=" + strTmp);
					if (strTmp.equals("<CR>")) {
						m_strBT_Received += strIn.replaceAll("\r", "");
						Log.i(TAG, "m_strBT_Received=" + m_strBT_Received);

						String[] arrayTmp = m_strBT_Received.split(";");
						int n1;
						for (int i = 0; i < arrayTmp.length; i++) {
							Log.i(TAG, "arrayTmp[" + i + "]=" + arrayTmp[i]);
							try {
								String[] arrayTmp1 = arrayTmp[i].split("/");
								n1 = Integer.parseInt(arrayTmp1[0], 16);
								for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
									Log.i(TAG, "  " + j + ", n1=" + n1 + ", DevNo=" + Common.lstSwitchItem.get(j).getswitchno() + ", group=" + Common.lstSwitchItem.get(j).getGroup());
									if (!Common.lstSwitchItem.get(j).getGroup()) {
										if (n1 == Common.lstSwitchItem.get(j).getswitchno()) {
											Common.lstSwitchItem.get(j).setExist(true);
											Log.i(TAG, "    found!");
											break;
										}
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "error=" + e.getMessage());
							}
						}
						// The scan runs from the end, so removing an item does not shift the items
						// still to be checked.
						for (int i = Common.lstSwitchItem.size() - 1; i >= 0; i--) {
							if (!Common.lstSwitchItem.get(i).getExist()) {
								Common.lstSwitchItem.remove(i);
							}
						}
						for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
							Log.i(TAG, i + ", DevNo=" + Common.lstSwitchItem.get(i).getswitchno() + ", name=" + Common.lstSwitchItem.get(i).getName() + ", exist=" + Common.lstSwitchItem.get(i).getExist());
						}

						m_strQuery = "";
					} else {
						m_strBT_Received += strIn;
					}
				} else if (m_strQuery.equals("SW")) {
					// SW chunks are joined with ";" after CR is removed, and each chunk renews the
					// quiet-period timestamp. Parsing waits for build_list, so m_strQuery stays
					// "SW" until then. Other types ignore SW chunks here.
					if(m_strType.equals("L")) {
						String strTmp = strIn.substring(strIn.length() - 1, strIn.length()).replaceAll("\r", "<CR>");
						Log.i(TAG, "strIn=" + strIn + ", strLast=" + strTmp);
						m_strBT_Received += (m_strBT_Received.equals("") ? "" : ";") + strIn.replaceAll("\r", "");
						Log.i(TAG, "m_strBT_Received=[" + m_strBT_Received + "]");
						m_lTime_LastSW_received = System.currentTimeMillis();
					}
				} else if (m_strQuery.equals("ID")) {
					Log.i(TAG, "strIn=" + strIn);
					String[] arrayTmp = strIn.split(";");
					Log.i(TAG, "arrayTmp.length=" + arrayTmp.length);
					int n1;
					String str1, str2;
					for (int i = 0; i < arrayTmp.length; i++) {
						try {
							arrayTmp[i] += "/";
							String[] arrayTmp1 = arrayTmp[i].split("/");
							n1 = Integer.parseInt(arrayTmp1[0], 16);
							str1 = arrayTmp1[1];
							Log.i(TAG, "n1=" + n1 + ", str1=" + str1);

							if (!str1.equals("")) {
								String[] arrayTmp2 = (str1 + ",").split(",");
								str2 = arrayTmp2[1].trim();
								Log.i(TAG, "str2=" + str2);

								if (!str2.equals("")) {
									for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
										if (!Common.lstSwitchItem.get(j).getGroup()) {
											if (n1 == Common.lstSwitchItem.get(j).getswitchno()) {
												Log.i(TAG, "restore name, n=" + n1 + ", name=" + str2);
												Common.lstSwitchItem.get(j).setName(str2);
												break;
											}
										}
									}
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "error=" + e.getMessage());
						}
					}
					for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
						Log.i(TAG, i + ", DevNo=" + Common.lstSwitchItem.get(i).getswitchno() + ", name=" + Common.lstSwitchItem.get(i).getName() + ", exist=" + Common.lstSwitchItem.get(i).getExist());
					}

					m_strQuery = "";
				} else if ((m_strQuery.length() >= 3) && ((m_strQuery.startsWith("XSW")))) {
					if(m_strType.equals("X")) {
						String strTmp = strIn.replaceAll("\r", "<CR>");
						int n = Integer.parseInt(m_strQuery.substring(3, 4));
						Log.i(TAG, "strTmp=" + strTmp + ", n=" + n);
						if (strTmp.equals("0xFF<CR>"))
							Common.lstSwitchItem.get(n - 1).setSwitchProcess_UI(100);
						else if (strTmp.equals("0x00<CR>"))
							Common.lstSwitchItem.get(n - 1).setSwitchProcess_UI(0);
						m_strQuery = "";
					}
				} else if (m_strQuery.equals("VE")) {
					try {
						String[] arrayTmp = strIn.replaceAll("\r", "").split("/");
						Common.g_strFirmwareVersion = arrayTmp[1];
					} catch(Exception e) {
						Log.e(TAG, "error=" + e.getMessage());
					}
					m_strQuery = "";
				}
			} else if (msg.what == Common.BT_CONTROL_RELINK_NEXT) {
				// RELINK_NEXT and OFFLINK_NEXT come from the list adapter with a switch number as
				// text: the first relinks it on and the second relinks it off.
				relink_device((String) msg.obj, true);
			} else if (msg.what == Common.BT_CONTROL_OFFLINK_NEXT) {
				relink_device((String) msg.obj, false);
			} else if (msg.what == Common.BT_CONTROL_RELINK_TIMEOUT) {
				// A timeout leaves the list and the link as they are and only reports the failure.
				progressDialog_relink.dismiss();
				showAlertDialog(getString(R.string.app_name), getString(R.string.lblRelink_Timeout));
			} else if (msg.what == Common.BT_CONTROL_OFFLINK_TIMEOUT) {
				progressDialog_relink.dismiss();
				showAlertDialog(getString(R.string.app_name), getString(R.string.lblOfflink_Timeout));
			} else if (msg.what == Common.BT_CONTROL_RELINK_PLEASE_WAIT	|| msg.what == Common.BT_CONTROL_OFFLINK_PLEASE_WAIT) {
				// Both PLEASE_WAIT codes mean the LK reply arrived. The dialog is recreated as a
				// plain spinner, since the switch list is about to be rebuilt and the horizontal
				// progress no longer applies. The list is emptied here, on the main thread with the
				// adapter told, before the relink thread rebuilds it, and stays hidden until a
				// FINISH code.
				progressDialog_relink.dismiss();
				progressDialog_relink = null;
				progressDialog_relink = new ProgressDialog(Activity_Main.this);
				progressDialog_relink.setMessage(getString(R.string.lblPleaseWait));
				progressDialog_relink.setCancelable(true);
				progressDialog_relink.setCanceledOnTouchOutside(false);
				progressDialog_relink.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						cancel_relink();
					}
				});
				Common.lstSwitchItem.clear();
				if (m_fsa1_l != null) {
					m_fsa1_l.notifyDataSetChanged();
				}
				m_lv_btList.setVisibility(View.INVISIBLE);

				progressDialog_relink.show();
			} else if (msg.what == Common.BT_CONTROL_RELINK_FINISH) {
				// Both FINISH codes are posted when the relink thread has rebuilt lstSwitchItem.
				if (m_fsa1_l != null) {
					m_fsa1_l.notifyDataSetChanged();
				}
				m_lv_btList.setVisibility(View.VISIBLE);
				progressDialog_relink.dismiss();
			} else if (msg.what == Common.BT_CONTROL_OFFLINK_FINISH) {
				if (m_fsa1_l != null) {
					m_fsa1_l.notifyDataSetChanged();
				}
				m_lv_btList.setVisibility(View.VISIBLE);
				progressDialog_relink.dismiss();
			} else if (msg.what == Common.BT_CONTROL_SHOW_DEBUG) {
				// These views are set GONE in onCreate but are still updated here.
				text_debug_command.setText((String)msg.obj);
				text_debug_input.setText("");
				Common.g_strTraceLog += "++ " + (String)msg.obj + "\n";
				// A command other than a query, sent while an SW answer is awaited, makes that
				// answer stale: the wait of BT_CONTROL_WAIT_SW_THEN_REFRESH_SWITCHLIST ends and
				// leaves the list as it is.
				if (m_strQuery.equals("SW") && !((String)msg.obj).contains("=?"))
					m_strQuery = "";
			} else if (msg.what == Common.BT_CONTROL_GROUP_NAME) {
				Log.d(TAG, "BT_CONTROL_GROUP_NAME");
				// obj is the renamed group's number. The new name is taken from the first list
				// item with that number and written over the stored entry with the same address
				// and number; the members are kept.
				int nRenamedGroupNo = Integer.parseInt((String)msg.obj);
				String strName = "";
				String strMember = "";
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (Common.lstSwitchItem.get(i).getswitchno() == nRenamedGroupNo) {
						strName = Common.lstSwitchItem.get(i).getName();
						break;
					}
				}
				Log.i(TAG, "new group name=" + strName + "(new)");

				int nGroupSize = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
				Log.i(TAG, "READ: group size=" + nGroupSize + ", m_strAddress0=" + m_strAddress0);
				int nPos = -1;
				String strTmp0 = "";
				for (int i = 0; i < nGroupSize; i++) {
					Log.i(TAG, "  " + i
							+ ", addr=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "")
							+ ", idx=" + m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1)
							+ ", name=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "") + "(old)"
							+ ", member=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, ""));
					strTmp0 = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "");
					int nGroupNo = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1);
					if (strTmp0.equals(m_strAddress0) && nGroupNo == nRenamedGroupNo) {
						strMember = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "");
						nPos = i;
						break;
					}
				}
				if (nPos != -1) {
					m_pref_settings.edit()
							.putInt(Common.SHARED_MSG_GROUP_SIZE, nGroupSize)
							.putString(Common.SHARED_MSG_GROUP_MOTHER + nPos, m_strAddress0)
							.putInt(Common.SHARED_MSG_GROUP_INDEX + nPos, nRenamedGroupNo)
							.putString(Common.SHARED_MSG_GROUP_NAME + nPos, strName)
							.putString(Common.SHARED_MSG_GROUP_MEMBER + nPos, strMember)
							.commit();
				} else {
					Log.e(TAG, "group not found in lstSwitchItem (why?)");
				}
			} else if (msg.what == Common.BT_CONTROL_GROUP_DELETE) {
				// delete the group with the given name from the settings and the list
				String strDeletedName = (String)msg.obj;

				int nGroupSize = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
				int nSaveSize = 0;
				String strTmp0 = "";
				int nIndex;
				for (int i = 0; i < nGroupSize; i++) {
					strTmp0 = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "");
					// Every entry except the deleted one is rewritten at the next kept index.
					// Entries 0, 1, 2 with 1 deleted leave 0 in place and move 2 to 1. The size
					// drops from 3 to 2, so the old slot 2 is no longer read.
					nIndex = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, i + 1);
					String strName = m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, getString(R.string.textGroup) + " " + (i + 1));
					String strMember0 = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "");
					Log.i(TAG, "" + i + ", strMother=" + strTmp0 + ", nIndex=" + nIndex + ", strName=" + strName + ", strMember=" + strMember0);
					if (strTmp0.equals(m_strAddress0) && strName.equals(strDeletedName)) {
						Log.i(TAG, "--bypass");
					} else {
						Log.i(TAG, "--save");
						m_pref_settings.edit()
								.putString(Common.SHARED_MSG_GROUP_MOTHER + nSaveSize, strTmp0)
								.putInt(Common.SHARED_MSG_GROUP_INDEX + nSaveSize, nIndex)
								.putString(Common.SHARED_MSG_GROUP_NAME + nSaveSize, strName)
								.putString(Common.SHARED_MSG_GROUP_MEMBER + nSaveSize, strMember0)
								.commit();
						nSaveSize++;
					}
				}

				nGroupSize--;
				m_pref_settings.edit().putInt(Common.SHARED_MSG_GROUP_SIZE, nGroupSize).commit();
				Log.i(TAG, "after save:");
				for (int i = 0; i < nGroupSize; i++) {
					Log.i(TAG, "  " + i + ", addr=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "")
							+ ", idx=" + m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, -1)
							+ ", name=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, "")
							+ ", member=" + m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, ""));
				}

				// Only the first group row with that name is removed.
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (Common.lstSwitchItem.get(i).getGroup()) {
						if (Common.lstSwitchItem.get(i).getName().equals(strDeletedName)) {
							Common.lstSwitchItem.remove(i);
							break;
						}
					}
				}
			} else if (msg.what == Common.BT_CONTROL_GROUP_SELECT) {
				Log.d(TAG, "BT_CONTROL_GROUP_SELECT");
				// obj is the group number. Select mode opens with that group's members selected
				// and the other switches unselected. cmdShow is relabelled Delete for this mode.
				m_nEditingGroup = Integer.parseInt((String)msg.obj);

				int nPos = -1;
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					Log.i(TAG, "" + i + ", group=" + Common.lstSwitchItem.get(i).getGroup() + ", DevNo=" + Common.lstSwitchItem.get(i).getswitchno());
					if (Common.lstSwitchItem.get(i).getGroup()) {
						if (Common.lstSwitchItem.get(i).getswitchno() == m_nEditingGroup) {
							Log.i(TAG, "--found!");
							nPos = i;
							break;
						}
					}
				}
				if (nPos == -1) {
					Log.e(TAG, "switchno not found, why?");
					return;
				}
				Log.i(TAG, "m_nEditingGroup=" + m_nEditingGroup + ", nPos=" + nPos);

				// show_select_mode first sets selections from the show flags, and the member loop
				// below then overwrites them.
				show_select_mode(true);

				Item_Switch it = Common.lstSwitchItem.get(nPos);
				for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
					if (!Common.lstSwitchItem.get(i).getGroup()) {
						boolean bFound = false;
						for (int j = 0; j < it.getGroupMemberList().size(); j++) {
							if (it.getGroupMemberList().get(j).intValue() == Common.lstSwitchItem.get(i).getswitchno()) {
								bFound = true;
								break;
							}
						}
						Common.lstSwitchItem.get(i).setShow(true);
						Common.lstSwitchItem.get(i).setSelecting(true);
						Common.lstSwitchItem.get(i).setSelected(bFound);
					}
				}
				cmdShow.setText(getString(R.string.delete));
			}
		}
	};

	ProgressDialog progressDialog_connect, progressDialog_relink;
	Thread mthread_connect_BT, mthread_relink;
	/**
	 * Flags shared by the main thread and the connect and relink threads. The cancel listeners set
	 * isCanceled or isRelink_canceled so the worker loops stop at their next check.
	 */
	boolean isConnecting, isCanceled, isRelinking, isMatching, isRelink_canceled;
	private Adapter_SwitchList_x m_fsa1_x;
	private Adapter_SwitchList_l m_fsa1_l;
	LinearLayout layoutLineX, layoutLineY;
	private boolean m_bShow_LC2D = false;
	private boolean m_bGroup = false;
	/**
	 * The 2D pad state: m_fx0 and m_fy0 are the touch-down point, m_nX is the tone and m_nY the
	 * level, each 0 to 100.
	 */
	private float m_fx0;
	private float m_fy0;
	private int m_nX;
	private int m_nY;
	int m_nSwitchNo;
	RelativeLayout m_layoutMain, m_layoutTouch;
	ProgressBar m_progress_bar_brightness, m_progress_bar_tone;
	TextView m_text_brightness, m_text_tone;

	/**
	 * Registered in onResume and removed in onStop. Only ACL disconnects act, by resetting the UI;
	 * bond changes are only logged.
	 */
	private final BroadcastReceiver receiver_bluetooth = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, "receiver_bluetooth, action=" + action);
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.i(TAG, "receiver_bluetooth received ACTION_ACL_DISCONNECTED");
				handler_control.sendEmptyMessage(Common.BT_CONNECTION_NOT_CONNECTED);
			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				Log.d(TAG, "receiver_bluetooth received ACTION_BOND_STATE_CHANGED");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					Log.i(TAG, "getBondState() = BOND_BONDED (means pairing OK!)");
				} else {
					Log.i(TAG, "getBondState() <> BOND_BONDED (means pairing failed)");
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		m_layoutMain = findViewById(R.id.layoutMain);
		m_layoutMain.setVisibility(View.VISIBLE);

		m_layoutTouch = findViewById(R.id.layoutTouch);
		m_layoutTouch.setVisibility(View.GONE);

		cmdConnect = findViewById(R.id.cmdConnect);
		cmdFind = findViewById(R.id.cmdFind);
		cmdSave = findViewById(R.id.cmdSave);
		cmdName = findViewById(R.id.cmdName);
		cmdSelect = findViewById(R.id.cmdSelect);
		cmdAllOn = findViewById(R.id.cmdAllOn);
		cmdAllOff = findViewById(R.id.cmdAllOff);
		// Save and Name buttons stay hidden but are still enabled and disabled with the others.
		// Renaming is reached through the popup menu.
		cmdSave.setVisibility(View.GONE);
		cmdName.setVisibility(View.GONE);

		txtWelcome = findViewById(R.id.txtWelcome);
		txtSwitchName = findViewById(R.id.txtSwitchName);
		chkAutoConnect = findViewById(R.id.chkAutoConnect);

		m_lv_btList =findViewById(R.id.lv_btList);

		layoutTop = findViewById(R.id.layoutTop);
		cmdExpend = findViewById(R.id.btnExpend);
		cmdExpend.setOnClickListener(listener_cmdExpend);
		cmdInfo = findViewById(R.id.btnInfo);
		cmdInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show_info();
			}
		});
		cmdInfo.setVisibility(View.GONE);
		cmdName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				change_device_name_ask();
			}
		});
		cmdFind.setOnClickListener(listener_find);
		cmdConnect.setOnClickListener(listener_connect);
		cmdAllOn.setOnClickListener(listener_general);
		cmdAllOff.setOnClickListener(listener_general);
		cmdSelect.setOnClickListener(listener_general);
		cmdMore = findViewById(R.id.btnMore);
		cmdMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_menu = new PopupMenu(Activity_Main.this, v);
				m_menu.getMenuInflater().inflate(R.menu.main, m_menu.getMenu());

				// Relink and edit-link are offered only while Connect is disabled and only for
				// type "L".
				if (cmdConnect.isEnabled() == true) {
					m_menu.getMenu().getItem(MENU_RELINK).setVisible(false);
					m_menu.getMenu().getItem(MENU_EDIT_LINK).setVisible(false);
				} else {
					m_menu.getMenu().getItem(MENU_RELINK).setVisible(m_strType.equals("L") == true ? true : false);
					m_menu.getMenu().getItem(MENU_EDIT_LINK).setVisible(m_strType.equals("L") == true ? true : false);
				}
				m_menu.getMenu().getItem(MENU_NAME).setVisible(m_bName);
				m_menu.getMenu().getItem(MENU_TRACELOG).setVisible(Common.g_bTraceMode);
				// Forces icons to show in the popup by reflection.
				setForceShowIcon(m_menu);

				m_menu.setOnMenuItemClickListener(listener_menu);
				m_menu.show();
			}
		});
		cmdCancel = findViewById(R.id.btnCancel);
		cmdCancel.setVisibility(View.GONE);
		cmdCancel.setOnClickListener(listener_general);

		m_layoutButtomFunction = findViewById(R.id.layoutButtomFunction);
		m_layoutButtomFunction.setVisibility(View.GONE);
		cmdShow = findViewById(R.id.btnShow);
		cmdGroup = findViewById(R.id.btnGroup);
		cmdSelectAll = findViewById(R.id.btnSelectAll);
		cmdSelectNone = findViewById(R.id.btnSelectNone);
		cmdShow.setOnClickListener(listener_general);
		cmdGroup.setOnClickListener(listener_general);
		cmdSelectAll.setOnClickListener(listener_general);
		cmdSelectNone.setOnClickListener(listener_general);

		m_context = this;
		getIntent();
		txtWelcome.setText(R.string.msgNotconnected);

		m_pref_settings = getSharedPreferences(Common.SETTING_PREF, Context.MODE_PRIVATE);
		m_strStdName0 = m_pref_settings.getString(Common.SHARED_MSG_STDNAME_0, getString(R.string.NotSelected));
		m_strAddress0 = m_pref_settings.getString(Common.SHARED_MSG_ADDRESS_0, "");
		m_strNickname0 = m_pref_settings.getString(Common.SHARED_MSG_NICKNAME_0, "");
		m_bVerified0 = m_pref_settings.getBoolean(Common.SHARED_MSG_VERIFIED_0, false);
		Log.i(TAG, "m_strStdName0=" + m_strStdName0
				+ ", m_strAddress0=" + m_strAddress0
				+ ", m_strNickname0=" + m_strNickname0
				+ ", m_bVerified0=" + m_bVerified0
		);
		// A NotSelected name means no device, which keeps the rule that an empty address stands
		// for nothing selected.
		if(m_strStdName0.equals(getString(R.string.NotSelected)))
			m_strAddress0 = "";
		if (m_strNickname0.equals("")) {
			txtSwitchName.setText(m_strStdName0);
		} else {
			txtSwitchName.setText(m_strNickname0);
		}

		boolean bAuto_Connect = m_pref_settings.getBoolean(Common.SHARED_MSG_OPT_AUTO_CONNECT, true);
		chkAutoConnect.setChecked(bAuto_Connect);

		m_nPorts = m_pref_settings.getInt(Common.SHARED_MSG_PORTS, 1);
		// With the "" default, neither branch below changes cmdSelect.
		m_strType = m_pref_settings.getString(Common.SHARED_MSG_TYPE, "");
		if(m_strType.equals("L") == true) {
			cmdSelect.setVisibility(View.VISIBLE);
		} else if(m_strType.equals("X") == true) {
			cmdSelect.setVisibility(View.GONE);
		}

		// Fills the Common nickname, address and last-update arrays, which the rename and connect
		// code index up to Common.MAX_NICKNAME.
		Common.read_nickname(m_pref_settings);

		// Stored as "a,b," with the most recent address first. The trailing comma's empty piece
		// and any other empty pieces are skipped.
		String strAddressVerified = m_pref_settings.getString(Common.SHARED_MSG_ADDRESS_VERIFIED, "");
		String[] arrayStr = strAddressVerified.split(",");
		Common.m_lstAddress_Verified.clear();
		Log.i(TAG, "strAddressVerified=" + strAddressVerified);
		for (int i = 0; i < arrayStr.length; i++) {
			if (arrayStr[i].equals("") == true)
				continue;
			Common.m_lstAddress_Verified.add(arrayStr[i]);
			Log.i(TAG, " " + i + ", " + arrayStr[i]);
		}

		// One dialog is reused for every connect. Cancelling it ends the attempt.
		progressDialog_connect = new ProgressDialog(Activity_Main.this);

		progressDialog_connect.setMessage(getString(R.string.msgConnecting));
		progressDialog_connect.setCancelable(true);
		progressDialog_connect.setCanceledOnTouchOutside(false);
		progressDialog_connect.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// The flags are set before the interrupt, so connect_BT sees isCanceled at its
				// next check even if the interrupt only cuts a sleep short.
				isConnecting = false;
				isCanceled = true;
				mthread_connect_BT.interrupt();
				mthread_connect_BT = null;
				Common.BTDisconnect();

				cmdConnect.setEnabled(true);
				cmdAllOn.setEnabled(false);
				cmdAllOff.setEnabled(false);
				cmdFind.setEnabled(true);
				cmdSelect.setEnabled(false);
				cmdName.setEnabled(false);
				m_bName = false;
				cmdSave.setEnabled(false);
				txtWelcome.setText(R.string.msgNotconnected);

				progressDialog_connect.dismiss();
			}
		});

		// Trace mode is stored under the literal key "g_bTraceLog" and toggled by the triple tap
		// in show_info. It shows the trace-log menu item and skips the wizard.
		Common.g_bTraceMode = m_pref_settings.getBoolean("g_bTraceLog", false);
		cmdTraceLog = findViewById(R.id.btnTraceLog);
		cmdTraceLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show_tracelog();
			}
		});
		cmdTraceLog.setVisibility(View.GONE);
		text_debug_command = findViewById(R.id.text_debug_command);
		text_debug_input = findViewById(R.id.text_debug_input);
		text_debug_command.setVisibility(View.GONE);
		text_debug_input.setVisibility(View.GONE);

		// Common needs this handler to post BT_CONTROL_RECEIVE and BT_CONTROL_SHOW_DEBUG back to this screen.
		Common.set_handler_control(handler_control);
		// The trace log and the was-connected record start empty on each creation.
		Common.g_strTraceLog = "";
		Common.clear_WasConnected();

		accessLocationPermission();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");

		// Portrait always shows the top panel. Landscape in the default mode folds it once
		// switches are listed.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			cmdExpend.setVisibility(View.GONE);
			layoutTop.setVisibility(View.VISIBLE);
		} else {
			if (nLandscape_UI == Common.UI_DEFAULT) {
				if (Common.lstSwitchItem.size() == 0) {
					cmdExpend.setBackgroundResource(R.drawable.btn_fold);
					cmdExpend.setVisibility(View.VISIBLE);
					layoutTop.setVisibility(View.VISIBLE);
				} else {
					cmdExpend.setBackgroundResource(R.drawable.btn_expend);
					cmdExpend.setVisibility(View.VISIBLE);
					layoutTop.setVisibility(View.GONE);
				}
			} else if (nLandscape_UI == Common.UI_EXPEND) {
				cmdExpend.setBackgroundResource(R.drawable.btn_fold);
				cmdExpend.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.VISIBLE);
			} else if (nLandscape_UI == Common.UI_FOLD) {
				cmdExpend.setBackgroundResource(R.drawable.btn_expend);
				cmdExpend.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		// A resume during a connect changes nothing, so returning from a system dialog does not
		// restart the attempt.
		if (isConnecting) {
			Log.i(TAG, "isConnecting=" + isConnecting + ", bypass resume");
			return;
		}

		// setBluetooth runs on every resume, and opens a new server socket each time the adapter
		// is on.
		setBluetooth();
		if (m_bBluetoothDevice_OK == false) {
			Log.i("", "!bBluetoothDevice_OK");
			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(false);
			cmdAllOff.setEnabled(false);
			cmdFind.setEnabled(false);
			cmdSelect.setEnabled(false);
			cmdName.setEnabled(false);
			m_bName = false;
			cmdSave.setEnabled(false);
			return;
		}

		if (Common.mBluetoothAdapter.isEnabled() == false)
			Common.mBluetoothAdapter.enable();

		if (m_strAddress0.equals("")) {
			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(false);
			cmdAllOff.setEnabled(false);
			cmdName.setEnabled(false);
			m_bName = false;
			cmdSelect.setEnabled(false);
			cmdSave.setEnabled(false);
			cmdFind.setEnabled(true);
		} else {
			// The UI is first reset to disconnected, unless a connect or relink is running.
			handler_control.sendEmptyMessage(Common.BT_CONNECTION_NOT_CONNECTED);

			// && binds tighter than ||, so m_bJustVerified alone connects. Otherwise auto-connect
			// must be checked, the device verified or trace mode on, and no connect pending.
			if ((m_bJustVerified == true)
					|| (chkAutoConnect.isChecked() == true)
					&& ((m_bVerified0 == true) || (Common.g_bTraceMode == true))
					&& (m_bJustVerified_and_pending_auto_connect == false)
			) {
				cmdConnect.performClick();
			}
			// The one-shot request is consumed whether or not a connect started.
			m_bJustVerified = false;
		}

		// Reached only when the adapter was usable, the same condition onStop checks before
		// unregistering.
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(receiver_bluetooth, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");

		// Pausing leaves the 2D pad and select mode and collapses every row, so the screen comes
		// back in its plain list state.
		if (m_bShow_LC2D == true)
			hide_LevelControl_2D();
		if (m_bSelectMode == true) {
			m_bSelectMode = false;
			show_select_mode(false);
		}
		m_nEditingGroup = -1;

		if (m_fsa1_l != null) {
			for (int i = 0; i < Common.lstSwitchItem.size(); i++)
				Common.lstSwitchItem.get(i).setExpend(false);
			m_fsa1_l.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop(), bInDiscovery=" + bInDiscovery);

		try {
			// The try covers resumes that returned before registering the receiver.
			if (m_bBluetoothDevice_OK == true) unregisterReceiver(receiver_bluetooth);
		} catch (Exception e) {
			Log.i(TAG, "can not unregister, may be just not registered. Error=" + e.getMessage());
		}
		try {
			if (m_btServerSocket != null) m_btServerSocket.close();
		} catch (IOException e) { Log.e(TAG, "error=" + e.getMessage()); }

		// The user values are saved while the list still holds them: the NOT_CONNECTED below
		// empties it. With nothing connected the list is empty, and the saved values stay.
		if (!Common.lstSwitchItem.isEmpty())
			write_user_defined_value();

		// The UI is reset to disconnected before leaving, and an SW answer still awaited is left
		// unparsed. The link itself is kept only while discovery is open.
		m_strQuery = "";
		handler_control.sendEmptyMessage(Common.BT_CONNECTION_NOT_CONNECTED);

		// The active device, the options and the trace flag are written on every stop; onCreate
		// reads them back.
		m_pref_settings.edit()
				.putString(Common.SHARED_MSG_STDNAME_0, m_strStdName0)
				.putString(Common.SHARED_MSG_NICKNAME_0, m_strNickname0)
				.putString(Common.SHARED_MSG_ADDRESS_0, m_strAddress0)
				.putBoolean(Common.SHARED_MSG_VERIFIED_0, m_bVerified0)
				.putBoolean(Common.SHARED_MSG_OPT_AUTO_CONNECT, chkAutoConnect.isChecked())
				.putInt(Common.SHARED_MSG_PORTS, m_nPorts)
				.putString(Common.SHARED_MSG_TYPE, m_strType)
				.putBoolean("g_bTraceLog", Common.g_bTraceMode)
				.commit();

		if (bInDiscovery == false) {
			Common.BTDisconnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		if (progressDialog_connect != null)
			progressDialog_connect = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "KEYCODE_BACK");

			// Back first leaves select mode, then the 2D pad. Only otherwise does it close the
			// screen.
			if (m_bSelectMode) {
				show_select_mode(false);
				return true;
			}

			if ((m_fsa1_l != null) && (m_bShow_LC2D == true)) {
				hide_LevelControl_2D();
				for (int i = 0; i < Common.lstSwitchItem.size(); i++)
					Common.lstSwitchItem.get(i).setExpend(false);
				m_fsa1_l.notifyDataSetChanged();
				return true;
			} else
				finish();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult. ret=" + requestCode
				+ " (" + INTENT_ID_DISCOVERY + "=INTENT_ID_DISCOVERY, " + INTENT_ID_FTC + "=INTENT_ID_FTC, " + INTENT_ID_EDIT_LINK + "=INTENT_ID_EDIT_LINK)"
				+ ",\nresultCode=" + resultCode + " (" + RESULT_OK + "=RESULT_OK)");

		// Discovery returns the standard name, nickname, address, port count (2 if absent) and
		// type as extras p1 to p5.
		if (requestCode == INTENT_ID_DISCOVERY) {
			bInDiscovery = false;
			txtWelcome.setText(R.string.msgNotconnected);

			if (resultCode == RESULT_OK) {
				m_strStdName0 = data.getCharSequenceExtra("BTSWITCH-p1").toString();
				m_strNickname0 = data.getCharSequenceExtra("BTSWITCH-p2").toString();
				m_strAddress0 = data.getCharSequenceExtra("BTSWITCH-p3").toString();
				m_nPorts = data.getIntExtra("BTSWITCH-p4", 2);
				m_strType = data.getCharSequenceExtra("BTSWITCH-p5").toString();
				if(m_strType.equals("L") == true) {
					cmdSelect.setVisibility(View.VISIBLE);
				} else if(m_strType.equals("X") == true) {
					cmdSelect.setVisibility(View.GONE);
				}

				Log.i(TAG, "Verified address:");
				for (int i = 0; i < Common.m_lstAddress_Verified.size(); i++)
					Log.i(TAG, " " + i + ", " + Common.m_lstAddress_Verified.get(i));
				m_bVerified0 = false;
				// A known verified address is moved to the front of the list, which
				// write_verified_address trims to the first MAX_VERIFIED_ADDRESS entries.
				for (int i = 0; i < Common.m_lstAddress_Verified.size(); i++) {
					if (m_strAddress0.equals(Common.m_lstAddress_Verified.get(i))) {
						m_bVerified0 = true;
						Common.m_lstAddress_Verified.remove(i);
						Common.m_lstAddress_Verified.add(0, m_strAddress0);
						break;
					}
				}
				if (m_bVerified0 == true) {
					Log.i(TAG, "Verified address: (after adjustment)");
					for (int i = 0; i < Common.m_lstAddress_Verified.size(); i++)
						Log.i(TAG, " " + i + ", " + Common.m_lstAddress_Verified.get(i));
					write_verified_address();
				}

				// A paired device counts as verified for this session but is not added to the
				// stored list.
				if (Common.isPaired(m_strAddress0) == true)
					m_bVerified0 = true;
			}
			Log.i("", "StdName=" + m_strStdName0 + ", Nickname=" + m_strNickname0 + ", address=" + m_strAddress0 + ", ports=" + m_nPorts + ", verified=" + m_bVerified0);

			// An empty name becomes NotSelected, which clears the address. A real selection
			// empties the old device's list.
			if (m_strStdName0.equals("")) {
				m_strStdName0 = getString(R.string.NotSelected);
			}
			if (m_strStdName0.equals(getString(R.string.NotSelected))) {
				m_strAddress0 = "";
				cmdConnect.setEnabled(false);
			} else {
				cmdConnect.setEnabled(true);
				clearSwitchItem();
			}
			if (m_strNickname0.equals("")) {
				txtSwitchName.setText(m_strStdName0);
			} else {
				txtSwitchName.setText(m_strNickname0);
			}
		} else if (requestCode == INTENT_ID_FTC) {
			bInFTC = false;

			if (resultCode == RESULT_OK) {
				Log.i(TAG, "INTENT_ID_FTC, RESULT_OK");
				// After the wizard succeeds, "L" devices connect on the next onResume through
				// m_bJustVerified. "X" devices wait for a manual connect through the pending flag.
				m_bVerified0 = true;
				m_bJustVerified_and_pending_auto_connect = (m_strType.equals("X") == true) ? true : false;
				m_bJustVerified = (m_strType.equals("L") == true) ? true : false;
				Common.m_lstAddress_Verified.add(0, m_strAddress0);
				write_verified_address();
				String strNewName = data.getCharSequenceExtra("NAME").toString();
				Log.i(TAG, "strNewName=" + strNewName);
				// The wizard returns a name, which is stored as the nickname only if it differs
				// from the one shown.
				if (strNewName.equals(txtSwitchName.getText().toString()) == false) {
					change_device_name_no_ask(strNewName);
				}
			} else {
				Log.i(TAG, "INTENT_ID_FTC, result no OK, no action");
			}
		} else if (requestCode == INTENT_ID_EDIT_LINK) {
			Log.i(TAG, "INTENT_ID_EDIT_LINK");
			// Only the address changes here; the type and port count stay. The name falls back to
			// "BTSwitch1L(" plus the address unless a nickname slot matches.
			if ((resultCode == RESULT_OK) && (data.getCharSequenceExtra("ADDRESS") != null)) {
				m_strAddress0 = data.getCharSequenceExtra("ADDRESS").toString();
				m_strNickname0 = "";
				m_strStdName0 = "BTSwitch1L(" + m_strAddress0 + ")";
				for (int i = 0; i < Common.MAX_NICKNAME; i++) {
					if (Common.m_strAddress[i].equals(m_strAddress0)) {
						m_strNickname0 = Common.m_strNickname[i];
						m_strStdName0 = m_strNickname0;
						break;
					}
				}
				txtSwitchName.setText(m_strStdName0);
			}
			bInEditLink = false;
		}
	}

	/**
	 * Joins the list as "a,b," in order, stopping after MAX_VERIFIED_ADDRESS entries, the form
	 * onCreate splits.
	 */
	private void write_verified_address() {
		String strTmp2 = "";
		for (int i = 0; i < Common.m_lstAddress_Verified.size(); i++) {
			if (i >= Common.MAX_VERIFIED_ADDRESS) break;
			strTmp2 += Common.m_lstAddress_Verified.get(i) + ",";
		}
		m_pref_settings.edit().putString(Common.SHARED_MSG_ADDRESS_VERIFIED, strTmp2).commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The same panel rules as onStart.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			cmdExpend.setVisibility(View.GONE);
			layoutTop.setVisibility(View.VISIBLE);

		} else {
			if (nLandscape_UI == Common.UI_DEFAULT) {
				if (Common.lstSwitchItem.size() == 0) {
					cmdExpend.setBackgroundResource(R.drawable.btn_fold);
					cmdExpend.setVisibility(View.VISIBLE);
					layoutTop.setVisibility(View.VISIBLE);
				} else {
					cmdExpend.setBackgroundResource(R.drawable.btn_expend);
					cmdExpend.setVisibility(View.VISIBLE);
					layoutTop.setVisibility(View.GONE);
				}
			} else if (nLandscape_UI == Common.UI_EXPEND) {
				cmdExpend.setBackgroundResource(R.drawable.btn_fold);
				cmdExpend.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.VISIBLE);
			} else if (nLandscape_UI == Common.UI_FOLD) {
				cmdExpend.setBackgroundResource(R.drawable.btn_expend);
				cmdExpend.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.GONE);
			}
		}

		// An open 2D pad must redraw its crosshair once the new layout size is known.
		if (m_bShow_LC2D == true) {
			change_orientation(getResources().getConfiguration().orientation);
		}
	}

	/**
	 * Reflection on PopupMenu's mPopup field calls setForceShowIcon(true). Any failure, such as a
	 * missing field or method, is only logged and the icons stay hidden.
	 */
	public static void setForceShowIcon(PopupMenu menu) {
		try {
			Field[] fields = menu.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(menu);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "error=" + e.getMessage());
		}
	}

	/**
	 * Yes passes the typed text, possibly empty, to change_device_name_no_ask; No does nothing.
	 */
	private void change_device_name_ask() {
		Log.d(TAG, " listener_name");
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.lblNameTitle);
		dialog.setMessage(R.string.lblNameMsg);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		final EditText input = new EditText(this);
		dialog.setView(input);
		dialog.setPositiveButton(getResources().getString(R.string.AltYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						change_device_name_no_ask(input.getText().toString());
					}
				});
		dialog.setNegativeButton(getResources().getString(R.string.AltNo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.show();
	}

	/**
	 * An empty name removes this address's nickname slot and sets the standard name to "BTSwitch
	 * (" plus the address. Any other name updates the address's slot, or takes a free or the
	 * oldest slot, and saves it.
	 */
	private void change_device_name_no_ask(String strNewName) {
		int i;
		Date date = new Date();
		txtSwitchName.setText(strNewName);
		Log.d(TAG, " name=" + strNewName);

		if (strNewName.equals("")) {
			m_strStdName0 = "BTSwitch (" + m_strAddress0 + ")";
			txtSwitchName.setText(m_strStdName0);
			m_strNickname0 = "";
			Log.i(TAG, "Nickname list: (before clear)");
			for (i = 0; i < Common.MAX_NICKNAME; i++) {
				if (Common.m_strNickname[i].equals("") == false)
					Log.i(TAG, " " + i + ", " + Common.m_strNickname[i] + ", " + Common.m_strAddress[i] + ", " + Common.m_strLastUpdate[i]);
			}
			for (i = 0; i < Common.MAX_NICKNAME; i++) {
				if (Common.m_strAddress[i].equals(m_strAddress0)) {
					Common.m_strNickname[i] = "";
					Common.m_strAddress[i] = "";
					Common.m_strLastUpdate[i] = "2000-01-01";
					m_pref_settings.edit()
							.putString(Common.SHARED_MSG_NICKNAME + i, "")
							.putString(Common.SHARED_MSG_ADDRESS + i, "")
							.putString(Common.SHARED_MSG_LASTUPDATE + i, "2000-01-01")
							.commit();
					break;
				}
			}
			Log.i(TAG, "Nickname list:");
			for (i = 0; i < Common.MAX_NICKNAME; i++) {
				if (Common.m_strNickname[i].equals("") == false)
					Log.i(TAG, " " + i + ", " + Common.m_strNickname[i] + ", " + Common.m_strAddress[i] + ", " + Common.m_strLastUpdate[i]);
			}
		} else {
			Log.i(TAG, "Nickname list: (before rename)");
			for (i = 0; i < Common.MAX_NICKNAME; i++) {
				if (Common.m_strNickname[i].equals("") == false)
					Log.i(TAG, " " + i + ", " + Common.m_strNickname[i] + ", " + Common.m_strAddress[i] + ", " + Common.m_strLastUpdate[i]);
			}
			m_strNickname0 = strNewName;

			boolean bFound = false;
			for (i = 0; i < Common.MAX_NICKNAME; i++) {
				if (Common.m_strAddress[i].equals(m_strAddress0)) {
					bFound = true;
					Common.m_strLastUpdate[i] = m_sdf.format(date);
					m_pref_settings.edit()
							.putString(Common.SHARED_MSG_NICKNAME + i, m_strNickname0)
							.putString(Common.SHARED_MSG_ADDRESS + i, m_strAddress0)
							.putString(Common.SHARED_MSG_LASTUPDATE + i, Common.m_strLastUpdate[i])
							.commit();
					break;
				}
			}
			if (bFound == false) {
				// use the first free slot, or the oldest one when all are taken
				Date dateTmp = new Date();
				int nOldest = -1;
				// The loop stops at the first empty slot and leaves i there. If none is empty, i
				// ends at MAX_NICKNAME and the slot with the earliest parsed stamp is used. Stamps
				// are compared with the earliest seen so far, starting from now.
				for (i = 0; i < Common.MAX_NICKNAME; i++) {
					if (Common.m_strNickname[i].equals("") == true) {
						break;
					} else {
						try {
							if (m_sdf.parse(Common.m_strLastUpdate[i]).before(dateTmp) == true) {
								dateTmp = m_sdf.parse(Common.m_strLastUpdate[i]);
								nOldest = i;
							}
						} catch (Exception e) {
							Log.e(TAG, "error=" + e.getMessage());
						}
					}
				}
				if (i == Common.MAX_NICKNAME) {
					i = nOldest;
				}

				Common.m_strNickname[i] = m_strNickname0;
				Common.m_strAddress[i] = m_strAddress0;
				Common.m_strLastUpdate[i] = m_sdf.format(date);

				m_pref_settings.edit()
						.putString(Common.SHARED_MSG_NICKNAME + i, m_strNickname0)
						.putString(Common.SHARED_MSG_ADDRESS + i, m_strAddress0)
						.putString(Common.SHARED_MSG_LASTUPDATE + i, Common.m_strLastUpdate[i])
						.commit();
			}

			Log.i(TAG, "Nickname list:");
			for (i = 0; i < Common.MAX_NICKNAME; i++) {
				if (Common.m_strNickname[i].equals("") == false)
					Log.i(TAG, " " + i + ", " + Common.m_strNickname[i] + ", " + Common.m_strAddress[i] + ", " + Common.m_strLastUpdate[i]);
			}
		}
	}

	/**
	 * "Clean & Exit" empties Common.g_strTraceLog, and OK keeps it.
	 */
	private void show_tracelog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle("Trace Log");
		dialog.setMessage(Common.g_strTraceLog);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.setNegativeButton("Clean & Exit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Common.g_strTraceLog = "";
					}
				});
		dialog.show();
	}

	private void show_info() {
		String strVersion = "0.0.0.0";
		String strInfo = getString(R.string.lblCopyright);
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			strVersion = pi.versionName;
			strInfo =
					getString(R.string.lblVersion) + ": " + strVersion + "\n\n"
							+ "Firmware: " + Common.g_strFirmwareVersion
							+ "\n\n" + getString(R.string.lblCopyright);
		} catch (Exception e) {
			strInfo = getString(R.string.lblCopyright);
		}

		// Pixels divided by density give a dp number, which is then applied as sp. A 32 px
		// dimension at density 2 gives 16 sp.
		int fSize = (int) (this.getResources().getDimension(R.dimen.AboutFontSize) / this.getResources().getDisplayMetrics().density);

		TextView textview = new TextView(this);
		textview.setText(strInfo);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fSize);
		// three taps within two seconds toggle developer mode
		textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap times shift on each tap, and a toggle happens when the newest is within
				// 2000 ms of the oldest. Taps at 0, 700 and 1500 ms toggle; a fourth at 1900 ms
				// toggles again, since 1900 minus 700 is under 2000.
				m_lClick1 = m_lClick2;
				m_lClick2 = m_lClick3;
				m_lClick3 = System.currentTimeMillis();
				if ((m_lClick3 - m_lClick1) < 2000) {
					if (Common.g_bTraceMode == true) {
						Common.g_bTraceMode = false;
						Toast.makeText(Activity_Main.this, "Developer Mode is off", Toast.LENGTH_LONG).show();
					} else {
						Common.g_bTraceMode = true;
						Toast.makeText(Activity_Main.this, "Developer Mode is on", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getString(R.string.app_name))
				.setView(textview)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.show();

		// Margins are set after show(), once the dialog has given the text view its layout params.
		final ViewGroup.MarginLayoutParams params =
				(ViewGroup.MarginLayoutParams) textview.getLayoutParams();
		params.setMargins(
				convert_dp_to_pixel(this, 15),
				convert_dp_to_pixel(this, 0),
				convert_dp_to_pixel(this, 15),
				convert_dp_to_pixel(this, 10));
	}

	/**
	 * Rounds down: 15 dp at density 2.5 is 37.5, which gives 37 px.
	 */
	private int convert_dp_to_pixel(Context context, int nDP) {
		Resources r = context.getResources();
		int nPixel = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				nDP,
				r.getDisplayMetrics()
		);
		Log.i(TAG, "convert_dp_to_pixel(), dp=" + nDP + ", px=" + nPixel);
		return nPixel;
	}

	/**
	 * Calls m_fsa1_l, so it needs the "L" adapter. Entering select mode hides group rows and shows
	 * every switch as selectable, preselected by its show flag. Leaving it shows groups again, and
	 * read_show hides unselected switches once more.
	 */
	void show_select_mode(boolean bShow) {
		m_bSelectMode = bShow;
		if (bShow) {
			cmdMore.setVisibility(View.GONE);
			cmdCancel.setVisibility(View.VISIBLE);

			// Connect stays disabled in both branches, as select mode is used only while
			// connected.
			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(false);
			cmdAllOff.setEnabled(false);
			cmdFind.setEnabled(false);
			cmdName.setEnabled(false);
			m_bName = false;
			cmdSave.setEnabled(false);
			cmdSelect.setText(getString(R.string.select_done));
			cmdShow.setEnabled(true);
			cmdGroup.setText(getString(R.string.textGroup));

			layoutTop.setVisibility(View.GONE);
			m_layoutButtomFunction.setVisibility(View.VISIBLE);

			read_show();
			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				if (Common.lstSwitchItem.get(i).getGroup()) {
					Common.lstSwitchItem.get(i).setShow(false);
					Common.lstSwitchItem.get(i).setSelecting(false);
				} else {
					Common.lstSwitchItem.get(i).setSelected(Common.lstSwitchItem.get(i).getShow());
					Common.lstSwitchItem.get(i).setShow(true);
					Common.lstSwitchItem.get(i).setSelecting(true);
				}
				Common.lstSwitchItem.get(i).setExpend(false);
			}
			m_fsa1_l.notifyDataSetChanged();

		} else {
			cmdMore.setVisibility(View.VISIBLE);
			cmdCancel.setVisibility(View.GONE);

			cmdConnect.setEnabled(false);
			cmdAllOn.setEnabled(true);
			cmdAllOff.setEnabled(true);
			cmdFind.setEnabled(true);
			cmdName.setEnabled(true);
			m_bName = true;
			cmdSave.setEnabled(true);
			cmdSelect.setText(getString(R.string.select));

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				layoutTop.setVisibility(View.VISIBLE);
			else if (nLandscape_UI == Common.UI_EXPEND)
				layoutTop.setVisibility(View.VISIBLE);
			m_layoutButtomFunction.setVisibility(View.GONE);

			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				if (Common.lstSwitchItem.get(i).getGroup()) {
					Common.lstSwitchItem.get(i).setShow(true);
				}
				Common.lstSwitchItem.get(i).setSelecting(false);
			}
			read_show();
			m_fsa1_l.notifyDataSetChanged();
		}
	}

	/**
	 * Adds every stored group whose address matches the active device. Missing number and name
	 * keys fall back to i+1 and "Group i+1", and members parse from text like "2,5,". Each group
	 * goes to the front, so stored order is reversed, and is marked present so the LK filter keeps
	 * it.
	 */
	private void read_group() {
		int nGroupSize = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_SIZE, 0);
		Log.i(TAG, "nGroup=" + nGroupSize);
		for (int i = 0; i < nGroupSize; i++) {
			String strMother = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MOTHER + i, "");
			int nGroupNo = m_pref_settings.getInt(Common.SHARED_MSG_GROUP_INDEX + i, i + 1);
			String strName = m_pref_settings.getString(Common.SHARED_MSG_GROUP_NAME + i, getString(R.string.textGroup) + " " + (i + 1));
			String strMember = m_pref_settings.getString(Common.SHARED_MSG_GROUP_MEMBER + i, "");
			Log.i(TAG, "strMother=" + strMother + ", nIndex=" + nGroupNo + ", strName=" + strName + ", strMember=" + strMember);

			if (strMother.equals(m_strAddress0)) {

				Item_Switch groupItem = new Item_Switch(strName, "", false, nGroupNo);

				String[] arrayStr = strMember.split(",");
				Log.i(TAG, "size=" + arrayStr.length);
				for (int j = 0; j < arrayStr.length; j++) {
					if (arrayStr[j].equals("") == true)
						continue;
					groupItem.getGroupMemberList().add(Integer.parseInt(arrayStr[j]));
				}

				Common.lstSwitchItem.add(0, groupItem);
				Common.lstSwitchItem.get(0).setExist(true);
			}
		}
	}

	/**
	 * Only the first entry for the active address is used. Each listed switch number sets that
	 * switch's show flag to whether its value is "1", and numbers not in the list are ignored.
	 */
	private void read_show() {
		int nSize = m_pref_settings.getInt(Common.SHARED_MSG_SHOW_SIZE, 0);
		for (int i = 0; i < nSize; i++) {
			String strMother = m_pref_settings.getString(Common.SHARED_MSG_SHOW_MOTHER + i, "");
			String strIndex = m_pref_settings.getString(Common.SHARED_MSG_SHOW_INDEX + i, "");
			String strValue = m_pref_settings.getString(Common.SHARED_MSG_SHOW_VALUE + i, "");

			if (strMother.equals(m_strAddress0)) {
				String[] arrayIndex = strIndex.split(",");
				String[] arrayValue = strValue.split(",");

				for (int j = 0; j < arrayIndex.length; j++) {
					if (arrayIndex[j].equals("") == true)
						continue;

					for (int k = 0; k < Common.lstSwitchItem.size(); k++) {
						if (!Common.lstSwitchItem.get(k).getGroup()) {
							if (Common.lstSwitchItem.get(k).getswitchno() == Integer.parseInt(arrayIndex[j])) {
								Common.lstSwitchItem.get(k).setShow(arrayValue[j].equals("1"));
							}
						}
					}
				}

				break;
			}
		}
	}

	/**
	 * Reads "switch,tone,level;...". Every switch first gets level 25 and tone 100, and a stored
	 * pair of 0,0 also means these defaults. One try covers the loop, so a malformed entry, or an
	 * empty string, stops parsing and later switches keep the defaults.
	 */
	private void read_user_defined_value() {
		String strTmp = m_pref_settings.getString("user_defined_value", "");
		Log.i(TAG, "read_user_defined_value(), str1=[" + strTmp + "]");

		for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
			if (!Common.lstSwitchItem.get(i).getGroup()) {
				// Every switch gets these defaults before parsing; stored values replace them below.
				Common.lstSwitchItem.get(i).setSwitchProcess_User(25);
				Common.lstSwitchItem.get(i).setTone_User(100);
			}
		}
		try {
			String[] arrayStr = strTmp.split(";");
			for (int i = 0; i < arrayStr.length; i++) {
				String[] arrayStr2 = arrayStr[i].split(",");
				int nDevNo = Integer.parseInt(arrayStr2[0]);
				int nTone = Integer.parseInt(arrayStr2[1]);
				int nLevel = Integer.parseInt(arrayStr2[2]);

				for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
					if (!Common.lstSwitchItem.get(j).getGroup()) {
						if (Common.lstSwitchItem.get(j).getswitchno() == nDevNo) {
							if ((nTone == 0) && (nLevel == 0)) {
								Common.lstSwitchItem.get(j).setSwitchProcess_User(25);
								Common.lstSwitchItem.get(j).setTone_User(100);
							} else {
								Common.lstSwitchItem.get(j).setSwitchProcess_User(nLevel);
								Common.lstSwitchItem.get(j).setTone_User(nTone);
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "read_user_defined_value(), error=" + e.getMessage());
		}
	}

	/**
	 * Written in onStop from the user values of every switch that is not a group.
	 */
	private void write_user_defined_value() {
		// Switches 1 (tone 40, level 75) and 2 (tone 100, level 25) give "1,40,75;2,100,25", the
		// order read_user_defined_value parses.
		String strTmp = "";
		boolean bFirst = true;
		for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
			if (!Common.lstSwitchItem.get(i).getGroup()) {
				if (bFirst == true) {
					bFirst = false;
				} else {
					strTmp += ";";
				}

				strTmp += Common.lstSwitchItem.get(i).getswitchno() + ","
						+ Common.lstSwitchItem.get(i).getTone_User() + ","
						+ Common.lstSwitchItem.get(i).getSwitchProcess_User();
			}
		}

		m_pref_settings.edit()
				.putString("user_defined_value", strTmp)
				.commit();
		Log.i(TAG, "write_user_defined_value(), str1=[" + strTmp + "]");
	}

	/**
	 * With no adapter, the no-Bluetooth message shows and the flag stays false. With the adapter
	 * on, a listening socket opens and discovery is offered when no device is chosen. With it off,
	 * the user is asked to turn it on.
	 */
	private void setBluetooth() {
		Common.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (Common.mBluetoothAdapter == null) {
			txtWelcome.setText(R.string.msgNoBT);
			m_bBluetoothDevice_OK = false;
			return;
		}

		if (Common.mBluetoothAdapter.isEnabled() == true) {
			m_bBluetoothDevice_OK = true;
			try {
				m_btServerSocket = Common.mBluetoothAdapter.listenUsingRfcommWithServiceRecord("SerialPort", Common.BT_UUID);
			} catch (IOException e) { Log.e(TAG, "error=" + e.getMessage()); }

			if (m_strAddress0.equals("")) {
				getFindDialog(getString(R.string.lblFindTitle), getString(R.string.lblFindMsg)).show();
			}
		} else {
			m_bBluetoothDevice_OK = false;
			String AltYes = getResources().getString(R.string.AltYes);
			String AltNo = getResources().getString(R.string.AltNo);
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setIcon(android.R.drawable.stat_sys_data_bluetooth);
			ad.setTitle(R.string.msgBT);
			ad.setMessage(R.string.msgBTisOff2);
			// Yes turns the adapter on and sets the UI as onResume would: offer discovery,
			// auto-connect a verified device, or enable the controls.
			ad.setPositiveButton(AltYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Common.mBluetoothAdapter.enable();
					m_bBluetoothDevice_OK = true;

					if (m_strAddress0.equals("")) {
						getFindDialog(getString(R.string.lblFindTitle), getString(R.string.lblFindMsg)).show();

						cmdConnect.setEnabled(false);
						cmdAllOn.setEnabled(false);
						cmdAllOff.setEnabled(false);
						cmdName.setEnabled(false);
						m_bName = false;
						cmdSelect.setEnabled(false);
						cmdSave.setEnabled(false);
						cmdFind.setEnabled(true);
					} else
					{
						if (chkAutoConnect.isChecked() == true) {
							if ((m_bVerified0 == true) || (Common.g_bTraceMode == true))
							{
								cmdConnect.setEnabled(false);
								cmdAllOn.setEnabled(false);
								cmdAllOff.setEnabled(false);
								cmdName.setEnabled(false);
								m_bName = false;
								cmdSelect.setEnabled(false);
								cmdSave.setEnabled(false);
								cmdFind.setEnabled(true);
								cmdConnect.performClick();
								return;
							} else {
								cmdConnect.setEnabled(true);
								cmdAllOn.setEnabled(false);
								cmdAllOff.setEnabled(false);
								cmdName.setEnabled(false);
								m_bName = false;
								cmdSelect.setEnabled(false);
								cmdSave.setEnabled(false);
								cmdFind.setEnabled(true);
								clearSwitchItem();
								return;
							}
						} else {
							cmdConnect.setEnabled(true);
							if (m_strType.equals("L")) {
								cmdSelect.setEnabled(true);
							}
							cmdAllOn.setEnabled(true);
							cmdAllOff.setEnabled(true);
							cmdName.setEnabled(true);
							m_bName = true;
							cmdSave.setEnabled(true);
							cmdFind.setEnabled(true);
							clearSwitchItem();
							return;
						}
					}
				}
			});

			ad.setNegativeButton(AltNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					txtWelcome.setText(R.string.msgBTisOff1);
					m_bBluetoothDevice_OK = false;
					cmdConnect.setEnabled(false);
					cmdAllOn.setEnabled(false);
					cmdAllOff.setEnabled(false);
					cmdFind.setEnabled(false);
					cmdSelect.setEnabled(false);
					cmdName.setEnabled(false);
					m_bName = false;
					cmdSave.setEnabled(false);
					return;
				}
			});
			ad.create().show();
		}
	}

	private void showAlertDialog(String title, String strMessage) {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(title)
				.setMessage(strMessage)
				.setPositiveButton("OK", null)
				.show();
	}

	private AlertDialog getAlertDialog(String titile, String strMesssage, int type) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(titile);
		dialog.setMessage(strMesssage);
		if (type == 0) {
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
		} else if (type == 1) {
			dialog.setIcon(android.R.drawable.ic_dialog_info);
		}
		dialog.setPositiveButton(getResources().getString(R.string.AltYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return dialog.create();
	}

	private AlertDialog getFindDialog(String titile, String strMesssage) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(titile);
		dialog.setMessage(strMesssage);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setPositiveButton(getResources().getString(R.string.AltYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes opens discovery through cmdFind's click handler, which also checks the
				// permission.
				cmdFind.performClick();
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.AltNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return dialog.create();
	}

	/**
	 * Notifies whichever adapter exists, checking "X" first. The list stays hidden until
	 * BT_CONTROL_SHOW_ITEM or a relink FINISH shows it again.
	 */
	private void clearSwitchItem() {
		Common.lstSwitchItem.clear();
		if (m_fsa1_x != null) {
			m_fsa1_x.notifyDataSetChanged();
		} else if(m_fsa1_l != null)
			m_fsa1_l.notifyDataSetChanged();
		m_lv_btList.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sends "SWn=?" for ports 1 to m_nPorts and waits for each XSW reply with no time limit. It
	 * returns false as soon as neither a connect nor a relink is running, for example after a
	 * cancel.
	 */
	private boolean query_device_info_x() {
		for (int i = 0; i < m_nPorts; i++) {
			m_strBT_Received = "";
			m_strQuery = "XSW" + (i + 1);

			Common.BTSend("SW" + (i + 1) + "=?\r");
			while (m_strQuery.equals("") == false) {
				if ((isConnecting == false) && (isRelinking == false))
					return false;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "waiting SW...");
			}
			if ((isConnecting == false) && (isRelinking == false)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Three phases: one SW query for all switches, an ID query per switch for names, then a VE
	 * query for the firmware. A reply that is still missing when its wait ends makes the method
	 * return false.
	 */
	private boolean query_device_info_l() {
		m_strBT_Received = "";
		m_strQuery = "SW";
		m_lTime_LastSW_received = System.currentTimeMillis();

		Common.BTSend("SW=?\r\r");

		int i;
		// wait until the SW answers stop arriving
		for (i = 0; i < 100; i++) {
			if (m_strQuery.equals(""))
				break;
			// The SW wait lasts at most 100 × 200 ms, about 20 s. It ends earlier once 1500 ms
			// pass without a chunk, which is how a multi-chunk answer is judged complete.
			if ((System.currentTimeMillis() - m_lTime_LastSW_received) >= INTERVAL_SW_TIMEOUT)
				break;
			if ((isConnecting == false) && (isRelinking == false))
				break;

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "waiting SW...");
		}
		if ((isConnecting == false) && (isRelinking == false)) {
			return false;
		}

		Log.i(TAG, "m_strBT_Received=[" + m_strBT_Received + "]");
		// If nothing arrived, build_list is skipped, m_strQuery stays "SW" and the method returns
		// false.
		if (!m_strBT_Received.equals(""))
			build_list();
		Log.i(TAG, "m_strQuery=" + m_strQuery);
		if (m_strQuery.equals("") == false) {
			Log.e(TAG, "m_strQuery is not null, return false");
			return false;
		}

		for (i = 0; i < Common.lstSwitchItem.size(); i++)
		{
			if ((isConnecting == false) && (isRelinking == false))
				break;
			if (Common.lstSwitchItem.get(i).getGroup() == true)
				continue;

			// Each ID query waits at most 50 × 200 ms, about 10 s. The ID branch of
			// BT_CONTROL_RECEIVE clears m_strQuery whether or not a name was found.
			m_strQuery = "ID";
			Common.BTSend("ID" + Common.hex2(Common.lstSwitchItem.get(i).getswitchno()) + "=?\r\r");
			for (int j = 0; j < 50; j++) {
				if (m_strQuery.equals(""))
					break;
				if ((isConnecting == false) && (isRelinking == false))
					break;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "waiting ID...");
			}
			if (m_strQuery.equals("") == false)
				return false;
		}

		// the firmware version is queried from the last switch only
		m_strBT_Received = "";
		for (i = Common.lstSwitchItem.size() - 1; i >= 0; i--)
		{
			if ((isConnecting == false) && (isRelinking == false))
				break;
			if (Common.lstSwitchItem.get(i).getGroup() == true)
				continue;

			m_strQuery = "VE";
			// Gets the same 10 s limit as the ID queries.
			Common.BTSend("VE" + Common.hex2(Common.lstSwitchItem.get(i).getswitchno()) + "=?\r\r");
			for (int j = 0; j < 50; j++) {
				if (m_strQuery.equals(""))
					break;
				if ((isConnecting == false) && (isRelinking == false))
					break;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "waiting VE...");
			}
			break;
		}
		if ((isConnecting == false) && (isRelinking == false))
			return false;
		if (m_strQuery.equals("") == false)
			return false;

		return true;
	}

	/**
	 * Parses joined SW entries "nn/LL,TT", all hex, and scales 0 to 255 into 0 to 100. "03/80,40"
	 * gives switch 3 with level 128 × 100 / 256 = 50 and tone 64 → 25, and FF rounds to 100.
	 * Unknown numbers become new items inserted at the front.
	 */
	private void build_list() {
		Log.i(TAG, "BT_CONTROL_TO_PROCESS_SW, m_strBT_Received=[" + m_strBT_Received + "]");

		String[] arrayTmp = m_strBT_Received.split(";");
		boolean bFirst = true;
		int i, j;
		for (i = 0; i < arrayTmp.length; i++) {
			try {
				String[] arrayTmp1 = arrayTmp[i].split("/");
				int n1 = Integer.parseInt(arrayTmp1[0], 16);
				Log.i(TAG, "restore value, n=" + n1);

				String[] arrayTmp2 = arrayTmp1[1].split(",");
				String str2 = arrayTmp2[0];
				String str3 = arrayTmp2[1];
				// Only the first two characters of the tone field are read.
				str3 = str3.substring(0, 2);

				int nLevel_BT = Integer.parseInt(str2, 16);
				int nTone_BT = Integer.parseInt(str3, 16);
				int nLevel_UI = (int) Math.round(nLevel_BT * 100.0 / 256);
				int nTone_UI = (int) Math.round(nTone_BT * 100.0 / 256);

				for (j = 0; j < Common.lstSwitchItem.size(); j++) {
					Log.i(TAG, "" + j + ", restore value, n=" + n1 + ", Swtch#=" + Common.lstSwitchItem.get(j).getswitchno());
					if (Common.lstSwitchItem.get(j).getGroup() == false) {
						if (n1 == Common.lstSwitchItem.get(j).getswitchno()) {
							break;
						}
					}
				}
				if (j == Common.lstSwitchItem.size()) {
					Log.i(TAG, "new item, device_number n1=" + n1);
					// Only the first new item is given the device address. Because each new item
					// goes to index 0, replies for 1, 2, 3 end up listed as 3, 2, 1, and j = 0
					// points at the item just added.
					if (bFirst) {
						bFirst = false;
						Common.lstSwitchItem.add(0, new Item_Switch(getString(R.string.textSwitch) + " " + n1, m_strAddress0, false, n1, 0, 0));
					} else {
						Common.lstSwitchItem.add(0, new Item_Switch(getString(R.string.textSwitch) + " " + n1, "", false, n1, 0, 0));
					}
					j = 0;
				}

				Common.lstSwitchItem.get(j).setSwitchProcess_Device(nLevel_UI);
				Common.lstSwitchItem.get(j).setSwitchProcess_UI(nLevel_UI);
				Common.lstSwitchItem.get(j).setTone(nTone_UI);

			} catch (Exception e) {
				Log.e(TAG, "error=" + e.getMessage());
			}
		}

		Log.i(TAG, "lstSwitchItem:");
		for (int i2 = 0; i2 < Common.lstSwitchItem.size(); i2++) {
			Log.i(TAG, "  " + i2 + ", DevNo=" + Common.lstSwitchItem.get(i2).getswitchno() + ", name=" + Common.lstSwitchItem.get(i2).getName() + ", exist=" + Common.lstSwitchItem.get(i2).getExist());
		}

		// Clearing the query ends both the wait in query_device_info_l and the SW wait thread.
		m_strQuery = "";
	}

	/**
	 * Sends LK=1 (relink) or LK=0 (offlink) for one switch, or for all switches when strMsg is
	 * empty. After the reply, the list is rebuilt on a worker thread and progress is reported
	 * through the BT_CONTROL_RELINK_* and BT_CONTROL_OFFLINK_* messages.
	 */
	private void relink_device(final String strMsg, final boolean bOn) {
		progressDialog_relink = null;
		progressDialog_relink = new ProgressDialog(Activity_Main.this);

		if (bOn)
			progressDialog_relink.setMessage(getString(R.string.msgRelinking));
		else
			progressDialog_relink.setMessage(getString(R.string.msgOfflinking));
		// A single switch gets a 0 to 60 bar advanced once per second of waiting. The all-switch
		// form keeps a spinner.
		if (!strMsg.equals(""))
		{
			progressDialog_relink.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog_relink.setIndeterminate(false);
			progressDialog_relink.setMax(60);
			progressDialog_relink.setProgress(0);
		}
		progressDialog_relink.setCancelable(true);
		progressDialog_relink.setCanceledOnTouchOutside(false);
		progressDialog_relink.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				cancel_relink();
			}
		});

		progressDialog_relink.show();

		isRelinking = true;
		isRelink_canceled = false;
		mthread_relink = new Thread(new Runnable() {
			public void run() {
				m_strBT_Received = "";
				m_strQuery = "LK";

				String strTmp = strMsg;
				// A single switch number is sent through Common.hex2, and an empty one sends plain
				// "LK=1" or "LK=0".
				if (strMsg.equals("") == false)
					strTmp = Common.hex2(Integer.parseInt(strMsg));
				Common.BTSend(bOn ? ("LK" + strTmp + "=1\r\r") : ("LK" + strTmp + "=0\r\r"));

				// a single device times out after 60 seconds; all devices wait without limit
				int i = 0;
				while (m_strQuery.equals("") == false) {
					if (isRelink_canceled == true)
						break;
					if ((strMsg.equals("") == false) && (i > 60))
						break;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i++;
					progressDialog_relink.setProgress(i);
				}
				if (isRelink_canceled)
					return;

				// Still waiting after the limit means a timeout. The list and link are left as
				// they are.
				if (m_strQuery.equals("") == false) {
					isRelinking = false;
					if (bOn) handler_control.sendEmptyMessage(Common.BT_CONTROL_RELINK_TIMEOUT);
					else handler_control.sendEmptyMessage(Common.BT_CONTROL_OFFLINK_TIMEOUT);
					return;
				}

				if (bOn) handler_control.sendEmptyMessage(Common.BT_CONTROL_RELINK_PLEASE_WAIT);
				else handler_control.sendEmptyMessage(Common.BT_CONTROL_OFFLINK_PLEASE_WAIT);
				// The list is rebuilt from scratch after the LK reply, in the same order
				// connect_BT uses, once 37 or 41 has emptied it on the main thread.
				while (!Common.lstSwitchItem.isEmpty() && !isRelink_canceled) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (isRelink_canceled)
					return;

				// The query result is not checked here, and the FINISH message is posted either
				// way.
				if (m_strType.equals("L")) {
					query_device_info_l();
					read_group();
					read_show();
					read_user_defined_value();
				} else if (m_strType.equals("X")) {
					for (int i2 = 1; i2 <= m_nPorts; i2++) {
						Common.lstSwitchItem.add(new Item_Switch(getString(R.string.textDevice) + " " + (i2), m_strAddress0, false, i2, 0, -1));
					}
				}

				if (bOn) {
					handler_control.sendEmptyMessage(Common.BT_CONTROL_RELINK_FINISH);
				} else {
					handler_control.sendEmptyMessage(Common.BT_CONTROL_OFFLINK_FINISH);
				}

				isRelinking = false;

			}
		});
		mthread_relink.start();
	}

	/**
	 * The flags are set first, so the relink thread returns at its next check. The link is then
	 * dropped and the UI reset to disconnected.
	 */
	private void cancel_relink() {
		isRelinking = false;
		isRelink_canceled = true;
		mthread_relink.interrupt();
		mthread_relink = null;
		Common.BTDisconnect();

		cmdConnect.setEnabled(true);
		cmdAllOn.setEnabled(false);
		cmdAllOff.setEnabled(false);
		cmdFind.setEnabled(true);
		cmdSelect.setEnabled(false);
		cmdName.setEnabled(false);
		m_bName = false;
		cmdSave.setEnabled(false);
		txtWelcome.setText(R.string.msgNotconnected);
		clearSwitchItem();

		progressDialog_relink.dismiss();
	}

	/**
	 * Swaps the main layout for the touch pad and starts from the switch's user values. A group
	 * starts from its first member's values, so the group must have at least one member.
	 */
	public void show_LevelControl_2D(int nSwitchNo, boolean bGroup) {
		m_layoutTouch.setVisibility(View.VISIBLE);
		m_layoutMain.setVisibility(View.GONE);
		m_bShow_LC2D = true;

		m_nSwitchNo = nSwitchNo;
		m_bGroup = bGroup;
		m_layoutTouch.setOnTouchListener(lsnrTouch);
		Log.i(TAG, "m_nSwitchNo=" + m_nSwitchNo);

		m_nX = 0;
		m_nY = 0;
		if (m_bGroup) {
			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				if (Common.lstSwitchItem.get(i).getGroup()) {
					if (Common.lstSwitchItem.get(i).getswitchno() == m_nSwitchNo) {

						int nMemberNo = Common.lstSwitchItem.get(i).getGroupMemberList().get(0);

						for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
							if (!Common.lstSwitchItem.get(j).getGroup()) {
								if (Common.lstSwitchItem.get(j).getswitchno() == nMemberNo) {
									m_nX = Common.lstSwitchItem.get(j).getTone_User();
									m_nY = Common.lstSwitchItem.get(j).getSwitchProcess_User();
									break;
								}
							}
						}

						break;
					}
				}
			}
		} else {
			for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
				if (!Common.lstSwitchItem.get(i).getGroup()) {
					if (Common.lstSwitchItem.get(i).getswitchno() == m_nSwitchNo) {
						m_nX = Common.lstSwitchItem.get(i).getTone_User();
						m_nY = Common.lstSwitchItem.get(i).getSwitchProcess_User();
						break;
					}
				}
			}
		}
		Log.i(TAG, "m_nY=" + m_nY);

		m_progress_bar_tone = findViewById(R.id.progress_bar_tone);
		m_progress_bar_brightness = findViewById(R.id.progress_bar_brightness);
		m_text_tone = findViewById(R.id.text_tone);
		m_text_brightness = findViewById(R.id.text_brightness);

		layoutLineX = findViewById(R.id.lineX);
		layoutLineY = findViewById(R.id.lineY);
		layoutLineX.setVisibility(View.GONE);
		layoutLineY.setVisibility(View.GONE);

		m_text_debug_command2 = findViewById(R.id.text_debug_command2);
		m_text_debug_command2.setVisibility(View.GONE);

		// wait until the touch area has been laid out
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (m_layoutTouch.getWidth() > 0) {
						break;
					}
					Log.i(TAG, "Show(), waiting...");
				}
				handler_small.sendEmptyMessage(0);
			}
		}
		).start();
	}

	public void hide_LevelControl_2D() {
		m_bShow_LC2D = false;
		m_layoutMain.setVisibility(View.VISIBLE);
		m_layoutTouch.setVisibility(View.GONE);
	}

	/**
	 * Waits until the pad's shape matches the new orientation (narrower than tall in portrait,
	 * wider than tall in landscape), then redraws.
	 */
	public void change_orientation(final int _ori) {
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if ((_ori == Configuration.ORIENTATION_PORTRAIT) && (m_layoutTouch.getWidth() < m_layoutTouch.getHeight())) {
						break;
					} else if ((_ori == Configuration.ORIENTATION_LANDSCAPE) && (m_layoutTouch.getWidth() > m_layoutTouch.getHeight())) {
						break;
					}
					Log.i(TAG, "Show(), waiting...");
				}
				handler_small.sendEmptyMessage(0);
			}
		}
		).start();
	}

	private View.OnTouchListener lsnrTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.i(TAG, "Down (" + event.getX() + "," + event.getY() + ")");
					m_fx0 = event.getX();
					m_fy0 = event.getY();
					return true;

				case MotionEvent.ACTION_UP:
					Log.i(TAG, "Up (" + event.getX() + "," + event.getY() + ")");

					// Both axes must move more than 1 px. A purely horizontal drag returns false
					// and changes nothing.
					if ((((event.getX() - m_fx0) > 1.0) || ((m_fx0 - event.getX()) > 1.0))
							&& (((event.getY() - m_fy0) > 1.0) || ((m_fy0 - event.getY()) > 1.0))) {
						// A full-width drag changes a value by 120, then it is clamped to 0..100.
						// On a 600 px wide pad, a 150 px drag right adds round(150 × 120 / 600) =
						// 30 to the tone. Y is inverted, so dragging up raises the level.
						m_nX += Math.round((event.getX() - m_fx0) * 120 / m_layoutTouch.getWidth());
						m_nY += Math.round((m_fy0 - event.getY()) * 120 / m_layoutTouch.getHeight());
						if (m_nX > 100) m_nX = 100;
						if (m_nX < 0) m_nX = 0;
						if (m_nY > 100) m_nY = 100;
						if (m_nY < 0) m_nY = 0;
					} else {
						Log.i(TAG, "no action");
						return false;
					}

					set_pos(m_context, m_nX, m_nY);

					// BT_CONTROL_GROUP_2D_SEND sends to a group and BT_CONTROL_2D_SEND to a single switch. Both
					// use "switch,tone,level".
					Message m = new Message();
					if (m_bGroup) m.what = Common.BT_CONTROL_GROUP_2D_SEND;
					else m.what = Common.BT_CONTROL_2D_SEND;

					m.obj = m_nSwitchNo + "," + m_nX + "," + m_nY;
					handler_control.sendMessage(m);

					if (m_bGroup) {
						int nPos = -1;
						int nSwitchNo = -1;
						for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
							if (Common.lstSwitchItem.get(j).getGroup()) {
								if (Common.lstSwitchItem.get(j).getswitchno() == m_nSwitchNo) {
									nPos = j;
									break;
								}
							}
						}
						if (nPos == -1) {
							Log.e(TAG, "group no found, why? nSwitchNo=" + m_nSwitchNo);
							return true;
						}

						for (int i = 0; i < Common.lstSwitchItem.get(nPos).getGroupMemberList().size(); i++) {
							nSwitchNo = Common.lstSwitchItem.get(nPos).getGroupMemberList().get(i);

							for (int j = 0; j < Common.lstSwitchItem.size(); j++) {
								if (!Common.lstSwitchItem.get(j).getGroup()) {
									if (Common.lstSwitchItem.get(j).getswitchno() == nSwitchNo) {
										// The list mirrors the sent values locally. Level 0 is
										// stored as device level 1 but UI level 0.
										Common.lstSwitchItem.get(j).setTone(m_nX);
										if (m_nY == 0) Common.lstSwitchItem.get(j).setSwitchProcess_Device(1);
										else Common.lstSwitchItem.get(j).setSwitchProcess_Device(m_nY);
										Common.lstSwitchItem.get(j).setSwitchProcess_UI(m_nY);
									}
								}
							}
						}
					} else {
						for (int i = 0; i < Common.lstSwitchItem.size(); i++) {
							if (!Common.lstSwitchItem.get(i).getGroup()) {
								if (Common.lstSwitchItem.get(i).getswitchno() == m_nSwitchNo) {
									Common.lstSwitchItem.get(i).setTone(m_nX);
                                    if (m_nY == 0) Common.lstSwitchItem.get(i).setSwitchProcess_Device(1);
                                    else Common.lstSwitchItem.get(i).setSwitchProcess_Device(m_nY);
                                    Common.lstSwitchItem.get(i).setSwitchProcess_UI(m_nY);
									break;
								}
							}
						}

					}
					return true;


				case MotionEvent.ACTION_CANCEL:
					Log.i(TAG, "Cancel");
					return true;

				case MotionEvent.ACTION_OUTSIDE:
					Log.i(TAG, "Outside");
					return true;
			}
			return false;
		}
	};

	/**
	 * Redraws the crosshair from m_nX and m_nY on the main thread for the polling threads.
	 */
	private Handler handler_small = new Handler() {
		public void handleMessage(Message m) {
			set_pos(m_context, m_nX, m_nY);
		}
	};

	private void set_pos(final Context context, int x, int y) {
		Log.i(TAG, "set_pos(), x=" + x + ", y=" + y);

		// Shows the command form for the pad values, with the switch number in decimal, in a view
		// set GONE.
		m_text_debug_command2.setText("SW" + m_nSwitchNo + "=" + Common.hexTrans(m_nY, false) + ","+ Common.hexTrans(m_nX, false) + "<CR>");
		m_progress_bar_tone.setProgress(x);
		m_progress_bar_brightness.setProgress(y);
		m_text_tone.setText(x + "%");
		m_text_brightness.setText(y + "%");

		layoutLineX.setVisibility(View.VISIBLE);
		layoutLineY.setVisibility(View.VISIBLE);

		int nTotalW = m_layoutTouch.getWidth() - convert_dp_to_pixel(context, 15);
		int nTotalH = m_layoutTouch.getHeight() - convert_dp_to_pixel(context, 15);
		Log.i(TAG, "nTotalW=" + nTotalW + ", nTotalH=" + nTotalH);

		// The vertical line sits at x% of the pad width minus 15 dp, plus 9 dp. On a 615 px pad at
		// density 1, x = 50 gives 300 + 9 = 309 px.
		int nTmp = (int) Math.round(nTotalW * 1.0 * x / 100.0) + convert_dp_to_pixel(context, 9);
		Log.i(TAG, "x=" + x + "%, pixel=" + nTmp);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(convert_dp_to_pixel(context, 1), RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(nTmp, convert_dp_to_pixel(context, 5), 0, convert_dp_to_pixel(context, 10));
		layoutLineY.setLayoutParams(params);

		// The horizontal line is measured from the bottom: y = 100 puts it at 5 dp, y = 0 at the
		// full usable height plus 5 dp.
		nTmp =  nTotalH - (int) Math.round(nTotalH * 1.0 * y / 100.0)
				+ convert_dp_to_pixel(context, 5);
		Log.i(TAG, "y=" + y + "%, pixel=" + nTmp);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, convert_dp_to_pixel(context, 1));
		params.setMargins(convert_dp_to_pixel(context, 10), nTmp, convert_dp_to_pixel(context, 5), 0);
		layoutLineX.setLayoutParams(params);
	}

    /**
     * On M and later, both location permissions are checked. Missing ones are requested after an
     * explanation dialog that cannot be dismissed. Older platforms grant them at install, so the
     * state is OK at once.
     */
    private void accessLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int accessCoarseLocation = this.checkSelfPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION);
			int accessFineLocation = this.checkSelfPermission(
					Manifest.permission.ACCESS_FINE_LOCATION);

			final List<String> listRequestPermission = new ArrayList<String>();
			if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
				listRequestPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (accessFineLocation != PackageManager.PERMISSION_GRANTED) {
				listRequestPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}

			if (listRequestPermission.isEmpty()) {
				m_nPermission_BluetoothScan = PERMISSION_BT_SCAN__OK;
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher)
					.setMessage(R.string.RequestLocationPrivilege).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_nPermission_BluetoothScan = PERMISSION_BT_SCAN__NA;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								String[] strRquestPermission = listRequestPermission.toArray(
										new String[listRequestPermission.size()]);
								requestPermissions(strRquestPermission, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
							}
						}
					});
			builder.create().show();
		} else {
			m_nPermission_BluetoothScan = PERMISSION_BT_SCAN__OK;
		}
    }

	/**
	 * The state becomes OK only when every result is granted. A denial or an empty result leaves
	 * it unchanged, so discovery stays blocked.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION: {
				if (grantResults.length > 0) {
					boolean granted = true;
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
					if (granted) {
						m_nPermission_BluetoothScan = PERMISSION_BT_SCAN__OK;
					}
				}
				break;
			}
		}
	}
}
