/*
 * Describes one Bluetooth device in a list: its number, name, address and presence status, plus
 * the views that draw it. The constructor builds the view tree once. A FrameLayout holds a 60 dp
 * device image with a 20 dp grey ok image drawn over its top-left corner. That frame sits centred
 * in a vertical LinearLayout, layout1, with 10 dp side margins, and layout1 is the outermost view.
 * Callers fill in text and images through the setters, and each setter returns the value it
 * stored.
 */
package net.jaldanix.LightControl;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Item_Available {
	/**
	 * Stored in nStatus. New items start at STATUS_NORMAL, and only setStatus changes the value.
	 */
	public static final int STATUS_NORMAL = 0;        // 已有列在清單上的、可找到的
	public static final int STATUS_MOVED_IN = 1;
	public static final int STATUS_MOVED_OUT = -1;    // 曾經找到，現在離開了這區域
	public static final int STATUS_OUT_OF_DISCOVERY = -2; // discover scan中找不到
	
	/**
	 * The constructor overwrites this, so a constructed item never holds -1.
	 */
	int nDevice_number = -1;
	String strName = "";
	String strAddress = "";
	int nStatus = STATUS_NORMAL;
	
	// 與ListView連結的UI繫結
	FrameLayout frame1;
	ImageView image_Verfied;
	LinearLayout layout1;
	ImageView image_Device;
	/**
	 * text1 and text2 are created by the constructor but not added to layout1 there. params_Text1
	 * and params_Text2 are prepared alongside them.
	 */
	TextView text1;
	TextView text2;
	
	LinearLayout.LayoutParams params_Frame1;
	LinearLayout.LayoutParams params_Layout1;
	RelativeLayout.LayoutParams params_Device;
	RelativeLayout.LayoutParams params_Text1;
	RelativeLayout.LayoutParams params_Text2;
	LinearLayout.LayoutParams params_Verified;
	
	public int getDeviceNumber() {
		return nDevice_number;
	}

	public FrameLayout getFrame1() {
		return frame1;
	}

	public ImageView getImage_Verified() {
		return image_Verfied;
	}

	public LinearLayout getLayout1() {
		return layout1;
	}

	public ImageView getImage_Device() {
		return image_Device;
	}
	
	public TextView getText1() {
		return text1;
	}
	
	public TextView getText2() {
		return text2;
	}

	public LinearLayout.LayoutParams getParams_Frame1() {
		return params_Frame1;
	}

	public LinearLayout.LayoutParams getParams_Layout1() {
		return params_Layout1;
	}

	
	public RelativeLayout.LayoutParams getParams_Device() {
		return params_Device;
	}
	
	public RelativeLayout.LayoutParams getParams_Text1() {
		return params_Text1;
	}
	
	public RelativeLayout.LayoutParams getParams_Text2() {
		return params_Text2;
	}
	
	public String getName() {
		return strName;
	}

	public String getAddress() {
		return strAddress;
	}
	
	public int getStatus() {
		return nStatus;
	}
	
	/**
	 * This and setImage_Device replace the field only. The view passed in is not added to frame1,
	 * and the view the constructor added stays there.
	 */
	public ImageView setImage_Verified(ImageView in) {
		image_Verfied = in;
		return image_Verfied;
	}
	public ImageView setImage_Device(ImageView in) {
		image_Device = in;
		return image_Device;
	}
	public TextView setText1(TextView in) {
		text1 = in;
		return text1;
	}

	public TextView setText2(TextView in) {
		text2 = in;
		return text2;
	}

	/**
	 * Replacing these params does not re-lay-out image_Device, which keeps the params object it
	 * was added with.
	 */
	public RelativeLayout.LayoutParams setParams_Device(RelativeLayout.LayoutParams in) {
		params_Device = in;
		return params_Device;
	}
	
	public RelativeLayout.LayoutParams setParams_Text1(RelativeLayout.LayoutParams in) {
		params_Text1 = in;
		return params_Text1;
	}
	
	public RelativeLayout.LayoutParams setParams_Text2(RelativeLayout.LayoutParams in) {
		params_Text2 = in;
		return params_Text2;
	}
	
	public String setName(String in) {
		strName = in;
		return strName;
	}
	
	public String setAddress(String in) {
		strAddress = in;
		return strAddress;
	}
	
	public int    setStatus(int in) { 
		nStatus = in;
		return nStatus;
	}
	
	public Item_Available(Context c, int nDeviceNumber){
		nDevice_number = nDeviceNumber;
		frame1 = new FrameLayout(c);
	    image_Verfied = new ImageView(c);
		layout1 = new LinearLayout(c);
		image_Device = new ImageView(c);
		text1 = new TextView(c);
		text2 = new TextView(c);
		
		params_Layout1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		params_Device = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		params_Text1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		params_Text2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

        layout1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        layout1.setOrientation(LinearLayout.VERTICAL);

        // The margins are converted from dp so the spacing stays the same across screen densities.
        params_Layout1.leftMargin = Common.convert_dp_to_pixel(c, 10);
        params_Layout1.rightMargin = Common.convert_dp_to_pixel(c, 10);
        
        params_Frame1 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        
        image_Verfied.setBackgroundResource(R.drawable.ic_grey_ok);        
        params_Verified = new LinearLayout.LayoutParams( 
        		Common.convert_dp_to_pixel(c, 20), Common.convert_dp_to_pixel(c, 20));
        
        // Set after construction, these replace WRAP_CONTENT with a fixed 60 dp square.
        params_Device.width = Common.convert_dp_to_pixel(c, 60);
        params_Device.height = Common.convert_dp_to_pixel(c, 60);
        
        frame1.addView(image_Device, params_Device);
        // Because it is added after image_Device, this image is drawn on top of it. With no
        // gravity set, it sits at the frame's top-left corner.
        frame1.addView(image_Verfied, params_Verified);
        		
        // frame1 uses params_Layout1, so the 10 dp margins apply around the whole frame.
        layout1.addView(frame1, params_Layout1);        
	}
	
}
