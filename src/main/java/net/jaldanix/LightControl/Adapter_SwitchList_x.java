/*
 * Binds Item_Switch entries to rows with a label and ON and OFF buttons that send text commands
 * over the shared Common.outStream. Pressing ON for switch 3 writes SW3=0xFF followed by a
 * carriage return and sets the item's UI state to 100; OFF writes SW3=0x00 and sets it to 0. After
 * each press the adapter refreshes, which clears the per-position view cache so the rows are
 * rebuilt. getView also clears that cache itself at its end, so a cached view is reused only
 * within a single bind pass.
 */
package net.jaldanix.LightControl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Adapter_SwitchList_x extends ArrayAdapter<Item_Switch>
{
    HashMap<Integer,View> PosViewMap=new HashMap<Integer, View>();
	Context context;
    int ResourceId;
    List<Item_Switch> deviceList;
    Handler handler_control;
    private boolean chkthread = false;

    private static final boolean D = true;
    /**
     * Shared by all rows and both buttons; it holds the command built by the most recent press.
     */
    private String connectmessage = "";
    private String TAG="switchList_Adapter_x";
    String connect_Error_Address ="";
    
    public Adapter_SwitchList_x(Context context, int resource, List<Item_Switch> deviceList, String strconnect_Error_Address, Handler handler_control)
    {
        super(context, resource, deviceList);
        this.context =context;
        ResourceId =resource;
        this.deviceList =deviceList;
        this.handler_control =handler_control;
    }
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {    
        DeviceHolder deviceHolder = null;
  
        // views are cached per position
        if(PosViewMap.get(position)==null)
        {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(ResourceId, parent,false);
	
	        deviceHolder = new DeviceHolder();
	        deviceHolder.m_tv_name_x = convertView.findViewById(R.id.tv_name_x);
	        deviceHolder.m_switch_button1_ON_x = convertView.findViewById(R.id.switch_button1_ON_x);
	        deviceHolder.m_switch_button1_OFF_x = convertView.findViewById(R.id.switch_button1_OFF_x);
	        
	        deviceHolder._position = position;
  
	        PosViewMap.put(position, convertView);
            convertView.setTag(deviceHolder);
        }
        else
        {
        	convertView=PosViewMap.get(position);
        	deviceHolder=(DeviceHolder)convertView.getTag();
        	
        }
        final Item_Switch item = getItem(position);

        // fill current switch name
        deviceHolder.m_tv_name_x.setText(context.getString(R.string.textSwitch) + " " + item.getswitchno());

        // Both buttons are enabled again on every bind, whatever state the reused view was left
        // in.
        deviceHolder.m_switch_button1_ON_x.setEnabled(true);
        deviceHolder.m_switch_button1_OFF_x.setEnabled(true);

        // A new listener is set on every bind and captures the item now at this position, so a
        // cached row never sends a command for an item that used to be there.
        deviceHolder.m_switch_button1_ON_x.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	connectmessage = "SW"+item.getswitchno()+"=0xFF\r";
            	if( D )
                	Log.d("X", "Send="+connectmessage );
            	
        		byte[] send = connectmessage.getBytes();
        		try 
        		{
        			// The write and flush run on the UI thread that delivers the click.
        			// setSwitchProcess_UI is reached only if both succeed; an IOException is only
        			// printed, and the refresh below still runs.
        			Common.outStream.write(send);
        			Common.outStream.flush();
                    
                    item.setSwitchProcess_UI(100);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        		
                notifyDataSetChanged();
            }
        });
        
        deviceHolder.m_switch_button1_OFF_x.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Same command format, with 0x00 as the value; for switch 2 it is SW2=0x00
            	// followed by a carriage return. The UI state is set to 0 only after a successful
            	// write.
            	connectmessage = "SW"+item.getswitchno()+"=0x00\r";
            	if( D )
                	Log.d("X", "Send="+connectmessage );
            	
        		byte[] send = connectmessage.getBytes();
        		try 
        		{
        			Common.outStream.write(send);
        			Common.outStream.flush();
                    
                    item.setSwitchProcess_UI(0);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        		
                notifyDataSetChanged();
            }
        });

        deviceHolder._position = position;
        
        // Only the cache is cleared: a notifyDataSetChanged here would ask for a new layout,
        // which binds the rows again, without end.
        PosViewMap.clear();

        return convertView;
    }

	@Override
	public void notifyDataSetChanged()
	{
		// Clearing the cache first makes the following redraw inflate fresh rows for every
		// position.
		PosViewMap.clear();
	    super.notifyDataSetChanged();
	}
    public static class DeviceHolder
    {   
        TextView m_tv_name_x;

        Button m_switch_button1_ON_x;
        Button m_switch_button1_OFF_x;

        int _position;
    }
}
