/*
 * Runs a first-connection wizard for one Bluetooth device whose address, type and name arrive as
 * intent extras. changeLayout shows one page at a time and sets up the three buttons, while the
 * click listener and handler_general move the page field between the turn-off, turn-on, name and
 * bye pages. Next on a discovery page starts discovery and a one-second Timer whose ticks reach
 * the main thread through handler_general and drive a 13-step progress bar. Discovery results are
 * compared with the stored address to decide whether the wizard advances or fails, and the bye
 * page sets the activity result before Finish closes it.
 */
package net.jaldanix.LightControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Settings_Wizard_First_Time_Connection extends Activity {
/*
	swftc = Settings Wizard for First Time Connection
*/
	private String TAG = "Settings_Wizard_FTC";

	Button btn_next;
	Button btn_other;
	Button btn_previous;
	LinearLayout layout_progress_1;
	ScrollView wiz_page_1;
	ScrollView wiz_page_2;
	ScrollView wiz_page_3;
	ScrollView wiz_page_bye;
	LinearLayout GuideCentline2;
	TextView txt_page_1;
	TextView txt_page_bye_1;
	TextView txt_page_bye_2;
	TextView txt_page_2;
	LinearLayout layout_progress_2;
	ProgressBar progress_bar_1;
	TextView text_percent_1;
	ProgressBar progress_bar_2;
	TextView text_percent_2;
	EditText edit_name;
	/**
	 * Page ids serve both as the value of the page field and as changeLayout's first argument.
	 */
	private final int PAGE_TURN_OFF = 0;
	private final int PAGE_TURN_ON = 1;
	private final int PAGE_NAME = 2;
	private final int PAGE_BYE = 99;
	private int page = PAGE_TURN_OFF;
	Timer m_timer_progress = null;
	/**
	 * Progress tick counter where 13 ticks make 100%. The handler increments it after each tick it
	 * draws, so it is reset to 0 whenever a waiting view starts.
	 */
	int nTimerCount = 0;
	/**
	 * Result intent built up across pages: NAME is added on the name page and ACTIVITY_RESULT_FROM
	 * on the bye page, then it is handed to setResult.
	 */
	Intent m_intentResult = new Intent();
	String m_strAddress0 = "";
	String m_strType0 = "";
	String m_strName0 = "";
///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_settings_wizard_first_time_connection);
		Log.i(TAG, "onCreate()");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// TYPE selects the path after the turn-off discovery: L goes on to the turn-on page
			// and X goes straight to naming. Without extras it stays empty and neither branch
			// matches.
			m_strType0 = extras.getString("TYPE");
			m_strAddress0 = extras.getString("ADDRESS", "");
			m_strName0 = extras.getString("NAME");
		}
		Log.i(TAG, "m_strAddress0=" + m_strAddress0);
		// Without an address the layout is shown but no view fields or listeners are bound, and
		// changeLayout, which dereferences them, is never called.
		if (m_strAddress0.equals("")) return;

		wiz_page_1 = findViewById(R.id.wiz_page_1);
		wiz_page_2 = findViewById(R.id.wiz_page_2);
		wiz_page_3 = findViewById(R.id.wiz_page_3);
		wiz_page_bye = findViewById(R.id.wiz_page_bye);
		
		GuideCentline2 = findViewById(R.id.GuideCentline2);
		txt_page_1 = findViewById(R.id.txt_page_1);
		txt_page_2 = findViewById(R.id.txt_page_2);
		txt_page_bye_1 = findViewById(R.id.txt_page_bye_1);
		txt_page_bye_2 = findViewById(R.id.txt_page_bye_2);
		layout_progress_1 = findViewById(R.id.layout_progress_1);
		layout_progress_2 = findViewById(R.id.layout_progress_2);
		progress_bar_1 = findViewById(R.id.progress_bar_1);
		progress_bar_2 = findViewById(R.id.progress_bar_2);
		text_percent_1 = findViewById(R.id.text_percent_1);
		text_percent_2 = findViewById(R.id.text_percent_2);
		edit_name = findViewById(R.id.edit_name);

		btn_previous = findViewById(R.id.btn_Previous);
		btn_previous.setOnClickListener(bntClickListener);

		btn_next = findViewById(R.id.btn_next);
		btn_next.setOnClickListener(bntClickListener);

		btn_other = findViewById(R.id.btn_Other);
		btn_other.setOnClickListener(bntClickListener);

		// Starts at the turn-off page in its idle form, with Next enabled and Previous disabled.
		page = PAGE_TURN_OFF;
		changeLayout(page, 0);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStop() {
		final String FUNC_TAG = "onStop";

		Log.i(TAG, FUNC_TAG + "()");
	
		super.onStop();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onResume() {
		final String FUNC_TAG = "onResume";
		
		super.onResume();
		Log.i(TAG, FUNC_TAG + "()");
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void changeLayout(int _page, int _option) {
/*
	option: 
			PAGE_TURN_OFF:	0 (Here is default)
							1
			PAGE_TURN_ON:	0 (Here is default)
							1
			PAGE_BYE:		0 = OK
							1 = bypass
							2 = error
*/
	
		wiz_page_1.setVisibility(View.GONE);
		// Hides every page and resets the button labels, so each case below only shows its own
		// page and overrides what differs.
		wiz_page_2.setVisibility(View.GONE);
		wiz_page_3.setVisibility(View.GONE);
		wiz_page_bye.setVisibility(View.GONE);
		
		btn_previous.setText(R.string.lblDialogPrevious);
		btn_other.setText(R.string.lblDialogBypass);
		btn_next.setText(R.string.lblDialogNext);
		
		switch (_page) {
		case PAGE_TURN_OFF:
			Log.i(TAG, "changeLayout(), PAGE_TURN_OFF, _option=" + _option);
			wiz_page_1.setVisibility(View.VISIBLE);
			
			btn_previous.setVisibility(View.VISIBLE);
			btn_previous.setEnabled(false);

			btn_other.setVisibility(View.VISIBLE);
			btn_other.setEnabled(true);
			
			GuideCentline2.setVisibility(View.VISIBLE);
			

			btn_next.setVisibility(View.VISIBLE);
			
			// Option 0 is the idle prompt. Option 1 is the waiting state, which swaps Bypass for
			// Cancel, disables Next and starts the progress ticks.
			if (_option == 0) {
				txt_page_1.setText(R.string.lbl_swftc_turn_off);

				layout_progress_1.setVisibility(View.GONE);

				btn_other.setText(R.string.lblDialogBypass);

				btn_next.setEnabled(true);
			} else if (_option == 1) {
				txt_page_1.setText(R.string.lblPleaseWait);

				layout_progress_1.setVisibility(View.VISIBLE);

				btn_other.setText(R.string.lblDialogCancel);
				
				btn_next.setEnabled(false);

				// Resets the count and draws 0% at once, since the first Timer tick comes only
				// after one second.
				nTimerCount = 0;
				handler_general.sendEmptyMessage(Common.BT_DISCOVERY_TIMER);
				schedule_timer_progress();
			}
			break;
		case PAGE_TURN_ON:
			Log.i(TAG, "changeLayout(), PAGE_TURN_ON, _option=" + _option);
			wiz_page_2.setVisibility(View.VISIBLE);
			
			btn_previous.setVisibility(View.VISIBLE);
			btn_previous.setEnabled(true);

			btn_other.setVisibility(View.VISIBLE);
			btn_other.setEnabled(true);
			
			GuideCentline2.setVisibility(View.VISIBLE);
			
			btn_next.setVisibility(View.VISIBLE);
			
			if (_option == 0) {
				txt_page_2.setText(R.string.lbl_swftc_turn_on);

				layout_progress_2.setVisibility(View.GONE);

				btn_other.setText(R.string.lblDialogBypass);

				btn_next.setEnabled(true);
			} else if (_option == 1) {
				txt_page_2.setText(R.string.lblPleaseWait);

				layout_progress_2.setVisibility(View.VISIBLE);
				
				// Unlike the first page, Previous is also disabled while waiting, so Cancel is the
				// only button left.
				btn_previous.setEnabled(false);

				btn_other.setText(R.string.lblDialogCancel);

				btn_next.setEnabled(false);
				
				nTimerCount = 0;
				handler_general.sendEmptyMessage(Common.BT_DISCOVERY_TIMER);
				schedule_timer_progress();
			}
			break;
		case PAGE_NAME:
			Log.i(TAG, "changeLayout(), PAGE_TURN_NAME");
			wiz_page_3.setVisibility(View.VISIBLE);
			
			btn_previous.setVisibility(View.VISIBLE);
			// Previous and the other button are both off here, so Next, which stores the edited
			// name, is the only way on.
			btn_previous.setEnabled(false);

			btn_other.setVisibility(View.GONE);
			btn_other.setEnabled(false);
			
			GuideCentline2.setVisibility(View.GONE);
			
			btn_next.setVisibility(View.VISIBLE);
			btn_next.setEnabled(true);
			
			edit_name.setText(m_strName0);
			break;
		case PAGE_BYE:
			Log.i(TAG, "changeLayout(), PAGE_BYE, _option=" + _option + " (0=OK, 1=bypass, 2=error)");
			wiz_page_bye.setVisibility(View.VISIBLE);
			
			btn_other.setVisibility(View.GONE);

			GuideCentline2.setVisibility(View.GONE);
			
			btn_next.setVisibility(View.VISIBLE);
			btn_next.setText(R.string.lblDialogFinish);
			btn_next.setEnabled(true);
			
			Log.i(TAG, "getLocalClassName()=" + getLocalClassName());
			// Tags the result with this activity's local class name on every bye variant.
			m_intentResult.putExtra(Common.ACTIVITY_RESULT_FROM, getLocalClassName());
			// Options 0 and 9 both report RESULT_OK and lock Previous, and 9, used for type X,
			// adds a second line. Bypass (1) reports RESULT_CANCELED and error (2) reports result
			// code 1; both leave Previous enabled to restart from the turn-off page.
			if (_option == 0) {
			    txt_page_bye_1.setText(R.string.lbl_swftc_bye_ok);
				txt_page_bye_2.setText("");
				
				btn_previous.setVisibility(View.VISIBLE);
				btn_previous.setEnabled(false);
				
				setResult (RESULT_OK, m_intentResult);
			} else if (_option == 1) {
				txt_page_bye_1.setText(R.string.lbl_swftc_bye_bypass);
				txt_page_bye_2.setText("");

				btn_previous.setVisibility(View.VISIBLE);
				btn_previous.setEnabled(true);

				setResult(RESULT_CANCELED, m_intentResult);
			} else if (_option == 2) {
				txt_page_bye_1.setText(R.string.lbl_swftc_bye_failed);
				txt_page_bye_2.setText("");
				
				btn_previous.setVisibility(View.VISIBLE);
				btn_previous.setEnabled(true);
				
				setResult (1, m_intentResult);
			} else if (_option == 9) {
			    txt_page_bye_1.setText(R.string.lbl_swftc_bye_ok);
				txt_page_bye_2.setText(R.string.lbl_swftc_bye_ok_9);
				
				btn_previous.setVisibility(View.VISIBLE);
				btn_previous.setEnabled(false);

				setResult(RESULT_OK, m_intentResult);
			}
			break;
		}
		
		// Hides the soft keyboard after every page change, for example when leaving the name page
		// with the editor focused.
		View current = getCurrentFocus();
		if (current != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(current.getWindowToken(), 0);
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private synchronized void schedule_timer_progress() {
		// Cancels any earlier timer so only one tick chain runs. Each new Timer runs this task
		// once, after 1000 ms.
		if (m_timer_progress != null) m_timer_progress.cancel();
		m_timer_progress = new Timer();

		// One-shot task that re-schedules itself every second
		TimerTask progress_task = new TimerTask() {
			@Override
			public void run() {
				handler_general.sendEmptyMessage(Common.BT_DISCOVERY_TIMER);
			   
				// Runs on the timer thread. It cancels this timer and starts a new one, so each
				// tick needs a fresh Timer. The handler moves the UI work onto the main thread.
				// Once cancel_timer_progress has run, the tick starts none.
				synchronized (Settings_Wizard_First_Time_Connection.this) {
					if (m_timer_progress != null) schedule_timer_progress();
				}
			}
		};
		m_timer_progress.schedule(progress_task, 1000L);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private synchronized void cancel_timer_progress() {
		// Nulling the field is what stops the chain: a tick already running sees null and
		// schedules no successor.
		if (m_timer_progress == null) return;
		
		m_timer_progress.cancel();
		m_timer_progress = null;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private View.OnClickListener bntClickListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// On the two discovery pages, Next shows the waiting state and starts discovery,
			// passing handler_general, whose cases below react to the discovery messages.
			if (v == btn_next) {
				Log.i("", "page=" + page + ", btn_next");
				if (page == PAGE_TURN_OFF) {
					changeLayout(PAGE_TURN_OFF, 1);	// Waiting...
					Common.BTDiscovery_start(Settings_Wizard_First_Time_Connection.this, handler_general);
				} else if (page == PAGE_TURN_ON) {
					changeLayout(PAGE_TURN_ON, 1);	// Waiting...
					Common.BTDiscovery_start(Settings_Wizard_First_Time_Connection.this, handler_general);
				} else if (page == PAGE_NAME) {
					// Stores the edited name before the bye page. Type X gets the option-9 bye
					// text, and every other type gets the plain OK text.
					m_intentResult.putExtra("NAME", edit_name.getText().toString());
					page = PAGE_BYE;
					if (m_strType0.equals("X")) {
					    changeLayout(PAGE_BYE, 9);
					} else {
					    changeLayout(PAGE_BYE, 0);
					}
				} else if (page == PAGE_BYE) {
					finish();
				} else {
					// Any other page value only sets the field to PAGE_BYE; the view stays as it
					// is until the next changeLayout.
					page = PAGE_BYE;
				}
			} else if (v == btn_other) {
				// Stops any running discovery and its progress ticks first, so later discovery
				// messages cannot move the wizard off the bypass page.
				Common.BTDiscovery_stop();
				cancel_timer_progress();
				page = PAGE_BYE;
				changeLayout(page, 1);			// Bypass
			} else if (v == btn_previous) {
				// Previous returns to the idle turn-off page from the turn-on page or from a bye
				// page where it is enabled.
				if (page == PAGE_TURN_ON) {
					page = PAGE_TURN_OFF;
					changeLayout(page, 0);
				} else if (page == PAGE_BYE) {
					page = PAGE_TURN_OFF;
					changeLayout(page, 0);
				}
			}
		}
	};
///////////////////////////////////////////////////////////////////////////////////////////////////
	private Handler handler_general = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			final String FUNC_TAG = "handler_general";
			
			Log.i(TAG, FUNC_TAG + ", what=" + msg.what + ", obj=" + msg.obj);
			
			switch (msg.what) {
			case Common.BT_DISCOVERY_FAILED:
				cancel_timer_progress();
				
				page = PAGE_BYE;
				changeLayout(page, 2);			// Failed
				break;
			case Common.BT_DISCOVERY_FINISHED:
				Log.i(TAG, "BT_DISCOVERY_FINISHED, page=0");
				// Forces the count to 13 so the queued tick draws 100%. That message is handled
				// after this one returns, so it draws on whichever page is current by then.
				nTimerCount = 13;
				handler_general.sendEmptyMessage(Common.BT_DISCOVERY_TIMER);
				
				cancel_timer_progress();
				// On the turn-off page, discovery finishing without the address leads onward. On
				// the turn-on page the same outcome is a failure, because reaching it means the
				// address was never reported there.
				if (page == PAGE_TURN_OFF) {
					if (m_strType0.equals("L")) {
						page = PAGE_TURN_ON;
						changeLayout(page, 0);
					} else if (m_strType0.equals("X")) {
						page = PAGE_NAME;
						changeLayout(page, -1);
					}
				} else if (page == PAGE_TURN_ON) {
					page = PAGE_BYE;
					changeLayout(page, 2);		// Failed
				}
				break;
			case Common.BT_DISCOVERY_NEW_FOUND:
				String strAddress = (String)msg.obj;

				Log.i(TAG, "BT_DISCOVERY_NEW_FOUND, strAddress=" + strAddress + " (m_strAddress0=" + m_strAddress0 + ")");
				// Only the wizard's own address matters. Seen on the turn-off page it fails the
				// wizard; seen on the turn-on page it advances to naming.
				if (strAddress.equals(m_strAddress0)) {
					if (page == PAGE_TURN_OFF) {
						Common.BTDiscovery_stop();
						cancel_timer_progress();
						
						page = PAGE_BYE;
						changeLayout(page, 2);		// Failed
					} else if (page == PAGE_TURN_ON) {
						nTimerCount = 13;
						handler_general.sendEmptyMessage(Common.BT_DISCOVERY_TIMER);
						
						Common.BTDiscovery_stop();
						cancel_timer_progress();

						page = PAGE_NAME;
						changeLayout(page, -1);
					}
				}
				break;
			case Common.BT_DISCOVERY_TIMER:
				// Integer division happens before rounding, so count 6 gives 600/13 = 46%. Count
				// 13 gives 100%, and later ticks are capped there.
				int percent = Math.round(nTimerCount * 100 / 13);
				if (percent > 100) percent = 100;

				if (page == PAGE_TURN_OFF) {
					progress_bar_1.setProgress(percent);
					text_percent_1.setText(percent + "%");
				} else if (page == PAGE_TURN_ON) {
					progress_bar_2.setProgress(percent);
					text_percent_2.setText(percent + "%");
				}
				
				// Incremented after drawing, so the immediate tick from changeLayout shows 0% and
				// the first timer tick shows 7% (100/13).
				nTimerCount ++;
				break;
			default:
			}
			
		}
	};
}
