/*
 * Finds a bonded Bluetooth device named HC-05, opens an RFCOMM socket to it with the serial port
 * UUID and writes strings to it as raw bytes. Call BTSearch before connect, because connect
 * dereferences device. Call sendData only after connect returns true, because only a successful
 * connect sets out.
 */
package ashok.fair.wirelessledcontrol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

// Finds the paired LED board (its HC-05 module) and talks to it over RFCOMM
public class BTService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	volatile boolean connected=false;
	boolean paired=false;
	BluetoothDevice device=null;
	private BluetoothSocket socket=null;
	private OutputStream out=null;

	public void BTSearch()
	{
		for(BluetoothDevice d : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
		{
			// Comparing from the constant side tolerates a device with a null name; if several
			// devices match, the last one is kept.
			if("HC-05".equals(d.getName()))
			{
				device=d;
				paired=true;
			}
		}
	}
	public boolean connect()
	{
		try {
			socket=device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			out=socket.getOutputStream();
			connected=true;
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
		return connected;
	}
	public void sendData(String message)
	{
		try {
			out.write(message.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void close()
	{
		connected=false;
		if(socket!=null)
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
