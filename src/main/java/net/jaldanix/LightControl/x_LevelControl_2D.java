/*
 * Shows a full-screen overlay in which a drag sets two levels, tone on the horizontal axis and
 * brightness on the vertical, for one switch or for a group of switches. Show reads the starting
 * levels from Common.lstSwitchItem, adds the overlay and starts a thread that waits for layout,
 * then handler_small calls set_pos to place the crosshair lines. Each drag, from a down to an up
 * event, shifts both levels, redraws them, sends the new values to the handler given to the
 * constructor and writes them back into the matching switch items. Hide removes the overlay and
 * uses the window manager set by Show, so Show must run first.
 */
package net.jaldanix.LightControl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class x_LevelControl_2D {
	private static final String TAG = "x_LevelControl_2D";

	private Context m_context;
	/**
	 * Receives one message per completed drag that moved both axes.
	 */
	private Handler m_handler;
	/**
	 * Switch number, or group number when m_bGroup is set; it begins every message text sent to
	 * m_handler.
	 */
	int             m_nSwitchNo;

	public x_LevelControl_2D(Context context, Handler handler) {
		this.m_context = context;
		this.m_handler = handler;
	}

	/**
	 * Set true when createPreviewInstance adds the overlay and false by Hide.
	 */
	public boolean g_bShow = false;
	WindowManager   m_wm;
	private View    m_view;

	ProgressBar     m_progress_bar_tone;
	ProgressBar     m_progress_bar_brightness;
	TextView        m_text_brightness;
	TextView        m_text_tone;
	RelativeLayout  m_layoutTouch;
	LinearLayout    layoutLineX, layoutLineY;
	TextView        m_text_debug_command;

	private boolean m_bGroup = false;
	public void Show( int nSwitchNo, boolean bGroup )
  {
    m_nSwitchNo = nSwitchNo;
    m_bGroup    = bGroup;
    
    // Taken from the application context, and reused by Hide to remove the same view.
    m_wm = ( WindowManager )m_context.getApplicationContext().getSystemService( m_context.WINDOW_SERVICE );
    m_view = createPreviewInstance( R.layout.x_bt_control_2d_l );
    
    m_layoutTouch = m_view.findViewById( R.id.layoutTouch );
    m_layoutTouch.setOnTouchListener( lsnrMain );
    
    Log.i( TAG, "m_nSwitchNo=" + m_nSwitchNo );
    // Both levels stay 0 when no matching item is found in the list.
    m_nX = 0;
    m_nY = 0;
    if( m_bGroup )
    {
      for( int i = 0; i < Common.lstSwitchItem.size(); i ++ )
      {
        if( Common.lstSwitchItem.get( i ).getGroup() && Common.lstSwitchItem.get( i ).getswitchno() == m_nSwitchNo )
        {
          // A group starts from its first member's levels only; get(0) throws if the member list
          // is empty.
          int nFirstMember = Common.lstSwitchItem.get( i ).getGroupMemberList().get( 0 );
          for( int k = 0; k < Common.lstSwitchItem.size(); k ++ )
          {
            if( !Common.lstSwitchItem.get( k ).getGroup() && Common.lstSwitchItem.get( k ).getswitchno() == nFirstMember )
            {
              m_nX = Common.lstSwitchItem.get( k ).getTone_User();
              m_nY = Common.lstSwitchItem.get( k ).getSwitchProcess_User();
              break;
            }
          }
          break;
        }
      }
    }
    else
    {
      for( int i = 0; i < Common.lstSwitchItem.size(); i ++ )
      {
        if( !Common.lstSwitchItem.get( i ).getGroup() && Common.lstSwitchItem.get( i ).getswitchno() == m_nSwitchNo )
        {
          m_nX = Common.lstSwitchItem.get( i ).getTone_User();
          m_nY = Common.lstSwitchItem.get( i ).getSwitchProcess_User();
          break;
        }
      }
    }
    Log.i( TAG, "m_nY=" + m_nY );
    
    m_progress_bar_tone       = m_view.findViewById( R.id.progress_bar_tone );
    m_progress_bar_brightness = m_view.findViewById( R.id.progress_bar_brightness );
    m_text_tone               = m_view.findViewById( R.id.text_tone );
    m_text_brightness         = m_view.findViewById( R.id.text_brightness );
    layoutLineX               = m_view.findViewById( R.id.lineX );
    layoutLineY               = m_view.findViewById( R.id.lineY );
    // The lines stay hidden until set_pos first places them, once the touch area has a real size.
    layoutLineX.setVisibility( View.GONE );
    layoutLineY.setVisibility( View.GONE );
		
    m_text_debug_command = m_view.findViewById( R.id.text_debug_command );
    m_text_debug_command.setVisibility( View.GONE );
		
    // Wait until the touch area has been laid out before positioning the lines
    Thread s_thdShow = new Thread( new Runnable() {
      @Override
      public void run()
      {
        while( true )
        {
          try
          {
            Thread.sleep( 250 );
          }
          catch( InterruptedException e1 )
          {
            e1.printStackTrace();
          }
          // Width is 0 until the touch area has been laid out; the check repeats every 250 ms with
          // no limit, and an interrupt is only printed.
          if( m_layoutTouch.getWidth() > 0 )
          {
            // set_pos runs through handler_small so that the views are changed on the thread whose
            // looper the handler was created with.
            handler_small.sendEmptyMessage( 0 );
            break;
          }
          
          Log.i( TAG, "Show(), waiting..." );
        }
      }
    } );
    
    s_thdShow.start();
  }
	
  public void Hide()
  {
    g_bShow = false;
    m_wm.removeView( m_view );
  }

  public void change_orientation( int nOrientation )
  {
    final int _nOrientation = nOrientation;
    Thread s_thdShow = new Thread( new Runnable() {
      @Override
      public void run()
      {
        while( true )
        {
          try
          {
            Thread.sleep( 250 );
          }
          catch( InterruptedException e1 )
          {
            e1.printStackTrace();
          }
          // Waits until the touch area's shape matches the new orientation, for example portrait
          // needs width below height, so set_pos measures the new size; if the shape never
          // matches, the thread keeps polling.
          if( ( _nOrientation == Configuration.ORIENTATION_PORTRAIT && m_layoutTouch.getWidth() < m_layoutTouch.getHeight() ) || ( _nOrientation == Configuration.ORIENTATION_LANDSCAPE && m_layoutTouch.getWidth() > m_layoutTouch.getHeight() ) )
          {
            handler_small.sendEmptyMessage( 0 );
            break;
          }

          Log.i( TAG, "Show(), waiting..." );
        }
      }
    } );

    s_thdShow.start();
  }
	
	private View createPreviewInstance( int rlayout )
  {
    LayoutParams wmParams = new LayoutParams();
    // A system alert window that takes no key focus and passes touches outside it to other
    // windows, while keeping the screen on.
    wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
    wmParams.flags = 
      LayoutParams.FLAG_NOT_FOCUSABLE | 
      LayoutParams.FLAG_NOT_TOUCH_MODAL |
      LayoutParams.FLAG_KEEP_SCREEN_ON;
    wmParams.width  = LayoutParams.MATCH_PARENT;
    wmParams.height = LayoutParams.MATCH_PARENT;
		
    View pvInstance = LayoutInflater.from( m_context ).inflate( rlayout, null );
    m_wm.addView( pvInstance, wmParams );
    
    g_bShow = true;

    return pvInstance;
  }
	
  /**
   * Tone (m_nX) and brightness (m_nY); a drag clamps them to 0..100, but the starting values from
   * the list are used unclamped.
   */
  private int m_nX, m_nY;
  /**
   * Position of the last down event, the origin of the drag measured on up.
   */
  private float m_fx0, m_fy0;
  private OnTouchListener lsnrMain = new OnTouchListener() {

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
      switch( event.getAction() )
      {
        case MotionEvent.ACTION_OUTSIDE:
        {
          Log.i( TAG, "Outside" );
          return true;
        }
        case MotionEvent.ACTION_CANCEL:
        {
          Log.i( TAG, "Cancel" );
          return true;
        }
        case MotionEvent.ACTION_UP:   // event.getAction() == 1
        {
          Log.i( TAG, "Up (" + event.getX() + "," + event.getY() + ")" );
          // Both axes must move more than 1 pixel, so a purely horizontal or vertical drag changes
          // nothing and returns false.
          if( ( ( event.getX() - m_fx0 > 1 ) || ( m_fx0 - event.getX() > 1 ) ) &&
              ( ( event.getY() - m_fy0 > 1 ) || ( m_fy0 - event.getY() > 1 ) ))
          {
            // A full-width drag is worth 120 points: on a 600 px wide area, 150 px to the right
            // adds round(150*120/600) = 30 to the tone.
            m_nX += Math.round( ( ( event.getX() - m_fx0 ) * 120 ) / m_layoutTouch.getWidth() );
            // Start minus end, so dragging upward raises brightness.
            m_nY += Math.round( ( ( m_fy0 - event.getY() ) * 120 ) / m_layoutTouch.getHeight() );

            if( m_nX > 100 )
              m_nX = 100;

            if( m_nX < 0 )
              m_nX = 0;

            if( m_nY > 100 )
              m_nY = 100;

            if( m_nY < 0 )
              m_nY = 0;
            
            set_pos( m_context, m_nX, m_nY );
            
            Message msg = new Message();
            // The text is switch number, tone and brightness, e.g. "3,30,75".
            msg.what = m_bGroup ? Common.BT_CONTROL_GROUP_2D_SEND : Common.BT_CONTROL_2D_SEND;
            msg.obj = m_nSwitchNo + "," + m_nX + "," + m_nY; // sw no, tone, brightness
            m_handler.sendMessage( msg );
            
            if( !m_bGroup )
            {
              for( int i = 0 ; i < Common.lstSwitchItem.size() ; i ++ )
              {
                if( Common.lstSwitchItem.get( i ).getGroup() == false && Common.lstSwitchItem.get( i ).getswitchno() == m_nSwitchNo )
                {
                  Common.lstSwitchItem.get( i ).setTone( m_nX );
                  // The device value is kept at 1 or more, while the UI value may be 0.
                  if( m_nY == 0 )
                    Common.lstSwitchItem.get( i ).setSwitchProcess_Device( 1 );
                  else
                    Common.lstSwitchItem.get( i ).setSwitchProcess_Device( m_nY );
                  
                  Common.lstSwitchItem.get( i ).setSwitchProcess_UI( m_nY );
                  
                  break;
                }
              }
            }
            else
            {
              int nIndex = -1;
              for( int i = 0 ; i < Common.lstSwitchItem.size() ; i ++ )
              {
                if( Common.lstSwitchItem.get( i ).getGroup() == true && Common.lstSwitchItem.get( i ).getswitchno() == m_nSwitchNo )
                {
                  nIndex = i;
                  break;
                }
              }
              // The message has already been sent by now; only the list update is skipped.
              if( nIndex == -1 )
              {
                Log.e( TAG, "group no found, why? nSwitchNo=" + m_nSwitchNo );
                return true;
              }
              for( int i = 0; i < Common.lstSwitchItem.get( nIndex ).getGroupMemberList().size(); i ++ )
              {
                int nMemberSwitchNo = Common.lstSwitchItem.get( nIndex ).getGroupMemberList().get( i );
                // No break here, so every non-group item with this member number is updated,
                // duplicates included.
                for( int k = 0; k < Common.lstSwitchItem.size(); k ++ )
                {
                  if( !Common.lstSwitchItem.get( k ).getGroup() && Common.lstSwitchItem.get( k ).getswitchno() == nMemberSwitchNo )
                  {
                    Common.lstSwitchItem.get( k ).setTone( m_nX );
                    if( m_nY == 0 )
                      Common.lstSwitchItem.get( k ).setSwitchProcess_Device( 1 );
                    else
                      Common.lstSwitchItem.get( k ).setSwitchProcess_Device( m_nY );
                    
                    Common.lstSwitchItem.get( k ).setSwitchProcess_UI( m_nY );
                  }
                }
              }
            }
          }
          else
          {
            Log.i( TAG, "no action" );
            return false;
          }
          break;
        }
        case MotionEvent.ACTION_DOWN:   // 0
        {
          Log.i( TAG, "Down (" + event.getX() + "," + event.getY() + ")" );
          m_fx0 = event.getX();
          m_fy0 = event.getY();
          break;
        }
        default:
          return false;
      }
      return true;
    }
  };
	
	private void set_pos( Context context, int x, int y )
  {
    Log.i( TAG, "set_pos(), x=" + x + ", y=" + y );
    // Built from the fields, not the parameters; every caller passes the same values.
    m_text_debug_command.setText( 
      "SW" + m_nSwitchNo + "=" + 
      Common.hexTrans( m_nY, false ) + "," + 
      Common.hexTrans( m_nX, false ) + 
      "<CR>"
    );
    
    m_progress_bar_tone.setProgress( x );
    m_progress_bar_brightness.setProgress( y );
    m_text_tone.setText( x + "%" );
    m_text_brightness.setText( y + "%" );
    
    layoutLineX.setVisibility( View.VISIBLE );
    layoutLineY.setVisibility( View.VISIBLE );
    
    // 15 dp of the area is not used for the lines; at density 2 on a 630 px wide area that leaves
    // 600 px.
    int nTotalW = m_layoutTouch.getWidth() - convert_dp_to_pixel( context, 15 );
    int nTotalH = m_layoutTouch.getHeight() - convert_dp_to_pixel( context, 15 );
    Log.i( TAG, "nTotalW=" + nTotalW + ", nTotalH=" + nTotalH );
    
    // Continuing that example, tone 50 gives round(50*600/100) + 18 = 318 px from the left edge.
    int nX = ( int )Math.round( x * 1.0 * nTotalW / 100 ) + convert_dp_to_pixel( context, 9 );
    Log.i( TAG, "x=" + x + "%, pixel=" + nX );
    RelativeLayout.LayoutParams lp = 
      new RelativeLayout.LayoutParams(
        convert_dp_to_pixel( context, 1 ),
        LayoutParams.MATCH_PARENT
      );
    lp.setMargins( nX, convert_dp_to_pixel( context, 5 ), 0, convert_dp_to_pixel( context, 10 ) );
    // Tone moves the vertical line, a 1 dp wide strip inset 5 dp at the top and 10 dp at the
    // bottom.
    layoutLineY.setLayoutParams( lp );
    
    // Measured from the top, so 100% lands at the 5 dp inset and 0% at the bottom; with nTotalH
    // 400 at density 1, brightness 25 gives 400 - 100 + 5 = 305 px.
    int nY = nTotalH - ( int )Math.round( y * 1.0 * nTotalH / 100 ) + convert_dp_to_pixel( context, 5 );
    Log.i( TAG, "y=" + y + "%, pixel=" + nY );
    lp = 
      new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        convert_dp_to_pixel( context, 1 )
      );
    lp.setMargins( convert_dp_to_pixel( context, 10 ), nY, convert_dp_to_pixel( context, 5 ), 0 );
    // Brightness moves the horizontal line, a 1 dp tall strip inset 10 dp on the left and 5 dp on
    // the right.
    layoutLineX.setLayoutParams( lp );
  }
  
  private int convert_dp_to_pixel( Context context, int nDP )
  {
    Resources r  = context.getResources();
    // The pixel value is truncated to an int, e.g. 9 dp at density 1.5 gives 13 px.
    return ( int )TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, nDP, r.getDisplayMetrics() );
  }
  
  /**
   * Created by the no-argument constructor during construction, so it runs on the constructing
   * thread's looper; every message, whatever its content, repositions using the current levels.
   */
  private Handler handler_small = new Handler()
  {
    @Override
    public void handleMessage( Message msg )
    {
      set_pos( m_context, m_nX, m_nY );
    }
  };
}
