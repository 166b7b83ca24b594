/*
 * Holds the app's shared Bluetooth state and message codes as statics, with helpers around them.
 * BTDiscovery_start stores a context and handler, registers mReceiver and starts discovery. The
 * receiver filters found devices by name and reports each kept address, and then the end of the
 * scan, to that handler. Commands go out through BTSend on the shared outStream, and each one is
 * echoed to handler_control. start_inStream_listener reads inStream on a worker thread and posts
 * each chunk it reads to its own handler. The other helpers convert brightness percentages to hex,
 * load saved nicknames, track devices connected in this session, and check or start pairing.
 */
package net.jaldanix.LightControl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 公共資料區
public class Common {
	private static String TAG = "Common";
	public static final int UI_DEFAULT = 0;   // 預設UI狀態
	public static final int UI_EXPEND  = 1;   // 展開
	public static final int UI_FOLD    = 2;   // 收起來

	public static final int ACTIVITY_RESULT_ID = 1;
	
	// 與藍芽有關的通訊
	public static final int BT_DISCOVERY_FAILED   = 10;  // 啟動查詢藍芽失敗
	/**
	 * Sent by mReceiver when the adapter reports that discovery has finished. BTDiscovery_stop
	 * sends BT_DISCOVERY_CANCELED instead. BTDiscovery_start sends BT_DISCOVERY_FAILED when there
	 * is no adapter or discovery does not start.
	 */
	public static final int BT_DISCOVERY_FINISHED = 11;  // 查詢完畢
	/**
	 * Sent by mReceiver for each kept device, with the device address string in Message.obj.
	 */
	public static final int BT_DISCOVERY_NEW_FOUND= 12;  // 取得一個新的藍芽裝置
	public static final int BT_DISCOVERY_CANCELED = 13;  // 查詢被使用者放棄
	public static final int BT_DISCOVERY_TIMER    = 14;
	
	public static final int BT_CONNECTION_CONNECTING     = 19;  // 正嘗試建立連線
	public static final int BT_CONNECTION_OK             = 20;  // 連線完成
	public static final int BT_CONNECTION_CANNOT_CONNECT = 21;  // 無法與開關建立RFComm
	public static final int BT_CONNECTION_CANNOT_OPEN    = 22;  // 無法開啟Socket
	public static final int BT_CONNECTION_NOT_CONNECTED  = 23;  // 尚未連結BT裝置
	public static final int BT_CONNECTION_QUERY_DEVICE   = 24;  // 要求使用者選擇裝置
	public static final int BT_CONNECTION_CANCELED       = 25;  // 使用者中止了BT連線
	public static final int BT_CONNECTION_NEED_PAIRING   = 26;  // 連結時發現!byPaired

	// Switch控制有關的訊息
	public static final int BT_CONTROL_2D_SHOW   = 30;  // 列出所有開關可調整的強度軸
	public static final int BT_CONTROL_2D_SEND   = 31;  // 傳特定訊息給某開關
	/**
	 * Posted by the inStream listener with the received text in Message.obj. There is one message
	 * per read, so a reply may arrive split over several messages or joined with the next one.
	 */
	public static final int BT_CONTROL_RECEIVE   = 32;  // 收到了開關的訊息
	/**
	 * Posted by BTSend to handler_control with the sent command in obj, where carriage returns are
	 * shown as <CR>.
	 */
	public static final int BT_CONTROL_SHOW_DEBUG= 33;  // 顯示TRACE資訊 (什麼資料被送出／收到）
	public static final int BT_CONTROL_SHOW_ITEM = 34;
	
	public static final int BT_CONTROL_RELINK_NEXT         = 35;
	public static final int BT_CONTROL_RELINK_TIMEOUT      = 36;
	public static final int BT_CONTROL_RELINK_PLEASE_WAIT  = 37;
	public static final int BT_CONTROL_RELINK_FINISH       = 38;
	
	public static final int BT_CONTROL_OFFLINK_NEXT        = 39;
	public static final int BT_CONTROL_OFFLINK_TIMEOUT     = 40;
	public static final int BT_CONTROL_OFFLINK_PLEASE_WAIT = 41;
	public static final int BT_CONTROL_OFFLINK_FINISH      = 42;
	
	public static final int BT_CONTROL_GROUP_DELETE        = 43;
	public static final int BT_CONTROL_GROUP_NAME          = 44;
	public static final int BT_CONTROL_GROUP_SELECT        = 45;
	public static final int BT_CONTROL_GROUP_2D_SHOW       = 46;
	public static final int BT_CONTROL_GROUP_2D_SEND       = 47;
	public static final int BT_CONTROL_EXPECTING_SW        = 48;
	public static final int BT_CONTROL_REFRESH_SWITCHLIST  = 49;
	public static final int BT_CONTROL_WAIT_SW_THEN_REFRESH_SWITCHLIST = 50;
	
	/**
	 * Number of nickname slots. It sizes m_strAddress, m_strNickname and m_strLastUpdate, and it
	 * bounds the loop in read_nickname.
	 */
	public static final int MAX_NICKNAME = 100;
	public static final int MAX_VERIFIED_ADDRESS = 100;
	
	// preferences儲存使用的代碼
	public static String SETTING_PREF = "LightControl_Pref";
	/**
	 * These are key prefixes: read_nickname appends the slot index, so slot 3 reads the keys
	 * Address3, Nickname3 and LastUpdate3.
	 */
	public static String SHARED_MSG_NICKNAME    = "Nickname";
	public static String SHARED_MSG_ADDRESS     = "Address";
	public static String SHARED_MSG_LASTUPDATE  = "LastUpdate";

	public static String SHARED_MSG_PORTS = "Ports"; 
	public static String SHARED_MSG_TYPE = "Type"; 
	
	public static String SHARED_MSG_GROUP_MOTHER = "Group_mother"; 
	public static String SHARED_MSG_GROUP_NAME   = "Group_name"; 
	public static String SHARED_MSG_GROUP_MEMBER = "Group_member"; 
	public static String SHARED_MSG_GROUP_SIZE   = "Group_size"; 
	public static String SHARED_MSG_GROUP_INDEX  = "Group_index"; 
	
	public static String SHARED_MSG_SHOW_MOTHER = "Show_mother"; 
	public static String SHARED_MSG_SHOW_SIZE   = "Show_size"; 
	public static String SHARED_MSG_SHOW_INDEX  = "Show_index_2n";
	public static String SHARED_MSG_SHOW_VALUE  = "Show_value_2n";
	
	public static String SHARED_MSG_OPT_AUTO_CONNECT  = "isAutoConnect"; 
	
	public static String SHARED_MSG_ADDRESS_VERIFIED  = "ADDRESS_VERIFIED"; 
	public static String SHARED_MSG_NICKNAME_0  = "Nickname_0"; 
	public static String SHARED_MSG_ADDRESS_0  = "Address_0"; 
	public static String SHARED_MSG_STDNAME_0 = "StdName_0";
	public static String SHARED_MSG_VERIFIED_0= "Verified_0";
	
	// for passing data between Activities
	public static String ACTIVITY_RESULT_FROM = "ACTIVITY_RESULT_FROM";
	
	// 記錄資料
	static public boolean g_bTraceMode = false;  // 表示是否要顯示詳細的傳輸資料到畫面上
	static public String g_strFirmwareVersion = "(n/a)";
	public static String g_strTraceLog = "";
	
	public static List<Item_Switch> lstSwitchItem = new ArrayList<Item_Switch>();
	/**
	 * Sends the paced command sequences of a group, one sequence after another, off the main
	 * thread: their 200 ms pauses would hold it.
	 */
	public static final ExecutorService g_executorSend = Executors.newSingleThreadExecutor();
	
	// SPP Profile's UUID
	public static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Fetched lazily by BTDiscovery_start. BTDiscovery_stop and isPaired read it directly, so they
	 * expect BTDiscovery_start to have set it.
	 */
	public static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothDevice  m_btdevice = null;
	/**
	 * BTSend writes to outStream, and BTDisconnect closes outStream together with btSocket. This
	 * class only reads these fields.
	 */
	public static BluetoothSocket  btSocket = null;
	public static OutputStream     outStream = null;
	
	public static BluetoothSocket  btSocket_in = null;
	/**
	 * Read by the worker thread of start_inStream_listener and closed by BTDisconnect.
	 */
	public static InputStream      inStream = null;
	
	/* handles who shall be notified */
	private static Handler handler_control = null;

	/**
	 * Set this before calling BTSend, which posts every trace message to this handler.
	 */
	public static void set_handler_control(Handler h) {
		handler_control = h;
	}
	///////////////////////////////////////////////
	public static String[] m_strAddress = new String[MAX_NICKNAME];
	public static String[] m_strNickname = new String[MAX_NICKNAME];
	public static String[] m_strLastUpdate = new String[MAX_NICKNAME];
	
	///////////////////////////////////////////////
	// 已經配對過的
	public static List<String> m_lstAddress_Verified = new ArrayList<String>();
	// 找到的藍芽裝置 (會跟配對過的重覆）
	private static List<String> m_lstAddress_Discovered = new ArrayList<String>();
	
	/**
	 * Set by BTDiscovery_start. The static receiver uses them to report to, and unregister from,
	 * the most recent caller.
	 */
	private static Context context_discovery = null;
	private static Handler handler_discovery = null;
	
	// Create a BroadcastReceiver for ACTION_FOUND
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    // Runs once per broadcast for the three actions registered in BTDiscovery_start. A start
	    // is only logged; a finish is reported and releases the receiver; a found device is
	    // filtered by name.
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Log.i("btDiscover", intent.toString());
	        
	        // When discovery starts
	        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
	        	Log.i("BluetoothDiscovery", "discovery started");
	        	return;
	        }
	        
	        // When discovery finished
	        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
	        	Log.i("BluetoothDiscovery", "discovery finished");
	    	    handler_discovery.sendEmptyMessage(BT_DISCOVERY_FINISHED);

	    	    // 放掉 Broadcast Receiver 
        		try {
    	        	// The exception is caught because unregistering a receiver that is no longer
    	        	// registered, for example after BTDiscovery_stop, throws
    	        	// IllegalArgumentException.
    	        	context_discovery.unregisterReceiver(mReceiver);
        		} catch (Exception e) {
    				Log.e(TAG, "error=" + e.getMessage());
        		}
	        }

	        // When discovery found a device
	        if (action.equals(BluetoothDevice.ACTION_FOUND)) {
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            // A found device with a null name is dropped, and no message is sent for it.
	            if (device.getName() != null) {
	            Log.i("BTSwitchDiscovery", "Found candidate: " + device.getName() + " (" + device.getAddress() + ") - skipped." + device.getBluetoothClass().getMajorDeviceClass() + "," + device.getBluetoothClass().getDeviceClass());
	
				    // A device is kept only if its name contains one of three markers, starts
				    // with "AesoPower" (type L, as Activity_Discovery lists it) or is exactly "BTSPP".
				    if (device.getName().lastIndexOf("BTSwitch")<0 && 
				    	!device.getName().startsWith("AesoPower") &&
				    	device.getName().lastIndexOf("BTSWITCH")<0 &&
				        device.getName().lastIndexOf("ISSC_SPP")<0 && 
			        	device.getName().equals("BTSPP")==false) {
				        // not our device
				        return;
				    }
				    
	            	// Addresses are appended without a duplicate check, so a device reported twice
	            	// in one scan is also posted twice.
	            	m_lstAddress_Discovered.add(device.getAddress());
				    
		    	    Message m = new Message();
		    	    m.what = BT_DISCOVERY_NEW_FOUND;
		    	    m.obj  = device.getAddress();
		    	    handler_discovery.sendMessage(m);
	            }
	        }

	    }
	};
	
	///////////////////////////////////////////////
	// 找到有哪些開關可以連結
	private static List<String> m_lstStrAddress_WasConnected = new ArrayList<String>();
	private static List<String> m_lstStrName_WasConnected    = new ArrayList<String>();

	/**
	 * Closes the output stream, then the input stream, then the socket. Each close is tried on its
	 * own, so one failure does not stop the rest. The fields still hold the closed objects
	 * afterwards.
	 */
	public static void BTDisconnect() {
		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				Log.e(TAG, "onPause : Couldn't flush output stream.", e);
			}
		}

		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException e) {
				Log.e(TAG, "onPause : Unable to close socket.", e);
			}
		}
	
		if (btSocket!=null) {
			try     { btSocket.close(); } catch (IOException e2) { Log.e(TAG, "onPause : Unable to close socket.", e2); }
		}	
	}

	///////////////////////////////////////////////
	// BT send command
	public static void BTSend( String _out ) {
		Log.d(TAG, "BTSend(), _out=" + _out);
		
		// Encoded with the platform default charset.
		byte[] msgBuffer = _out.getBytes();
		
		// Any write failure, including a null outStream when no link is open, is only logged. The
		// trace message below is still sent.
		try {
			outStream.write(msgBuffer);
			outStream.flush();
		} catch (Exception e) {
			Log.e(TAG, "error=" + e.getMessage());
		}
		
	    // TRACE
		String strTrace = _out.replaceAll("\r", "<CR>");
	    Message m = new Message();
	    m.what = BT_CONTROL_SHOW_DEBUG;
	    m.obj  = strTrace;
	    handler_control.sendMessage(m);
	}

	///////////////////////////////////////////////
		
	public static void start_inStream_listener(final Handler h) {
        // Runs on its own thread because read blocks. The loop ends on IOException, for example
        // when the stream is closed, or at the end of the stream when the switch closes the link.
        Thread worker = new Thread(new Runnable() {
            public void run() {
            	Log.d(TAG,"start_inStream_listener()... " + "begin");
            	
            	// Each read returns whatever bytes have arrived, up to 1024, and each chunk
            	// becomes one message.
            	byte[] buffer = new byte[1024];
	        	while (true) {
	        		try {
	        			int bytes=inStream.read(buffer);
	        			// A return of -1 means the stream has ended, and the loop stops just as it
	        			// does on an error.
	        			if (bytes < 0) break;
	        			String buff = new String(buffer, 0, bytes);
	        			
	        			// TRACE
	        			Log.e(TAG, "received: " + buff.replaceAll("\r", "<CR>"));

	        			Message m = new Message();
	        			m.what = BT_CONTROL_RECEIVE;
	        			m.obj = buff;
	        			h.sendMessage(m);
	        		}
	        		catch(IOException e) {
	        			Log.e(TAG, "error=" + e.getMessage());
	        			break;
	        		}
	        	}
	        	
	        	Log.d(TAG,"start_inStream_listener().. " + "end");
            }
        });

        worker.start();
	}

	
	///////////////////////////////////////////////
	public static void BTDiscovery_start(Context context, Handler h) {
		// The adapter is looked up once and then kept. getDefaultAdapter returns null on hardware
		// without Bluetooth.
		if (mBluetoothAdapter == null) 
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Does the device support Bluetooth?
		if (mBluetoothAdapter == null) {
			h.sendEmptyMessage( BT_DISCOVERY_FAILED );
			return;
		}
		
		Log.i("BluetoothDiscovery", "start discovery");
		
		context_discovery = context;
		handler_discovery = h;
		
		// clear last search
		m_lstAddress_Discovered.clear();
		
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The single receiver is registered for the found, started and finished actions. It is
        // released when discovery finishes, when startDiscovery fails, or by BTDiscovery_stop.
        context.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        context.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
        
        // startDiscovery returns false when the scan cannot begin, for example when Bluetooth is
        // switched off. The receiver is released before the failure is reported.
        if (!mBluetoothAdapter.startDiscovery()) {
        	Log.w("BluetoothDiscovery", "failed to start discovery");
			context.unregisterReceiver(mReceiver);
			h.sendEmptyMessage( BT_DISCOVERY_FAILED );
			return;
        }
	}
	
	/**
	 * Requires that BTDiscovery_start has run, because this reads mBluetoothAdapter and
	 * context_discovery. If discovery already finished, the receiver has released itself, so
	 * unregistering throws and the error is only logged.
	 */
	public static void BTDiscovery_stop() {
		mBluetoothAdapter.cancelDiscovery();
		
		// 放掉 Broadcast Receiver 
		try {
        	context_discovery.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.e(TAG, "error=" + e.getMessage());
		}

		if (handler_discovery != null) 
    	    handler_discovery.sendEmptyMessage( BT_DISCOVERY_CANCELED );
	}
	
	///////////////////////////////////////////////
	// 0: 01
	// 100: FE
	public static String hexTrans(int intValue) {
		return hexTrans(intValue, true);
	}
	/**
	 * Maps a 0-100 percentage to a two-digit hex byte. 0 gives 01 and 100 gives FE. Any other
	 * value is multiplied by 2.55 and truncated: 50 → 127 → 7F, 5 → 12 → 0C, 99 → 252 → FC. The
	 * one-argument form adds the 0x prefix.
	 */
	public static String hexTrans(int intValue, boolean bWithPrefix) {
		String strPrefix = "";
		if (bWithPrefix)
			strPrefix = "0x";
		
		String strResult = "";
		
		if (intValue == 0)
			strResult = strPrefix + "01";
		else if (intValue == 100)
			strResult = strPrefix + "FE";
		else {
			// This truncates rather than rounds: 10 gives 25 (19), even though 10 × 2.55 is 25.5.
			int raw = (int)(intValue * 2.55);
			// A single hex digit gets a leading zero, so 1 → 2 → 02.
			if ( Integer.toHexString(raw).length()<2 ) {
				strResult = strPrefix + "0" + Integer.toHexString(raw).toUpperCase();
			}
			else 
				strResult = strPrefix + Integer.toHexString(raw).toUpperCase();
		}
			

		Log.i(TAG, "hexTrans(), in=" + intValue + ", result=" + strResult);
		return strResult;
	}
	
	/**
	 * Returns uppercase hex padded to at least two digits: 10 → 0A, 255 → FF, 256 → 100. It adds
	 * no 0x prefix and does no scaling.
	 */
	public static String hex2(int in) {
		String strResult = Integer.toHexString(in).toUpperCase();
		if (strResult.length()<2)
			strResult = "0" + strResult;
		
		return strResult;
	}
	
	/**
	 * Refills all MAX_NICKNAME slots. A missing key reads as an empty address or nickname, or as a
	 * fixed default last-update string. Only slots with a nickname are logged.
	 */
	public static void read_nickname(SharedPreferences set) {
		Log.i(TAG, "Nickname list:");
		for(int i=0;i<MAX_NICKNAME;i++) {
			// Init nickname
			m_strAddress[i] = set.getString(Common.SHARED_MSG_ADDRESS + i, "");
			m_strNickname[i] = set.getString(Common.SHARED_MSG_NICKNAME + i, "");
			m_strLastUpdate[i] = set.getString(Common.SHARED_MSG_LASTUPDATE + i, "2000-01-01");
			if (m_strNickname[i].equals("")==false) {
				Log.i(TAG, " " + i + ", " + m_strNickname[i] + ", " + m_strAddress[i] + ", " + m_strLastUpdate[i]);
			}
		}
	}
	
	public static void clear_WasConnected() {
		m_lstStrAddress_WasConnected.clear();
		m_lstStrName_WasConnected.clear();
	}
	
	/**
	 * Adds the pair only for a new address. This keeps the two lists index-aligned, and a repeated
	 * address keeps its first name.
	 */
	public static void save_WasConnected( String strAddress, String strName ) {
		Log.i(TAG, "save_WasConnected(" + strAddress + ", " + strName + ")");
		if (is_WasConnected(strAddress)==false) {
			m_lstStrAddress_WasConnected.add(strAddress);
			m_lstStrName_WasConnected.add(strName);
		}
	}
	
	// 曾經連結過該裝置嗎？
	public static boolean is_WasConnected( String strAddress ) {
    	// Uses an exact, case-sensitive match on the address string.
    	for(int i=0;i<m_lstStrAddress_WasConnected.size(); i++) {
    		if (m_lstStrAddress_WasConnected.get(i).equals(strAddress))
    					return true;
    	}

    	return false;
	}
	
	/**
	 * Returns the live list, not a copy. Changes made by the caller change this record, and
	 * clear_WasConnected empties the list the caller holds.
	 */
	public static List<String> getAddress_WasConnected() {
		Log.i(TAG, "getAddress_WasConnected(), size()=" + m_lstStrAddress_WasConnected.size());
		return m_lstStrAddress_WasConnected;
	}
	
	public static List<String> getName_WasConnected() {
		return m_lstStrName_WasConnected;
	}
	
	///////////////////////////////////////////////
	// 用來載入裝置
	public static boolean pairDevice(BluetoothDevice device) {
	    try {
	        Method method = device.getClass().getMethod("createBond", (Class[]) null);
	        Boolean bPairResult = (Boolean) method.invoke(device, (Object[]) null);
	        if (bPairResult) {
	        	Log.i(TAG, "pairDevice(), result=" + bPairResult + ", waiting ACTION_BOND_STATE_CHANGED broadcast");
	        }
	        else
		        Log.i(TAG, "pairDevice(), result=" + bPairResult);
	
	        return bPairResult;
	    } catch (Exception e) {
	        Log.e(TAG, "pairDevice(), error=" + e.getMessage());
	        return false;
	    }
	}
	
	
	/**
	 * Scans the bonded devices for an exact, case-sensitive address match, and returns false when
	 * none are bonded. Needs mBluetoothAdapter to be set.
	 */
	public static boolean isPaired( String strMAC ) {
	    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	    
    	boolean bResult = false;
	    if (pairedDevices.size() > 0) {
	        for (BluetoothDevice device : pairedDevices) {
	            if (strMAC.equals( device.getAddress() )) {
	            	bResult = true;
	            	break;
	            }
	        }
	    }
	    
	    Log.i(TAG, "isPaired(), result=" + bResult);
	    return bResult;

	}
	
	/**
	 * Scales by screen density and then truncates: at density 1.5, 15 dp is 22.5 px and the method
	 * returns 22.
	 */
	public static int convert_dp_to_pixel(Context c, int dp) {
		Resources r = c.getResources();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

	}
}
