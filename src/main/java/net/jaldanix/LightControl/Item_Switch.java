/*
 * Models one entry that is either a group or a single switch, fixed by which constructor runs,
 * since bGroup has no setter. A switch keeps brightness in three separate slots (UI, Device, User)
 * and tone in two, each written only through its own setter. It also keeps display flags for
 * expanded, existing, shown, selecting and selected states. A group keeps a list of member
 * numbers.
 */
package net.jaldanix.LightControl;

import java.util.ArrayList;
import java.util.List;

public class Item_Switch
	{
		private boolean bSwitchAll;
		private boolean bExist = false ;
		private boolean bExpend = false;
		/**
		 * Items are shown by default, while every other flag, bSwitchAll included, starts false.
		 */
		private boolean bShow	=	true;
		private boolean bGroup = false ;		//	identify switch or group
		private boolean bSelecting = false ;		//	select state identity
		private boolean bSelected = false;		//	check state identity
		private int	 n_device_number;
		private int n_brighness_UI;
		private int n_brighness_Device;
		private int n_tone_User;
		private int n_tone ;
		private int n_brighness_User;
		private String str_Address, str_Name ;
		/**
		 * getGroupMemberList returns this live list, so callers add or remove members in place.
		 * Switch items get an empty one as well.
		 */
		private List<Integer>  lstGroupMember = new ArrayList<Integer>();

		
		/**
		 * Only the title and number are kept. The address stays null, and brightness, tone
		 * and bSwitchAll keep their defaults of 0 and false.
		 */
		public Item_Switch(String strTitle, String strAddress, Boolean bAll, int nSwitchNo)			//	for group
		{	
			str_Name = strTitle;
			n_device_number = nSwitchNo;
			bGroup = true;
		}
		
		
		/**
		 * bAll is a Boolean unboxed into bSwitchAll, so passing null throws NullPointerException.
		 * Device brightness is not set and stays 0, and user brightness and tone start at 0. For
		 * example, UI_Process 50 and n_tone 20 give UI 50, Device 0, User 0, tone 20 and tone_User
		 * 0.
		 */
		public Item_Switch(String strTitle , String strAddress, Boolean bAll, int nSwitchNo , int UI_Process, int n_tone )	// for switch
		{
			str_Name = strTitle;
			str_Address = strAddress;
			bSwitchAll = bAll;
			n_device_number = nSwitchNo;
			n_brighness_UI = UI_Process;
			this.n_tone = n_tone;
			n_brighness_User = 0;
			n_tone_User = 0;
			
		}
		public String getName()
		{
			return str_Name;		
		}
		public String setName(String str_Name)
		{
			this.str_Name = str_Name;
			return str_Name;
		}
		public String getAddress()
		{
			return str_Address;		
		}
		public String setAddress(String str_Address)
		{
			this.str_Address = str_Address;
			return str_Address;
		}	
		
		public boolean getswitchAll()
		{
			return bSwitchAll;		
		}
		
		public void setswitchAll(boolean bSwitchAll)
		{
			this.bSwitchAll =  bSwitchAll;
		}
		public int getswitchno()
		{
			return n_device_number;
		}
		public void setswitchno(int n_device_number)
		{
			this.n_device_number = n_device_number;
		}
		
		public int getSwitchProcess_UI()
		{
			return n_brighness_UI;
		}
		/**
		 * Like the other value setters here, this stores the argument without range checks and
		 * returns it.
		 */
		public int setSwitchProcess_UI(int UI_Process)
		{
			this.n_brighness_UI = UI_Process;
			return UI_Process;
		}
		public int getSwitchProcess_Device()
		{
			return n_brighness_Device;
		}
		public int setSwitchProcess_Device(int Device_Process)
		{
			this.n_brighness_Device = Device_Process;
			return Device_Process;
		}
		
		
		public int getTone()
		{
			return n_tone;
		}
		public int setTone(int n_tone)
		{
			this.n_tone = n_tone;
			return n_tone;
		}
		public void setExpend(boolean bExpend)
		{
			this.bExpend = bExpend;
		}
		public boolean getExpend()
		{
			return bExpend;
		}
		public void setExist(boolean bExist)
		{
			this.bExist = bExist;
		}
		public boolean getExist()
		{
			return bExist;
		}
		public void setShow(boolean bShow)
		{
			this.bShow = bShow;
		}
		public boolean getShow()
		{
			return bShow;
		}
		/**
		 * True only for items built with the group constructor.
		 */
		public boolean getGroup()
		{
			return bGroup;
		}
		public void setSelecting(boolean bSelecting)
		{
			this.bSelecting = bSelecting;
		}
		public boolean getSelecting()
		{
			return bSelecting;
		}
		public void setSelected(boolean bSelected)
		{
			this.bSelected = bSelected;
		}
		public boolean getSelected()
		{
			return bSelected;
		}
		public List<Integer> getGroupMemberList()
		{
			return lstGroupMember;
		}
		
		public int getSwitchProcess_User() 
		{
			return n_brighness_User;
		}
		public int setSwitchProcess_User(int User_Process) 
		{
			this.n_brighness_User = User_Process;
			return User_Process;
		}
		public int getTone_User()
		{
			return n_tone_User;
		}
		public int setTone_User(int n_tone_User)
		{
			this.n_tone_User = n_tone_User;
			return n_tone_User;		
		}
	
	}
