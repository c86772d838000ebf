/*
 * Drives an LED over Bluetooth from one screen: the image button finds and connects a device
 * through BTService, the switch sets the on/off flag, and the seek bar sets a 0–255 brightness
 * that also fades an overlay image. The UI callbacks only write the shared volatile fields, and a
 * self-restarting timer reads them and sends a fixed-width text frame whenever the service reports
 * it is connected. A receiver for ACL disconnects closes the service and restarts the activity so
 * that every state starts again.
 */
package ashok.fair.wirelessledcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener{
    Switch sw1;
    ImageButton ib1;
    ImageView iv1,iv2,iv3; 
    SeekBar sb1;
    BluetoothAdapter btAdapter;
    CountDownTimer Timer;
    Dialog dialog;
    private BTService bts=null;
    /**
     * led_pwm holds brightness 0–255, while pwm_EN and led_ON hold 0 or 1 and each becomes one
     * digit of the frame built in Send_Message.
     */
    volatile int led_pwm,led_ON,pwm_EN;
    volatile boolean led=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
       
        getWindow().setFormat(PixelFormat.RGBA_8888) ;
        
        BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
        bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
         ib1 = findViewById(R.id.imageButton1);
         ib1.setImageAlpha(100);
         sw1 = findViewById(R.id.switch1);
         iv1 = findViewById(R.id.ImageView1); 
         iv2 = findViewById(R.id.ImageView2);
         iv3 = findViewById(R.id.ImageView3);
         sb1 = findViewById(R.id.seekBar1);
         // A maximum of 255 matches the image alpha range, so progress serves directly as the
         // overlay alpha and as the at most three-digit brightness.
         sb1.setMax(255);
         ib1.setOnClickListener(this);
         sw1.setOnCheckedChangeListener(this);
         sb1.setOnSeekBarChangeListener(this);
         ib1.setImageResource(R.drawable.ic_button_inactive);
         iv1.setImageResource(R.raw.led);
         iv1.setImageAlpha(0);
         iv2.setImageResource(R.raw.redled_bg);
         iv3.setImageResource(R.raw.led_bg);
         
         btAdapter = BluetoothAdapter.getDefaultAdapter();
         IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
         	registerReceiver(receiver, filter1);
         	bts = new BTService();
         	// Without an adapter the activity ends; with a disabled one the enable request is
         	// started and its answer handled in onActivityResult.
         	if(btAdapter==null)
         	{
         		Toast.makeText(this.getApplicationContext(), "No Bluetooth Detected", Toast.LENGTH_SHORT).show();
         		finish();
         	}else
         	{
         	if(!btAdapter.isEnabled())
         	{
         		turnOnBT();
         	}
        	}
         	
         	// Restarts itself so the LED state is sent every 100 ms while connected
         	Timer = new CountDownTimer(100,1)
         	{

				@Override
				public void onFinish() {
					if(bts!=null)
					{
						if(bts.connected)
							Send_Message();
					}
					
					// Restarting from onFinish keeps the loop going with no end of its own, so
					// onDestroy must cancel it.
					Timer.start();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					
				}
         	}.start();
         
        
    }
    private void BTConnect()
	{
		if(bts!=null && !bts.connected)
		{
		Toast.makeText(this.getApplicationContext(),"Connecting...",Toast.LENGTH_SHORT).show();
		// On success the current state is sent at once instead of waiting for the next timer pass.
		if(bts.connect())
		{
			ib1.setImageAlpha(200);
			Send_Message();
			Toast.makeText(this.getApplicationContext(), "Connected!",Toast.LENGTH_SHORT).show();
			ib1.setImageResource(R.drawable.ic_button_active);
		}
		
		else
		{
			
			Toast.makeText(this.getApplicationContext(), "Connection failed!",Toast.LENGTH_SHORT).show();
		}
		
		}
	}
	public void turnOnBT()
	{
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, 1);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled enable request ends the activity; the request code is not checked.
		if(resultCode==Activity.RESULT_CANCELED)
		{
			Toast.makeText(this.getApplicationContext(), "Bluetooth must be Enabled",Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		Timer.cancel();
	}
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Only a disconnect of the device stored in bts counts; restarting with the same
			// intent builds a new BTService and resets the switch, slider and flags.
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && device.equals(bts.device))
			{	
				Toast.makeText(getApplicationContext(), "Device Disconnected!", Toast.LENGTH_SHORT).show();
				bts.close();
				Intent i=getIntent();
				finish();
				startActivity(i);
			}
		}
	};
    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    
    	if(bts!=null)
    	{
    		if(bts.connected)
    		{
	    		// led gates whether onProgressChanged applies brightness, and led_ON becomes the
	    		// frame's last digit.
	    		if(isChecked)
	    		{
	    			iv1.setImageAlpha(255);
	    			led=true;
	    			led_ON = 1;
	    			
	    			try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    			
	    			
	    		}else
	    		{
	    			led=false;
	    			led_ON = 0;
	    			
	    			iv1.setImageAlpha(0);
	    			
	    			try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
    		}
    	}
	}
	@Override
	public void onClick(View v) {
		if(v==findViewById(R.id.imageButton1))
		{
			
			// A search runs only while no device is stored; paired then decides between connecting
			// and the not-paired toast.
			if(bts.device==null)
			{
				bts.BTSearch();
			}
			if(bts.paired)
			{
				
				BTConnect();
			}
			else
			{
				Toast.makeText(this.getApplicationContext(), "Device Not Paired!",Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		if(bts.connected)
		{
			if(led)
			{
				// When the LED is off or the link is down, only pwm_EN drops to 0; led_pwm keeps
				// its last value and is still sent.
				pwm_EN = 1;
				led_pwm = sb1.getProgress();
				iv1.setImageAlpha(led_pwm);
			}else
				pwm_EN = 0;
		}else
			pwm_EN = 0;
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	private void Send_Message()
	{
		
		 // Zero-pads brightness to four characters, then appends "00", pwm_EN and led_ON, giving
		 // eight characters; for example led_pwm 45, pwm_EN 1 and led_ON 1 give "0045" + "00" +
		 // "1" + "1" = "00450011".
		 if(led_pwm>99)
			   bts.sendData("0"+led_pwm+"00"+pwm_EN+led_ON);
			    else if(led_pwm>9)
			   bts.sendData("00"+led_pwm+"00"+pwm_EN+led_ON);
			    else
			    bts.sendData("000"+led_pwm+"00"+pwm_EN+led_ON);
	}
}
