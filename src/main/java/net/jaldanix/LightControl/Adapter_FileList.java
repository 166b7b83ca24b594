/*
 * Binds Item_File entries to rows that show a name, an address, and a check image that is visible
 * only when the item's getOK is true. Each row view is created once per position and kept in
 * PosViewMap instead of reusing convertView. notifyDataSetChanged empties that map, so every row
 * is inflated and bound again after the list changes.
 */
package net.jaldanix.LightControl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class Adapter_FileList extends ArrayAdapter<Item_File>{
	/**
	 * Maps a list position to the row view built for it; getView fills it and notifyDataSetChanged
	 * empties it.
	 */
	HashMap<Integer,View> PosViewMap=new HashMap<Integer, View>();
	
	Context context;
    int ResourceId;
    List<Item_File> deviceList;
    
    public Adapter_FileList(Context context, int resource, List<Item_File> deviceList) {
        super(context, resource, deviceList);
        this.context =context;
        ResourceId =resource;
        this.deviceList =deviceList;
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent){ 
    
        DeviceHolder deviceHolder = null;
        // views are cached per position
        if(PosViewMap.get(position)==null)
        {   
	        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // The supplied convertView is replaced, not reused. Inflating with attachToRoot false
	        // leaves it to the ListView to add the row.
	        convertView = mInflater.inflate(ResourceId, parent,false);
	
	        deviceHolder = new DeviceHolder();
	        deviceHolder.bt_name = convertView.findViewById(R.id.name);
	        deviceHolder.bt_mac = convertView.findViewById(R.id.macIP);
            deviceHolder.imgOK = convertView.findViewById(R.id.imgOK);
	        deviceHolder._position = position;
	        
	        PosViewMap.put(position, convertView);
        	convertView.setTag(deviceHolder);
        }
        else
        {
        	convertView=PosViewMap.get(position);
        	deviceHolder=(DeviceHolder) convertView.getTag();
        }           
        Item_File item_file = getItem(position);
        // Text and visibility are set on every call, for cached rows as well as new ones, so a row
        // always shows the item currently at its position.
        deviceHolder.bt_name.setText( item_file.getname());       
        deviceHolder.bt_mac.setText(item_file.getmac());
        if( item_file.getOK() )
            deviceHolder.imgOK.setVisibility(View.VISIBLE);
        else
            deviceHolder.imgOK.setVisibility(View.GONE);
        deviceHolder._position = position;

        return convertView;
    }
    @Override
    public void notifyDataSetChanged(){
    	PosViewMap.clear();
    	super.notifyDataSetChanged();
    }
    public static class DeviceHolder{   
        TextView bt_name;
        TextView bt_mac;
        ImageView imgOK;
        int _position;
    }
}
