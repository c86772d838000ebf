/*
 * Robolectric tests that launch MainActivity from the package's launch intent over a shadow
 * Bluetooth adapter and a shadow device. pair() enables the adapter and bonds a device named
 * HC-05, so that the app's search finds it. sent() drains the shadow socket's output sink, so each
 * check sees only the bytes written since the previous call. Each test drives the connect button,
 * the switch, the seek bar or ACL disconnect broadcasts, then checks toasts, drawables, the bytes
 * written, finishing and restarts.
 */
package ashok.fair.wirelessledcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice board = ShadowBluetoothDevice.newInstance("00:21:13:00:AB:CD");
	private BluetoothSocket socket;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void launch(boolean tap)
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ashok.fair.wirelessledcontrol");
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup() carries the activity through create, start and resume before any view is
		// touched.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		if(tap)
			activity.findViewById(R.id.imageButton1).performClick();
	}
	private void pair() throws IOException
	{
		shadowOf(adapter).setEnabled(true);
		shadowOf(board).setName("HC-05");
		shadowOf(adapter).setBondedDevices(Collections.singleton(board));
		// This handle uses the same UUID that BTService uses, and sent() reads the app's written
		// bytes from it.
		socket = board.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}
	// What the board got since the last call
	private String sent(boolean wait) throws IOException
	{
		if(wait)
			shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
		var sink = shadowOf(socket).getOutputStreamSink();
		// available() sizes the buffer so one read empties the sink; with nothing queued the
		// result is an empty string.
		byte[] b = new byte[sink.available()];
		sink.read(b);
		return new String(b);
	}
	private int button()
	{
		// Tells the active button from the inactive one by the resource id its drawable was
		// created from.
		return shadowOf(((ImageView) activity.findViewById(R.id.imageButton1)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startsAndFinishesWhenBluetoothIsRefused()
	{
		launch(false);
		assertEquals(R.drawable.ic_button_inactive, button());
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth must be Enabled", getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void finishesWithoutBluetooth()
	{
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launch(false);
		assertEquals("No Bluetooth Detected", getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectsToPairedBoard() throws IOException
	{
		pair();
		launch(true);
		assertEquals("Connected!", getTextOfLatestToast());
		assertEquals(R.drawable.ic_button_active, button());
		// Connecting alone writes eight zero characters, before any control is used.
		assertEquals("00000000", sent(false));
	}

	@Test
	public void reportsUnpairedBoardThenFailedConnection() throws IOException
	{
		shadowOf(adapter).setEnabled(true);
		launch(true);
		assertEquals("Device Not Paired!", getTextOfLatestToast());
		pair();
		// Closing the shadow socket makes the next connect attempt throw, so the second tap
		// reports a failure.
		socket.close();
		activity.findViewById(R.id.imageButton1).performClick();
		assertEquals("Connection failed!", getTextOfLatestToast());
	}

	@Test
	public void sendsLedStateEvery100ms() throws IOException
	{
		pair();
		launch(true);
		// Discards the bytes written on connect, so later reads hold only what the controls cause.
		sent(false);
		Switch sw = activity.findViewById(R.id.switch1);
		sw.setChecked(true);
		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(200);
		ImageView led = activity.findViewById(R.id.ImageView1);
		assertEquals(200, led.getImageAlpha());
		// With the switch on and the seek bar at 200, the LED image takes alpha 200 and the latest
		// message ends in 02000011.
		assertTrue(sent(true).endsWith("02000011"));
		sw.setChecked(false);
		assertEquals(0, led.getImageAlpha());
		assertTrue(sent(true).endsWith("0"));
		controller.destroy();
		// After destroy nothing more reaches the socket, so the repeated sending has stopped.
		assertEquals("", sent(true));
	}

	@Test
	public void restartsWhenBoardDrops() throws IOException
	{
		pair();
		launch(true);
		sent(false);
		Intent drop = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// A disconnect from some other device is ignored, and sending goes on.
		activity.sendBroadcast(drop.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
		assertFalse(sent(true).isEmpty());
		// The same intent now names the board; this stops the sending, finishes the activity and
		// restarts it with its own intent.
		activity.sendBroadcast(drop.putExtra(BluetoothDevice.EXTRA_DEVICE, board));
		assertEquals("", sent(true));
		assertEquals("Device Disconnected!", getTextOfLatestToast());
		assertThrows(IOException.class, socket::connect);
		assertTrue(activity.isFinishing());
		assertTrue(activity.getIntent().filterEquals(shadowOf(activity).getNextStartedActivity()));
		controller.destroy();
		// Once the activity is destroyed, even a disconnect broadcast starts no new activity.
		activity.sendBroadcast(drop);
		sent(true);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
