/*
 * Scans for nearby Bluetooth devices and returns the one the user taps to the calling activity.
 * Each resume clicks the refresh button, whose handler runs refreshListView: it records the bonded
 * addresses, clears the list, registers mReceiver, starts discovery on Common.mBluetoothAdapter
 * and binds an Adapter_FileList to m_lstBTItem. mReceiver keeps devices whose names match the
 * accepted patterns, skips addresses already seen in this scan, derives a port count and a type
 * letter from the name, looks up a saved nickname in Common and appends an Item_File. A row tap
 * copies that item's fields into intent1 and finishes with RESULT_OK; onStop cancels discovery and
 * unregisters mReceiver.
 */
package net.jaldanix.LightControl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class Activity_Discovery extends Activity {
    // Debugging
    private static final String TAG = "Discovery";
    private static final boolean D = true;
    /**
     * Name prefixes accepted by mReceiver. BTSwitch names are also decoded into a port count and a
     * type letter, while AesoPower names always give 1 port, type L.
     */
    private static final String MATCH_DEVICE_NAME1 = "BTSwitch";
    private static final String MATCH_DEVICE_NAME2 = "AesoPower";
    /**
     * Addresses already listed during the current scan. refreshListView sets all 99 slots to empty
     * strings, so the receiver's equals check never meets null. m_nFound is both the index of the
     * next free slot and the number of items added.
     */
    private String[] m_strFound_Address=new String[99];
    private int m_nFound=0;
    /**
     * Result intent, filled either with the tapped device's fields or with the not-found message
     * when there is no adapter.
     */
    private Intent intent1 =new Intent();

    private ArrayAdapter<Item_File> m_aaFoundDevice;
    /**
     * Shows the searching message while a refresh starts, the found message once an item is added,
     * and the refresh message once discovery finishes.
     */
    private TextView txtStatus;
    private Button m_btn_refresh;
    
    /**
     * Addresses of bonded devices, read again on every refreshListView. A found device whose
     * address is here is flagged as paired in its Item_File, but it is still listed.
     */
    private List<String > m_lstStrParied = new ArrayList<String>();
    /**
     * Backing list shared with the Adapter_FileList; clicklist uses the tapped row position as an
     * index into it.
     */
    private List<Item_File> m_lstBTItem = new ArrayList<Item_File>();

    LinearLayout linearBack;
    private ImageView ivBack;
    private View.OnClickListener btnListener =new View.OnClickListener()
    {
        public void onClick(final View  v)
        {
            if ( v == linearBack )
            {
            	// The selected look is applied first and the activity finishes only after a 500 ms
            	// delay, which leaves the highlighted state on screen for half a second.
            	linearBack.setBackgroundColor(Color.DKGRAY); 
        		ivBack.setBackgroundResource(R.drawable.but_back_selected);
        		new Handler().postDelayed(new Runnable() {
        		    public void run() {
        		    	Activity_Discovery.this.finish();
        		    }
        		}, 500);
            }
            else if( v == m_btn_refresh )
            {
            	Log.i(TAG,"m_btn_refresh");
                txtStatus.setText(R.string.msgSearching);
                // refreshListView enables the button again at its end, so it stays disabled only
                // while that call sets up the scan, or until the activity finishes when there is
                // no adapter.
                m_btn_refresh.setEnabled(false);
                refreshListView();
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.discovery);
        
        ivBack = findViewById(R.id.ivBack);
        linearBack = findViewById(R.id.linearBack);
        linearBack.setOnClickListener(btnListener);
        
        m_btn_refresh = findViewById(R.id.btn_refresh);
        m_btn_refresh.setOnClickListener(btnListener);
        
        txtStatus = findViewById(R.id.txtStatus);
        txtStatus.setText(R.string.msgSearching);
    }
    @Override
    protected void onResume()
    {
        super.onResume();   
        // A new scan starts on every return to the foreground. It goes through the refresh
        // button's handler, so the status text and the button state are set the same way as for a
        // user tap.
        m_btn_refresh.performClick();
    }

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop()");
    	// Stops the discovery started in refreshListView before the receiver registered there is
    	// removed. Without Bluetooth, refreshListView started and registered neither.
    	if (Common.mBluetoothAdapter == null)
    		return;
    	Common.mBluetoothAdapter.cancelDiscovery();
        this.unregisterReceiver(mReceiver);     
	}

    // The BroadcastReceiver that listens for discovered devices
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG,intent.toString());
            // When discovery starts
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                Log.i(TAG,"discovery started");
            }
            // When discovery finishes
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                Log.i(TAG,"discovery finished");
                // Discovery has ended, so the status invites another refresh; items already found
                // stay in the list.
                txtStatus.setText(R.string.msgRefresh);
            }

            // When discovery find device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Devices that report no name are ignored, since every check below works on the
                // name. Past this point only names that start with either prefix, contain ISSC_SPP
                // or equal BTSPP are handled.
                if (device.getName()!=null)
                {
                	Log.i(TAG,"Found candidate: "+device.getName()+
                		" ("+device.getAddress()+") - skipped." + device.getBluetoothClass().getMajorDeviceClass() + "," + device.getBluetoothClass().getDeviceClass() );

                // Check if the device name is our desired format
                if (device.getName().startsWith(MATCH_DEVICE_NAME1) || device.getName().startsWith(MATCH_DEVICE_NAME2) || device.getName().lastIndexOf("ISSC_SPP")>=0 ||device.getName().equals("BTSPP"))
                {
                	//============================ to avoid double display paired device==============			
		        	boolean  bIsParied=false;           
		        	for( int i=0;i<m_lstStrParied.size();i++ )
		        	{
		        		if(  m_lstStrParied.get(i).equals(device.getAddress()) )
		        		{
		        			bIsParied=true;
		        		    break;	
		        		}
		        	}  
            		//============================= to keep found device, and avoid double add device into listview==============
            		boolean bIsNew =true;
            		// All 99 slots are compared. Unused slots hold the empty string set by
            		// refreshListView, which never equals a real address.
            		for(int i=0;i<99;i++)
            		{
            			if(  m_strFound_Address[i].equals( device.getAddress()) )
            			{
            				Log.i(TAG,"[Old Found] : "+device.getName()+",m_strFound_Address[i]:"+m_strFound_Address[i]);
            				bIsNew=false;
            				break;
            			}
            		} 
            		
            		if( bIsNew )
            		{
            			Log.i(TAG,"[New Found] : "+device.getName()+" ("+device.getAddress()+")");
            			// The address goes into slot m_nFound, and m_nFound is incremented only
            			// after the item has been added below.
            			m_strFound_Address[m_nFound]=device.getAddress();
            			String strID="";
            			String strPort="";
            			
            			// Port count and type letter are chosen in this order: the exact name
            			// BTSwitch gives 2, X; other BTSwitch names are parsed below; AesoPower
            			// names give 1, L; the remaining accepted names (ISSC_SPP or BTSPP) give
            			// 2, X.
            			if (device.getName().equals("BTSwitch"))
            			{
        				    strPort="2";//set default to 2port for BTSwitch
                            strID="X";
            			}
            			else
            			if (device.getName().startsWith(MATCH_DEVICE_NAME1) )
            			{          				
                            // judge last one char
                            String getLastOneString=device.getName().substring(device.getName().length()-1,device.getName().length());
                            // Text between the prefix and the last two characters. For
                            // "BTSwitch_1L" (length 11) this is substring(8, 9), which is "_", so
                            // the result is 1 port, type L. A name with one character after the prefix gives "".
                            String strUnderscore=device.getName().substring(MATCH_DEVICE_NAME1.length(),Math.max(MATCH_DEVICE_NAME1.length(),device.getName().length()-2));
                            Log.i(TAG, device.getName()+", getLastOneString="+getLastOneString+", strUnderscore="+strUnderscore);
                            // Traced examples: BTSwitch4 ends in a digit, so the port is 4 and the
                            // type is X. BTSwitch2h ends in h and gives 1, X. BTSwitch12L has "1"
                            // as its middle text (not "_"), ends in L and gives 12, L. BTSwitch4Z
                            // gives 4, X.
                            if( strUnderscore.equals("_") )
                            {
                            	strPort="1";
                            	strID="L";
                            }
                            else
                            if( isNumeric(getLastOneString) )
                            {
                            	//set port to number after (BTSwitch) 
                            	strPort=device.getName().substring(MATCH_DEVICE_NAME1.length(),device.getName().length());
                            	// A non-numeric rest, such as "_2", falls back to port 1 as below.
                            	if(!isNumeric(strPort))
                            		strPort="1";
                                strID="X";                   		
                            }
                            else
                            {
                    			if( getLastOneString.equals("h"))
                    			{
                    				strPort="1";
                    				strID="X";
                    			}
                    			else //allow BTSwitchXXY(Y=L or X)
                    			{
                    				// Takes the characters between the prefix and the last one,
                    				// for example "12" from BTSwitch12L. For BTSwitchL the middle
                    				// is empty, which fails isNumeric and so falls back to 1.
                    				strPort =device.getName().substring(MATCH_DEVICE_NAME1.length(),device.getName().length()-1);
                    				
                    				if(!isNumeric(strPort) )
                    					strPort="1";
                    				
                    				if( getLastOneString.equals("L")  )
                    				{
                    					strID="L";
                    				}
                    				else
                    				{
                    					strID="X";
                    				}
                    			}
                            }
            			}
            			else
            			if (device.getName().startsWith(MATCH_DEVICE_NAME2) )
            			{
            				strPort="1";
                        	strID="L";                  		
            			}
            			else
            			{
            				strPort="2";
                        	strID="X";                   		
            			}
            			Log.i(TAG, "type="+strID+", port="+strPort);
            			//==========================
            			String bt_Nickname ="";
            			// Looks up the address in Common's parallel m_strAddress and m_strNickname
            			// arrays. The first match among the MAX_NICKNAME entries wins; with no
            			// match the nickname stays empty.
            			for( int j =0;j<Common.MAX_NICKNAME;j++)
            			{
            				if( Common.m_strAddress[j].equals(device.getAddress()) )
            				{
            					bt_Nickname=Common.m_strNickname[j];
            					break;
            				}
            			}
            			
            			// show the device name when no nickname is stored
            			String bt_DisplayName=bt_Nickname;
            			if( bt_Nickname.equals("") )
            				bt_DisplayName=device.getName();
            			Log.i(TAG,"bt_Nickname="+bt_Nickname+", Name="+device.getName());
            			// strPort is a digit string on every path above and is parsed here as the
            			// item's port count. The display name and the raw nickname are stored
            			// separately, so the result can tell whether a nickname exists.
            			Item_File item_File = new Item_File(bt_DisplayName,device.getAddress(),Integer.valueOf(strPort),strID,bIsParied,bt_Nickname );
                        m_lstBTItem.add(item_File);
                        m_nFound++;
                        
                        // Redraws the list. Adapter_FileList also drops its cached row views here,
                        // so every row is rebuilt against the grown list.
                        m_aaFoundDevice.notifyDataSetChanged();
                        if (m_nFound>0) {
                            txtStatus.setText(R.string.msgFound);
                        }             				
	            	}//if
	            }//if desired format
                }//if(device.getName()     
            }//if FOUND
        }
    };
    /**
     * Returns the tapped item: p1 joins its name and address as name(address), p2 is the stored
     * nickname (empty if none), p3 the address, p4 the port count and p5 the type letter.
     */
    private AdapterView.OnItemClickListener clicklist = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            Log.e(TAG, "bt_Nickname="+m_lstBTItem.get(position).getnickName()+",Name="+m_lstBTItem.get(position).getname());
            intent1.putExtra("BTSWITCH-p1", m_lstBTItem.get(position).getname()+"("+m_lstBTItem.get(position).getmac()+")" );
            intent1.putExtra("BTSWITCH-p2", m_lstBTItem.get(position).getnickName() );
            intent1.putExtra("BTSWITCH-p3", m_lstBTItem.get(position).getmac());
            intent1.putExtra("BTSWITCH-p4", m_lstBTItem.get(position).getport() );
            intent1.putExtra("BTSWITCH-p5", m_lstBTItem.get(position).gettype());

            setResult(Activity.RESULT_OK, intent1);
            Activity_Discovery.this.finish();    
        }
    };
    /**
     * True only for one or more ASCII digits, so an empty string, a sign or a space gives false.
     * The pattern is compiled again on each call.
     */
    public static boolean isNumeric(String str)
    {
      Pattern pattern = Pattern.compile("[0-9]+");
      return pattern.matcher(str).matches();
    }
    /**
     * Starts a new scan. Without a Bluetooth adapter it instead returns the not-found message
     * under BTSWITCH-p1 with RESULT_OK and finishes. Broadcasts reach mReceiver on the main
     * thread, so none of them is handled before this method returns and the resets below are in
     * place.
     */
    private void refreshListView()
    {
    	//device does not support Bluetooth
        if (Common.mBluetoothAdapter == null) 
        {
        	String strNotFound =this.getString(R.string.msgNotFound);
        	
	        intent1.putExtra("BTSWITCH-p1", (CharSequence) strNotFound);
            setResult(Activity.RESULT_OK, intent1);
            Activity_Discovery.this.finish();            
            return;
        }        
		//============================== to avoid pairied devices double======================
        m_lstStrParied.clear();
        
        // Only the addresses of bonded devices are kept; they are used to flag found devices, not
        // to list them.
        Set<BluetoothDevice> pairedDevices = Common.mBluetoothAdapter.getBondedDevices();
        //========== if there are paired devices, add each one to listview================
        if (pairedDevices.size() > 0) 
        {           
            for( BluetoothDevice device : pairedDevices )
            {
            	m_lstStrParied.add(device.getAddress());
            }
        }
        //============================================
        m_lstBTItem.clear();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        this.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // A false return is only logged; no broadcasts then arrive, and the list stays empty.
        if( Common.mBluetoothAdapter.startDiscovery() )
        {
        	Log.i(TAG, "startDiscovery going on");
        }
        else
        {
        	Log.w(TAG, "startDiscovery failed *****");
        }
        //=============
        ListView deviceListview = findViewById(R.id.ListView01);
	    for(int i=0;i<99;i++)
	    {
	    	m_strFound_Address[i]="";
	    }	     
	    m_nFound=0;
        // A new adapter is bound on every refresh, over the same m_lstBTItem list that was cleared
        // above.
        m_aaFoundDevice = new Adapter_FileList(this, R.layout.file_row,m_lstBTItem);
        deviceListview.setAdapter(m_aaFoundDevice);
        deviceListview.setOnItemClickListener(clicklist);
        
        m_btn_refresh.setEnabled(true);

        // Down, cancel and outside events paint the list background black and return true, which
        // marks them as consumed. Up and any other action return false and leave the event to the
        // ListView.
        deviceListview.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "onTouch, Down ("+event.getX()+","+event.getY()+")");
                        v.setBackgroundColor(Color.BLACK); 
                        return true;

                    case MotionEvent.ACTION_UP:
                        Log.i(TAG, "onTouch, Up ("+event.getX()+","+event.getY()+")"); 
                        return false;
                        
                    case MotionEvent.ACTION_CANCEL:
                        Log.i(TAG, "onTouch, Cancel"); 
                        v.setBackgroundColor(Color.BLACK);
                        return true;
                        
                    case MotionEvent.ACTION_OUTSIDE:
                        Log.i(TAG, "onTouch, Outside"); 
                        v.setBackgroundColor(Color.BLACK);
                        return true;
                }
                return false;
            }
        });  
       
        return ;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
	    super.onConfigurationChanged(newConfig);
	    if( newConfig.orientation == 2 )
	    {
	    }
	    else
	    if( newConfig.orientation == 1 )
	    {
	    	
	    }
	    
    }
}
