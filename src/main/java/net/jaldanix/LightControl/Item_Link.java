/*
 * Holds one linked device's number, name, address and status code together with two ImageViews and
 * two TextViews, each paired with its own RelativeLayout.LayoutParams. The constructor builds all
 * four views from one Context. Getters hand back those same instances, and setters swap them for
 * others. No method here adds the views to a layout or applies the params, so placement is up to
 * whoever reads them through the getters.
 */
package net.jaldanix.LightControl;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Item_Link
{
	/**
	 * Status codes for nStatus, kept as the values given here. setStatus stores any int without
	 * checking it against this set.
	 */
	public static final int STATUS_NORMAL			= 0;
	public static final int STATUS_MOVED_IN		= -2;
	public static final int STATUS_MOVED_OUT		= -1;
	public static final int STATUS_MOVED_NEW_PLACE = 3;
	public static final int STATUS_MOVED_OLD_PLACE = -3;
	
	int nDevice_number 		= -1;
	String strName = "";
	String strAddress = "";
	/**
	 * Every new item starts at STATUS_NORMAL (0), because the constructor does not touch this
	 * field.
	 */
	int nStatus = STATUS_NORMAL;
	
	ImageView image_Device;
	TextView text1;
	TextView text2;
	ImageView image_Connection;
	
	RelativeLayout.LayoutParams params_Device;
	RelativeLayout.LayoutParams params_Text1;
	RelativeLayout.LayoutParams params_Text2;
	RelativeLayout.LayoutParams params_Connection;
	
	public Item_Link(Context context, int nDevice_number, String strName, String strAddress)
	{
		this.nDevice_number = nDevice_number;
		this.strName = strName;
		this.strAddress = strAddress;
		image_Device = new ImageView(context);
		text1 = new TextView(context);
		text2 = new TextView(context);
		image_Connection = new ImageView(context);
		
		// Each of the four params objects starts as WRAP_CONTENT in width and height with no
		// positioning rules. A view laid out in a RelativeLayout with one of them unchanged would
		// sit at the parent's top-left corner.
		params_Device = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_Text1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_Text2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_Connection = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	
	public int getDeviceNumber()
	{
		return nDevice_number;
	}
	public ImageView getImage_Device()
	{
		return image_Device;
	}
	public TextView getText1()
	{
		return text1;
	}
	public TextView getText2()
	{
		return text2;
	}
	public ImageView getImage_Connection()
	{
		return image_Connection;
	}
	public RelativeLayout.LayoutParams getParams_Device()
	{
		return params_Device;
	}
	public RelativeLayout.LayoutParams getParams_Text1()
	{
		return params_Text1;
	}
	public RelativeLayout.LayoutParams getParams_Text2()
	{
		return params_Text2;
	}
	public RelativeLayout.LayoutParams getParams_Connection()
	{
		return params_Connection;
	}
	public String getName()
	{
		return strName;
	}
	public String getAddress()
	{
		return strAddress;
	}
	public int getStatus()
	{
		return nStatus;
	}
	
	
	
	
	/**
	 * Setters only swap the stored reference and return the argument. The replaced view or params
	 * object is not detached or changed here, so any parent still holding it keeps it.
	 */
	public ImageView setImage_Device(ImageView image_Device)
	{
		this.image_Device = image_Device;
		return image_Device;
	}
	public TextView setText1(TextView text1)
	{
		this.text1 = text1;
		return text1;
	}
	public TextView setText2(TextView text2)
	{
		this.text2 = text2;
		return text2;
	}
	public ImageView setImage_Connection(ImageView image_Connection)
	{
		this.image_Connection = image_Connection;
		return image_Connection;
	}
	public RelativeLayout.LayoutParams setParams_Device(RelativeLayout.LayoutParams params_Device)
	{
		this.params_Device = params_Device;
		return params_Device;
	}
	public RelativeLayout.LayoutParams setParams_Text1(RelativeLayout.LayoutParams params_Text1)
	{
		this.params_Text1 = params_Text1;
		return params_Text1;
	}
	public RelativeLayout.LayoutParams setParams_Text2(RelativeLayout.LayoutParams params_Text2)
	{
		this.params_Text2 = params_Text2;
		return params_Text2;
	}
	public RelativeLayout.LayoutParams setParams_Connection(RelativeLayout.LayoutParams params_Connection)
	{
		this.params_Connection = params_Connection;
		return params_Connection;
	}
	public int setDevice_number(int nDevice_number)
	{
		this.nDevice_number = nDevice_number;
		return nDevice_number;
	}
	public String setName(String strName)
	{
		this.strName = strName;
		return strName;
	}
	public String setAddress(String strAddress)
	{
		this.strAddress = strAddress;
		return strAddress;
	}
	/**
	 * Accepts any int, including values outside the STATUS_ constants, and returns it unchanged.
	 */
	public int setStatus(int nStatus)
	{
		this.nStatus = nStatus;
		return nStatus;
	}
	
	
}
