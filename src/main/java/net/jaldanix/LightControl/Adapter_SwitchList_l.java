/*
 * Binds each switch or group row of a light list to its views and turns taps into command text for
 * Common.BTSend or into Messages for handler_control. getView inflates a row, picks which controls
 * show from the item's group, expanded and selecting flags, and wires listeners that share this
 * adapter's deviceList, progress1Big and bRelink_or_break fields. control_light runs the five
 * lighting buttons. A single switch gets one command on the calling thread. A group's members are
 * folded into runs of consecutive switch numbers and sent from Common.g_executorSend. Several
 * listeners end with notifyDataSetChanged, which empties the view cache before the list rebinds.
 */
package net.jaldanix.LightControl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Rows come from deviceList, the same list handed to ArrayAdapter, so getItem(position) and
 * deviceList.get(position) name the same item.
 */
public class Adapter_SwitchList_l extends ArrayAdapter<Item_Switch>{
	/**
	 * Position-to-row cache read at the top of getView; both getView and notifyDataSetChanged
	 * empty it.
	 */
	HashMap<Integer, View> PosViewMap= new HashMap<Integer, View>();
	private boolean chkthread=false;
	/**
	 * Seek-bar command text, rebuilt each time a drag is released.
	 */
	private String connectmessage="";
	private String TAG="switchList_Adapter_l";	
	String connect_Error_Address="";

	Context context;
	/**
	 * Receives the Messages posted by the Relink, Name, Control and Group Select buttons and by
	 * control_light; its owner decides what each what-code does.
	 */
	android.os.Handler handler_control;
	int ResourceId;
	List<Item_Switch> deviceList;
	/**
	 * Latest progress from whichever row's seek bar moved last; one field is shared by all rows
	 * and is read when that drag is released.
	 */
	private int progress1Big=0;
	/**
	 * Set while binding an expanded non-group row whose switch number is not 1, and read when any
	 * Relink button is clicked, so a click uses the value from the latest such bind: true posts
	 * BT_CONTROL_RELINK_NEXT, false BT_CONTROL_OFFLINK_NEXT.
	 */
	boolean bRelink_or_break=true;
	private static final boolean D = true;
	
    /**
     * Option codes passed to control_light by the five lighting buttons; each picks the command
     * text and the UI level the switch gets (ON keeps the device level, OFF 0, FULL 100, WHITE 80,
     * WARM 50).
     */
    static int OPTION_CONTROL_ON=1;
    static int OPTION_CONTROL_OFF=2;
    static int OPTION_CONTROL_FULL=3;
    static int OPTION_CONTROL_WHITE=4;
    static int OPTION_CONTROL_WARM=5;
	/**
	 * Keeps the context for inflation, dialogs and resources, the row layout id, the list shared
	 * with ArrayAdapter, and the handler.
	 */
	public Adapter_SwitchList_l(Context context, int resourceId, List<Item_Switch> deviceList, String connect_Error_Address, android.os.Handler handler){
		super(context, resourceId, deviceList);
		this.context=context;
		this.ResourceId=resourceId;
		this.deviceList=deviceList;
		this.handler_control=handler;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Item_Switch item = getItem(position);
		final DeviceHolder holder;
		
		// A row is reused only while the cache still holds this position; otherwise the layout is
		// inflated and its views are stored in a new holder kept as the view's tag.
		if(PosViewMap.get(position)==null  ) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(ResourceId, parent, false);		
			holder = new DeviceHolder();
			holder.m_frameSwitch1= convertView.findViewById(R.id.frameSwitch1);			
			holder.m_chk_select= convertView.findViewById(R.id.chkSelect);
			holder.m_tv_name_l = convertView.findViewById(R.id.tv_name_l);
			holder.m_switch_button1_ON_l = convertView.findViewById(R.id.switch_button1_ON_l);
			holder.m_switch_button1_OFF_l = convertView.findViewById(R.id.switch_button1_OFF_l);
			holder.m_switch_button1_Full_l = convertView.findViewById(R.id.switch_button1_Full_l);
			holder.m_switch_button1_White_l = convertView.findViewById(R.id.switch_button1_White_l);
			holder.m_switch_button1_Warm_l = convertView.findViewById(R.id.switch_button1_Warm_l);
			holder.m_seekBar1_l = convertView.findViewById(R.id.seekBar1_l);
			holder.m_seekBar1textView_l = convertView.findViewById(R.id.seekBar1textView_l);
			holder.m_btn_Group_Select=convertView.findViewById(R.id.btnGroup_Select);
			holder.m_btn_Relink_Next=convertView.findViewById(R.id.btnRelink_Level);
			holder.m_btn_Name=convertView.findViewById(R.id.btnName_Level);
			holder.m_btn_Save=convertView.findViewById(R.id.btnSave_Level);		
			holder.m_btn_Control=convertView.findViewById(R.id.btnControl);
			holder.m_btn_More=convertView.findViewById(R.id.btnMore);
			// Save and Control start hidden; the mode branches below show them only for expanded
			// rows.
			holder.m_btn_Save.setVisibility(View.GONE);
			holder.m_btn_Control.setVisibility(View.GONE);
			// A lit single switch labels its first button User, because ON then resends the stored
			// user level and tone in control_light; groups and switches at level 0 show ON.
			if (!item.getGroup() && item.getSwitchProcess_UI()!=0) {
				holder.m_switch_button1_ON_l.setText(R.string.User);
			} else {
				holder.m_switch_button1_ON_l.setText(R.string.ON);
			}
			holder._position=position;
			PosViewMap.put(position,convertView);
			convertView.setTag(holder);
		}
		else{
			convertView=PosViewMap.get(position); 
			holder=(DeviceHolder)convertView.getTag();
		}

		holder.m_chk_select.setChecked(item.getSelected());
		holder.m_tv_name_l.setText(item.getName());
		// The level text is the UI level with a percent sign, e.g. 40 gives "40%".
		holder.m_seekBar1textView_l.setText(item.getSwitchProcess_UI()+"%");
		holder.m_seekBar1_l.setProgress(item.getSwitchProcess_UI());
		if (item.getSwitchProcess_UI()==0) {
			holder.m_switch_button1_ON_l.setEnabled(true);
			holder.m_switch_button1_OFF_l.setEnabled(true);
		} else {
			holder.m_switch_button1_OFF_l.setEnabled(true);
		}
		// Screen width in pixels decides whether the name fits beside an expanded row's buttons.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		int screenWidth=metrics.widthPixels;
		// Four layouts: group expanded, group collapsed, switch expanded, and switch collapsed,
		// the last split by the selecting flag into a checkbox row or a button row.
		if(item.getGroup()) {
			if(item.getExpend()) {
				holder.m_chk_select.setVisibility(View.GONE);
				// The name shows when more than 70 dp remain after 345 dp of buttons, i.e. on
				// screens wider than 415 dp; a 720 px screen at density 2 leaves 720−690 = 30 px,
				// under 140 px, so the name hides.
				if (screenWidth-convert_dp_to_pixel(context,345)>convert_dp_to_pixel(context,70)) {
					holder.m_tv_name_l.setVisibility(View.VISIBLE);
				} else {
					holder.m_tv_name_l.setVisibility(View.GONE);
				}
				holder.m_seekBar1textView_l.setVisibility(View.GONE);
				holder.m_seekBar1_l.setVisibility(View.GONE); 								
				holder.m_switch_button1_ON_l.setVisibility(View.GONE);
				holder.m_switch_button1_OFF_l.setVisibility(View.GONE);
				holder.m_switch_button1_Full_l.setVisibility(View.GONE);
				holder.m_switch_button1_White_l.setVisibility(View.GONE);
				holder.m_switch_button1_Warm_l.setVisibility(View.GONE);
				holder.m_btn_More.setVisibility(View.VISIBLE);
				// The More button's background marks the state: btn_bigbig when expanded,
				// btn_smallsmall when collapsed.
				holder.m_btn_More.setBackgroundResource(R.drawable.btn_bigbig);
				holder.m_btn_Group_Select.setVisibility(View.VISIBLE);
				holder.m_btn_Name.setVisibility(View.VISIBLE);
				holder.m_btn_Save.setVisibility(View.VISIBLE);
				holder.m_btn_Control.setVisibility(View.VISIBLE);
			} else {
				holder.m_chk_select.setVisibility(View.GONE);
				holder.m_tv_name_l.setVisibility(View.VISIBLE);
				holder.m_seekBar1textView_l.setVisibility(View.GONE);
				holder.m_seekBar1_l.setVisibility(View.GONE); 								
				holder.m_switch_button1_ON_l.setVisibility(View.VISIBLE);
				holder.m_switch_button1_OFF_l.setVisibility(View.VISIBLE);
				holder.m_switch_button1_Full_l.setVisibility(View.VISIBLE);
				holder.m_switch_button1_White_l.setVisibility(View.VISIBLE);
				holder.m_switch_button1_Warm_l.setVisibility(View.VISIBLE);
				holder.m_btn_More.setVisibility(View.VISIBLE);
				holder.m_btn_More.setBackgroundResource(R.drawable.btn_smallsmall);
				holder.m_btn_Group_Select.setVisibility(View.GONE);
				holder.m_btn_Name.setVisibility(View.GONE);
				holder.m_btn_Save.setVisibility(View.GONE);
				holder.m_btn_Control.setVisibility(View.GONE);
			}
			// Relink is offered on single switches only.
			holder.m_btn_Relink_Next.setVisibility(View.GONE);
		}  else {
			if(item.getExpend()) {
				holder.m_chk_select.setVisibility(View.GONE);
				// Switch rows need 270 dp for their buttons, so the name shows above 340 dp; the
				// same 720 px, density 2 screen leaves 720−540 = 180 px, over 140 px, and shows
				// it.
				if (screenWidth-convert_dp_to_pixel(context,270)>convert_dp_to_pixel(context,70)) {
					holder.m_tv_name_l.setVisibility(View.VISIBLE);
				} else {
					holder.m_tv_name_l.setVisibility(View.GONE);
				}
				holder.m_seekBar1_l.setVisibility(View.GONE);    				
				holder.m_seekBar1textView_l.setVisibility(View.GONE);
				holder.m_switch_button1_ON_l.setVisibility(View.GONE);
				holder.m_switch_button1_OFF_l.setVisibility(View.GONE);
				holder.m_switch_button1_Full_l.setVisibility(View.GONE);
				holder.m_switch_button1_White_l.setVisibility(View.GONE);
				holder.m_switch_button1_Warm_l.setVisibility(View.GONE);
				// Switch 1 has no previous switch to link to; INVISIBLE, unlike GONE, still takes
				// its space in the layout.
				if(item.getswitchno()==1) {
					holder.m_btn_Relink_Next.setVisibility(View.INVISIBLE);
				} else {
					// The row above is compared. At position 0 the row is compared with itself,
					// whose number never equals its own plus one, so it takes the relink branch.
					int last_nnunber=0;
					if (position >0) {
						last_nnunber=position-1;
					}
					// A non-group row directly above holding the previous switch number gives
					// offlink in grey; any other neighbour gives relink in the other colour. E.g.
					// rows 4 then 5 give offlink for 5; rows 4 then 6, or a group above, give
					// relink.
					if(!deviceList.get(last_nnunber).getGroup() && deviceList.get(last_nnunber).getswitchno()+1==item.getswitchno()) {
						bRelink_or_break=false;
						holder.m_btn_Relink_Next.setText(context.getString(R.string.offlink_next));
						holder.m_btn_Relink_Next.setVisibility(View.VISIBLE);
						holder.m_btn_Relink_Next.setBackgroundColor(Color.parseColor("#adadad"));
					} else {
						bRelink_or_break=true;
						holder.m_btn_Relink_Next.setText(context.getString(R.string.relink_next));
						holder.m_btn_Relink_Next.setVisibility(View.VISIBLE);
						holder.m_btn_Relink_Next.setBackgroundColor(Color.parseColor("#c07ab8"));
					}
				}
				holder.m_btn_Name.setVisibility(View.VISIBLE);
				holder.m_btn_Save.setVisibility(View.VISIBLE);
				holder.m_btn_Control.setVisibility(View.VISIBLE);
				holder.m_btn_More.setBackgroundResource(R.drawable.btn_bigbig);
			} else {
				holder.m_tv_name_l.setVisibility(View.VISIBLE);
				// Selecting mode hides every control but the checkbox and the name, so the row can
				// only be ticked.
				if (item.getSelecting()) {
					holder.m_chk_select.setVisibility(View.VISIBLE);
					holder.m_seekBar1textView_l.setVisibility(View.GONE);
					holder.m_seekBar1_l.setVisibility(View.GONE); 								
					holder.m_switch_button1_ON_l.setVisibility(View.GONE);
					holder.m_switch_button1_OFF_l.setVisibility(View.GONE);
					holder.m_switch_button1_Full_l.setVisibility(View.GONE);
					holder.m_switch_button1_White_l.setVisibility(View.GONE);
					holder.m_switch_button1_Warm_l.setVisibility(View.GONE);
					holder.m_btn_More.setVisibility(View.GONE);
				} else {
					holder.m_chk_select.setVisibility(View.GONE);
					holder.m_seekBar1textView_l.setVisibility(View.GONE);
					holder.m_seekBar1_l.setVisibility(View.GONE); 								
					holder.m_switch_button1_ON_l.setVisibility(View.VISIBLE);
					holder.m_switch_button1_OFF_l.setVisibility(View.VISIBLE);
					holder.m_switch_button1_Full_l.setVisibility(View.VISIBLE);
					holder.m_switch_button1_White_l.setVisibility(View.VISIBLE);
					holder.m_switch_button1_Warm_l.setVisibility(View.VISIBLE);
					holder.m_btn_More.setVisibility(View.VISIBLE);
					holder.m_btn_More.setBackgroundResource(R.drawable.btn_smallsmall);
				}
				holder.m_btn_Relink_Next.setVisibility(View.GONE);
				holder.m_btn_Name.setVisibility(View.GONE);
				holder.m_btn_Save.setVisibility(View.GONE);
				holder.m_btn_Control.setVisibility(View.GONE);
			}
			holder.m_btn_Group_Select.setVisibility(View.GONE);
		}
		
		// Ticking writes straight into the item; nothing is sent or redrawn.
		holder.m_chk_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				item.setSelected(isChecked);
			}
		});
		
		// Each lighting button passes its option code to control_light with this row's item and
		// holder.
		holder.m_switch_button1_ON_l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				control_light(item, holder, OPTION_CONTROL_ON);

			}
		});    	

		holder.m_switch_button1_OFF_l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				control_light(item, holder, OPTION_CONTROL_OFF);
			}
		});    	

		holder.m_switch_button1_Full_l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				control_light(item, holder, OPTION_CONTROL_FULL);
			}
		});	

		holder.m_switch_button1_White_l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				control_light(item, holder, OPTION_CONTROL_WHITE);
			}
		});    	

		holder.m_switch_button1_Warm_l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				control_light(item, holder, OPTION_CONTROL_WARM);
			}
		});    	
		//ProgressBar
		holder.m_seekBar1_l.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Only remembers the value; nothing is sent while the thumb moves.
				progress1Big=arg1;

			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

				// On release one SW command goes out: zero is written as the literal 0, other
				// levels through Common.hexTrans.
				if(progress1Big==0) {
					connectmessage="SW"+Common.hex2(item.getswitchno())+"=0"+"\r";
				} else {
					connectmessage="SW"+Common.hex2(item.getswitchno())+"="+Common.hexTrans(progress1Big, false)+"\r";
				}
				Common.BTSend(connectmessage);
				
				if (progress1Big==0) {
					holder.m_switch_button1_OFF_l.setEnabled(true);
				} else {
					holder.m_switch_button1_OFF_l.setEnabled(true);
				}
				// The UI level takes the new value and so does the device level, except that 0
				// becomes 1. ON copies the device level into the UI level, so after a drag to zero
				// it restores 1, not 0. E.g. release at 0 gives UI 0 and device 1; at 40 both
				// become 40.
				item.setSwitchProcess_UI(progress1Big);
				if (progress1Big==0) {
					item.setSwitchProcess_Device(1);
				} else {
					item.setSwitchProcess_Device(progress1Big);
				}
				// The rebind shows the new level text and the ON or User label that goes with it.
				notifyDataSetChanged();
			}
		});

		holder.m_btn_More.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tapped row's expanded flag toggles and every other row collapses. Rows match
				// on both group flag and switch number, so a group and a switch with the same
				// number count as different rows.
				for(int index=0; index<deviceList.size(); index++) {
					if (deviceList.get(index).getGroup()==item.getGroup() && deviceList.get(index).getswitchno()==item.getswitchno()) {
						item.setExpend(!item.getExpend());
					} else {
						deviceList.get(index).setExpend(false);
					}
				}
				notifyDataSetChanged();
			}
		});


		holder.m_btn_Relink_Next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// obj carries the switch number as a decimal string, e.g. "12", like the other
				// Messages here.
				Message message = new Message();
				if(bRelink_or_break) {
					message.what = Common.BT_CONTROL_RELINK_NEXT;
				} else {
					message.what = Common.BT_CONTROL_OFFLINK_NEXT;
				}
				message.obj=""+item.getswitchno();
				handler_control.sendMessage(message);
			}

		});

		holder.m_btn_Name.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder ad_run = new AlertDialog.Builder(context);
				ad_run.setTitle(R.string.lblName2Title);
				ad_run.setMessage(R.string.lblName2Msg);
				ad_run.setIcon(android.R.drawable.ic_dialog_info);
				final EditText input = new EditText(context);
				ad_run.setView(input);
				ad_run.setPositiveButton(context.getResources().getString(R.string.AltYes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String input_name=input.getText().toString();
						Log.i(TAG, "input="+input_name);

						// An empty entry changes nothing.
						if(!input_name.equals("")) {

							// A group is renamed locally and passed to the handler with BT_CONTROL_GROUP_NAME. A
							// single switch gets its new name sent as an ID command.
							if(item.getGroup()) {
								item.setName(input_name);
								notifyDataSetChanged();

								Message message = new Message();
								message.what = Common.BT_CONTROL_GROUP_NAME;
								message.obj=""+item.getswitchno();
								handler_control.sendMessage(message);
							} else {
								// The ID command carries the new name after "=,". A PW command for
								// the same switch follows 250 ms later; the sleep runs on the
								// thread handling the dialog click.
								String inputconnectmessage="ID"+Common.hex2(item.getswitchno())+"="+","+input_name+"\r";

								item.setName(input_name);
								Common.BTSend(inputconnectmessage);
								try {
									java.lang.Thread.sleep(250);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

								inputconnectmessage="PW"+Common.hex2(item.getswitchno())+"="+","+"\r";
								Common.BTSend(inputconnectmessage);

								notifyDataSetChanged();
							}
						}
					}});
				ad_run.setNegativeButton(context.getResources().getString(R.string.AltNo),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				ad_run.show();
			}
		});

		holder.m_btn_Save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder ad_run = new AlertDialog.Builder(context);
				ad_run.setTitle(R.string.lblSaveTitle);
				ad_run.setMessage(R.string.lblSaveMsg);

				ad_run.setIcon(android.R.drawable.ic_dialog_info);

				ad_run.setPositiveButton(context.getResources().getString(R.string.AltYes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A group sends one PW command per member, 200 ms apart, on
						// Common.g_executorSend: the pauses would hold the screen's thread. A single
						// switch sends one.
						if(item.getGroup()) {
							// Members are sent in list order, one PW command each.
							Common.g_executorSend.execute(new Runnable() {
								public void run() {
									for(int index=0; index<item.getGroupMemberList().size(); index++) {
										Common.BTSend("PW"+ Common.hex2(item.getGroupMemberList().get(index))+"=!"+"\r");

										try {
											java.lang.Thread.sleep(200);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
									}
								}
							});

						} else {
							Common.BTSend("PW"+ Common.hex2(item.getswitchno())+"=!"+"\r");
						}
					}});
				ad_run.setNegativeButton(context.getResources().getString(R.string.AltNo),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				ad_run.show();
			}
		});

		holder.m_btn_Control.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The handler gets BT_CONTROL_GROUP_2D_SHOW for a group and BT_CONTROL_2D_SHOW
				// for a switch. In both cases obj is the switch number as a decimal string.
				if(item.getGroup()) {
					Message message = new Message();
					message.what = Common.BT_CONTROL_GROUP_2D_SHOW;
					message.obj=""+item.getswitchno();
					handler_control.sendMessage(message);

				} else {
					Message message = new Message();
					message.what = Common.BT_CONTROL_2D_SHOW;
					message.obj=""+item.getswitchno();
					handler_control.sendMessage(message);
				}
			}
		});

		holder.m_btn_Group_Select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only group rows post BT_CONTROL_GROUP_SELECT.
				if(item.getGroup()) {
					Message message = new Message();
					message.what = Common.BT_CONTROL_GROUP_SELECT;
					message.obj=""+item.getswitchno();
					handler_control.sendMessage(message);
				}
			}
		});
		holder._position=position;
		// The view stored above is dropped again, so the next call inflates the row afresh. Only
		// the cache is cleared: a notifyDataSetChanged here would ask for a new layout, which binds
		// the rows again, without end.
		PosViewMap.clear();
		// A hidden item gets a new empty Space in place of its row; the listeners set above stay
		// on the inflated view that is not returned.
		if(item.getShow()==false){
			return new Space(context);
		}else{
			return convertView;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		PosViewMap.clear();
		super.notifyDataSetChanged();
	}

	/**
	 * Holds one inflated row's views so binding and listeners reach them without repeated
	 * findViewById; it is stored as the row's tag.
	 */
	public static class DeviceHolder{
		LinearLayout m_frameSwitch1;
		CheckBox m_chk_select;
		TextView m_tv_name_l;
		Button m_switch_button1_ON_l;
		Button m_switch_button1_OFF_l;
		Button m_switch_button1_Full_l;
		Button m_switch_button1_White_l;
		Button m_switch_button1_Warm_l;
		SeekBar m_seekBar1_l;
		TextView m_seekBar1textView_l;
		Button m_btn_Group_Select;
		Button m_btn_Relink_Next;
		Button m_btn_Name;
		Button m_btn_Save;
		Button m_btn_Control;
		Button m_btn_More;
		/**
		 * Position the row was bound at.
		 */
		int _position; 
	}

	/**
	 * Sends one lighting command for a single switch, or for all members of a group. Each send is
	 * followed by a 200 ms sleep: on the calling thread for a single switch, and on
	 * Common.g_executorSend for a group's n runs, which take about n×200 ms.
	 */
	private void control_light(final Item_Switch item, final DeviceHolder holder, final int option) {
        // Any lighting command collapses every row; nothing here calls notifyDataSetChanged, so
        // the next bind shows them collapsed.
        for(int index_a=0; index_a<deviceList.size(); index_a++) {
            deviceList.get(index_a).setExpend(false);
        }
		if(item.getGroup()) {    				
			// The commands go out on Common.g_executorSend: their 200 ms pauses would hold the
			// screen's thread for n×200 ms.
			Common.g_executorSend.execute(new Runnable() {
				public void run() {
					// Walks the members in order and merges runs of consecutive switch numbers, so
					// a run of two or more goes out as one range command. E.g. for members
					// 2,3,4,7, members 3 and 4 extend the run 2..4. Member 7 breaks it, so 2..4 is
					// sent as one range, and 7 starts a new run that goes out alone after the
					// loop.
					int index=0;
					int rangBegin=-1;   //一個範圍的起始位置
					int rangEnd=-1;   //一個範圍的結束位置
					String clientmssage="";
					while(index<item.getGroupMemberList().size()) {
						// The member list holds Integer switch numbers, and nMemberSwitchNo is the current
						// one.
						int nMemberSwitchNo=item.getGroupMemberList().get(index);
						// Sets the UI level of every non-group row with this member's switch
						// number before any command is built.
						for(int index_b=0; index_b<deviceList.size(); index_b++) {
							if(deviceList.get(index_b).getGroup()==false){
								if(deviceList.get(index_b).getswitchno()==nMemberSwitchNo) {
			        				if (option==OPTION_CONTROL_ON) {
			        					deviceList.get(index_b).setSwitchProcess_UI(deviceList.get(index_b).getSwitchProcess_Device());
			    	        		} else if (option==OPTION_CONTROL_OFF) {
			    	        			deviceList.get(index_b).setSwitchProcess_UI(0);
			    	        		} else if (option==OPTION_CONTROL_FULL) {
			    	        			deviceList.get(index_b).setSwitchProcess_UI(100);
			    	        		} else if (option==OPTION_CONTROL_WHITE) {
			    	        			deviceList.get(index_b).setSwitchProcess_UI(80);
			    	        		} else if (option==OPTION_CONTROL_WARM) {
			    	        			deviceList.get(index_b).setSwitchProcess_UI(50);
			    	        		}
								}
							}    					
						}
						if(rangBegin==-1) {  //若目前不在一個範圍中,則必定不是結束狀態
							rangBegin=nMemberSwitchNo;
						} else {
							// A member that does not follow rangEnd by one closes the open run:
							// the run is sent, then this member starts the next one.
							if(nMemberSwitchNo!=rangEnd+1) {
								// A run of one uses the per-switch form with Common.hex2; longer
								// runs use the range form below.
								if(rangBegin==rangEnd) {
	        				
		        					if (option==OPTION_CONTROL_ON) {
		    	    					clientmssage = "SW"+Common.hex2(rangBegin)+"=FF"+"\r";
    	    					
		    	        			} else if (option==OPTION_CONTROL_OFF) {
		    	    					clientmssage = "SW"+Common.hex2(rangBegin)+"=00"+"\r";
										// The label belongs to the screen's thread.
										holder.m_switch_button1_ON_l.post(new Runnable() {
											public void run() {
												holder.m_switch_button1_ON_l.setText(R.string.ON);
											}
										});
    	    					
		    	        			}else if (option==OPTION_CONTROL_FULL) {
		    	        				clientmssage = "SW"+Common.hex2(rangBegin)+"=FE"+","+Common.hexTrans(90, false)+"\r";
    	    					
		    	        			}else if (option==OPTION_CONTROL_WHITE) {
		    	        				clientmssage = "SW"+Common.hex2(rangBegin)+"="+Common.hexTrans(80, false)+","+"FF"+"\r";
		    	        			}else if (option==OPTION_CONTROL_WARM) {
		    	        				clientmssage = "SW"+Common.hex2(rangBegin)+"="+Common.hexTrans(50, false)+","+"00"+"\r";
		    	        			}
		    						Common.BTSend(clientmssage);
		    						try {
		    							java.lang.Thread.sleep(200);
		    						} catch (InterruptedException e1) {
		    							e1.printStackTrace();
		    						}
    	    				
								} else {
							
		        					// The range form puts the option's values first and the bounds
		        					// last. Each bound comes from Integer.toHexString in upper
		        					// case without padding, so 10 and 12 become A and C. ON and
		        					// OFF leave the second value empty.
		        					if (option==OPTION_CONTROL_ON) {    					
										//SW=FF,,,,02,04			
		        						clientmssage = "SW"+"="+"FF"+","+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
												+","+Integer.toHexString(rangEnd).toUpperCase()+"\r"; 
								
		            				} else if (option==OPTION_CONTROL_OFF) {    					
		            					clientmssage = "SW"+"="+"00"+","+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
												+","+Integer.toHexString(rangEnd).toUpperCase()+"\r";
		            				}else if (option==OPTION_CONTROL_FULL) {
		            					clientmssage = "SW"+"="+"FE"+","+Common.hexTrans(90, false)+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
												+","+Integer.toHexString(rangEnd).toUpperCase()+"\r";
		            				}else if (option==OPTION_CONTROL_WHITE) {
		            					clientmssage = "SW"+"="+Common.hexTrans(80, false)+","+"FF"+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
												+","+Integer.toHexString(rangEnd).toUpperCase()+"\r";
		            				}else if (option==OPTION_CONTROL_WARM) {
		            					clientmssage = "SW"+"="+Common.hexTrans(50, false)+","+"00"+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
												+","+Integer.toHexString(rangEnd).toUpperCase()+"\r";
		            				}
								Common.BTSend(clientmssage);
								try {
									java.lang.Thread.sleep(200);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								}
								rangBegin=nMemberSwitchNo;
							}
						}
						index++;
						// rangEnd moves to each member only after the comparison, so the check
						// above always tests against the previous member.
						rangEnd=nMemberSwitchNo;
					}

					// The run still open when the loop ends is sent here, in the same two forms.
					if(rangBegin==rangEnd) {  //只有1個元素
				

						if (option==OPTION_CONTROL_ON) {
							clientmssage = "SW"+Common.hex2(rangBegin)+"=FF"+"\r";
	    	    					
						} else if (option==OPTION_CONTROL_OFF) {
							clientmssage = "SW"+Common.hex2(rangBegin)+"=00"+"\r";
						}else if (option==OPTION_CONTROL_FULL) {
							clientmssage = "SW"+Common.hex2(rangBegin)+"=FE"+","+Common.hexTrans(90, false)+"\r";
    				
						}else if (option==OPTION_CONTROL_WHITE) { 
							clientmssage = "SW"+Common.hex2(rangBegin)+"="+Common.hexTrans(80, false)+","+"FF"+"\r";
						}else if (option==OPTION_CONTROL_WARM) { 
							clientmssage = "SW"+Common.hex2(rangBegin)+"="+Common.hexTrans(50, false)+","+"00"+"\r";
						}
						Common.BTSend(clientmssage);

						try {
							java.lang.Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
				
					} else {  //只有n (n>1) 個元素															
				
						if (option==OPTION_CONTROL_ON) {    					
							//SW=FF,,,,02,04 	
							clientmssage = "SW"+"="+"FF"+","+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
									+","+Integer.toHexString(rangEnd).toUpperCase()+"\r"; 

						} else if (option==OPTION_CONTROL_OFF) {    					
							clientmssage = "SW"+"="+"00"+","+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
									+","+Integer.toHexString(rangEnd).toUpperCase()+"\r";
						}else if (option==OPTION_CONTROL_FULL) {
							clientmssage = "SW"+"="+"FE"+","+Common.hexTrans(90, false)+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
									+","+Integer.toHexString(rangEnd).toUpperCase()+"\r";
						}else if (option==OPTION_CONTROL_WHITE) {
							clientmssage = "SW"+"="+Common.hexTrans(80, false)+","+"FF"+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
									+","+Integer.toHexString(rangEnd).toUpperCase()+"\r";
						}else if (option==OPTION_CONTROL_WARM) {
							clientmssage = "SW"+"="+Common.hexTrans(50, false)+","+"00"+","+","+","+Integer.toHexString(rangBegin).toUpperCase()
									+","+Integer.toHexString(rangEnd).toUpperCase()+"\r";
						}
						Common.BTSend(clientmssage);

						try {
							java.lang.Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}   						

					}			

					// Only ON ends with a status query. The wait-then-refresh and refresh codes tell the
					// ON and non-ON outcomes apart.
					if(option==OPTION_CONTROL_ON) {
						handler_control.sendEmptyMessage(Common.BT_CONTROL_WAIT_SW_THEN_REFRESH_SWITCHLIST);
						Common.BTSend("SW=?"+"\r"+"\r");
					} else {
						handler_control.sendEmptyMessage(Common.BT_CONTROL_REFRESH_SWITCHLIST);
					}
				}
			});
		} else {
			// Single switch: the seek bar and level text take the device level and the first
			// button reads User before the command goes out; OFF turns the label back to ON.
			Log.i(TAG, "item.getSwitchProcess_Device()="+item.getSwitchProcess_Device());
			holder.m_seekBar1_l.setProgress(item.getSwitchProcess_Device());
			holder.m_seekBar1textView_l.setText(item.getSwitchProcess_Device()+"%");
			holder.m_switch_button1_ON_l.setText(R.string.User);

			if (option==OPTION_CONTROL_ON) {
				// ON for a switch at UI level 0 sends FF; for a lit switch it sends the stored
				// user level and tone, each through Common.hexTrans.
				if (item.getSwitchProcess_UI()==0) {
					Common.BTSend("SW"+Common.hex2(item.getswitchno())+"=FF"+"\r");
				} else {
					Common.BTSend("SW"+Common.hex2(item.getswitchno())+"="+Common.hexTrans(item.getSwitchProcess_User(), false)+","+Common.hexTrans(item.getTone_User(), false)+"\r");
				}
			} else if (option==OPTION_CONTROL_OFF) {
				Common.BTSend("SW"+Common.hex2(item.getswitchno())+"=00"+"\r");
				holder.m_switch_button1_ON_l.setText(R.string.ON);
			}else if (option==OPTION_CONTROL_FULL) {
				Common.BTSend("SW"+Common.hex2(item.getswitchno())+"=FE"+","+Common.hexTrans(90, false)+"\r");
			}else if (option==OPTION_CONTROL_WHITE) {
				Common.BTSend("SW"+Common.hex2(item.getswitchno())+"="+Common.hexTrans(80, false)+","+"FF"+"\r");
			}else if (option==OPTION_CONTROL_WARM) {
				Common.BTSend("SW"+Common.hex2(item.getswitchno())+"="+Common.hexTrans(50, false)+","+"00"+"\r");
			}
			try {
				java.lang.Thread.sleep(200);                    		
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// The row takes the level just sent, as group members do; ON keeps the device level.
			if (option==OPTION_CONTROL_OFF) item.setSwitchProcess_UI(0);
			else if (option==OPTION_CONTROL_FULL) item.setSwitchProcess_UI(100);
			else if (option==OPTION_CONTROL_WHITE) item.setSwitchProcess_UI(80);
			else if (option==OPTION_CONTROL_WARM) item.setSwitchProcess_UI(50);
			else item.setSwitchProcess_UI(item.getSwitchProcess_Device());
			
			// Only ON posts BT_CONTROL_EXPECTING_SW and asks this switch for its state.
			if(option==OPTION_CONTROL_ON) {
				handler_control.sendEmptyMessage(Common.BT_CONTROL_EXPECTING_SW);
				Common.BTSend("SW"+Common.hex2(item.getswitchno())+"=?"+"\r"+"\r");
			}
		}
		
	}
	
	/**
	 * Converts dp to whole pixels with the display density, truncating; e.g. 70 dp at density 2
	 * gives 140, and at density 2.5 gives 175.
	 */
	private int convert_dp_to_pixel(Context mContext, int size) {    	
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, mContext.getResources().getDisplayMetrics());
    }
}
