/*
 * Stand-in for a Bluetooth power strip (a device, not rebuilt firmware): it keeps a strip's state
 * and speaks the SPP frames that BluetoothDevicesService writes and reads over Robolectric's
 * BluetoothSocket. App to strip: CC AA LEN CMD 01 DATA..., strip to app: CC 55 LEN CMD 01 DATA...,
 * LEN counting from CMD. The app reads the strip's frames from a Link in place of the socket's piped
 * input, which fails as a closed RFCOMM socket does once the link is down.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInStrip {
	static final Map<String, StandInStrip> PAIRED = new HashMap<>();

	public final String address;
	public volatile String name;
	public final int productId;
	public volatile byte[] pin = { 1, 2, 3, 4 };
	public volatile int pinEnabled;
	public volatile int nfcEnabled;
	public volatile int outlet;
	public volatile int timerOutlet;
	/** Bit 1 ground, bit 0 surge protection, as the strip reports them. */
	public volatile int groundSurge = 3;
	public volatile String firmware = "Plug1.05";
	/** 23 bytes a timer: index, repeat, BCD start hour and minute, BCD end hour and minute, enable, name. */
	public final List<byte[]> timers = new ArrayList<>();
	/** Every frame received: command, then its data. */
	public final List<byte[]> received = new ArrayList<>();

	/** A command on which the strip drops its link, as one switched off just then; 0 for none. */
	public volatile int dropOn;
	/** A command that the strip receives and leaves unanswered, as one that missed it; 0 for none. */
	public volatile int missOn;

	private volatile Link link;

	public StandInStrip(String address, String name, int productId) {
		this.address = address;
		this.name = name;
		this.productId = productId;
	}

	/** Adds a timer as the strip holds it; hours and minutes in BCD. */
	public StandInStrip timer(int repeat, int startHour, int startMinute, int endHour, int endMinute,
			boolean enable, String timerName) {
		byte[] t = new byte[23];
		byte[] b = { (byte) (timers.size() + 1), (byte) repeat, bcd(startHour), bcd(startMinute),
				bcd(endHour), bcd(endMinute), (byte) (enable ? 1 : 0) };
		System.arraycopy(b, 0, t, 0, b.length);
		System.arraycopy(timerName.getBytes(), 0, t, 7, timerName.length());
		synchronized (timers) {
			timers.add(t);
		}
		return this;
	}

	private static byte bcd(int n) {
		return (byte) ((n / 10) << 4 | n % 10);
	}

	/** The data of the last frame received with this command, or null. */
	public byte[] last(int cmd) {
		synchronized (received) {
			for (int i = received.size() - 1; i >= 0; i--)
				if ((received.get(i)[0] & 0xff) == cmd)
					return Arrays.copyOfRange(received.get(i), 1, received.get(i).length);
		}
		return null;
	}

	/** What the strip sends by itself: RSSI 37, ground/surge 22, timer enable 36, timers cleared 35. */
	public void rssi(int value) {
		send(37, value);
	}

	public void reportGroundSurge(int bits) {
		groundSurge = bits;
		send(22, bits);
	}

	public void reportTimerEnable(int index, int enable) {
		send(36, index, enable);
	}

	public void reportTimersCleared() {
		send(35);
	}

	public boolean isConnected() {
		return link != null;
	}

	/** Drops the link, as a strip that is switched off or out of reach. */
	public void drop() {
		link = null;
	}

	/** Serves a socket the app created for this strip, on a thread of its own, until it closes. */
	void attach(BluetoothSocket s) {
		ShadowBluetoothSocket shadow = Shadow.extract(s);
		Link l = new Link();
		ReflectionHelpers.setField(shadow, "inputStream", l);
		shadow.blockConnect();
		Thread t = new Thread(() -> serve(s, shadow, l), "strip " + address);
		t.setDaemon(true);
		t.start();
	}

	private static boolean closed(ShadowBluetoothSocket shadow) {
		return ReflectionHelpers.getField(shadow, "state").toString().equals("CLOSED");
	}

	private void serve(BluetoothSocket s, ShadowBluetoothSocket shadow, Link l) {
		try {
			while (!s.isConnected()) {
				if (closed(shadow))
					return;
				Thread.sleep(5);
			}
			// An RFCOMM connect takes a while.
			Thread.sleep(50);
			link = l;
			shadow.unblockConnect();
			InputStream in = shadow.getOutputStreamSink();
			while (link == l && !closed(shadow)) {
				if (in.available() > 0)
					handle(readFrame(in));
				else
					Thread.sleep(5);
			}
		} catch (IOException | InterruptedException e) {
			// the app's end is gone
		} finally {
			l.down = true;
			l.frames.add(new byte[0]);
			if (link == l)
				link = null;
		}
	}

	private static byte[] readFrame(InputStream in) throws IOException {
		while (in.read() != 0xCC || in.read() != 0xAA) {
		}
		int len = in.read();
		int cmd = in.read();
		byte[] rest = new byte[len - 1];
		for (int i = 0; i < rest.length; i++)
			rest[i] = (byte) in.read();
		byte[] frame = new byte[rest.length];
		frame[0] = (byte) cmd;
		System.arraycopy(rest, 1, frame, 1, rest.length - 1);
		return frame;
	}

	private void send(int cmd, int... data) {
		byte[] d = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			d[i] = (byte) data[i];
		sendBytes(cmd, d);
	}

	private void sendBytes(int cmd, byte[] data) {
		byte[] f = new byte[5 + data.length];
		f[0] = (byte) 0xCC;
		f[1] = (byte) 0x55;
		f[2] = (byte) (2 + data.length);
		f[3] = (byte) cmd;
		f[4] = 1;
		System.arraycopy(data, 0, f, 5, data.length);
		queue(f);
	}

	private void queue(byte[] frame) {
		Link l = link;
		if (l != null)
			l.frames.add(frame);
	}

	private void handle(byte[] frame) {
		synchronized (received) {
			received.add(frame);
		}
		if ((frame[0] & 0xff) == dropOn) {
			drop();
			return;
		}
		if ((frame[0] & 0xff) == missOn)
			return;
		byte[] d = Arrays.copyOfRange(frame, 1, frame.length);
		switch (frame[0] & 0xff) {
		case 0x09: // the RTC ack is four bytes: InitRemoteRTC reads just that
			queue(new byte[] { (byte) 0xCC, 0x55, 1, 0x09 });
			break;
		case 24:
			sendBytes(24, Arrays.copyOf(name.getBytes(), 16));
			break;
		case 17:
			sendBytes(17, pin);
			break;
		case 15:
			send(15, pinEnabled);
			break;
		case 18: {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(productId);
			all.write(nfcEnabled);
			all.write(outlet);
			all.write(timerOutlet);
			all.write(groundSurge);
			synchronized (timers) {
				for (byte[] t : timers)
					all.write(t, 0, t.length);
			}
			sendBytes(18, all.toByteArray());
			break;
		}
		case 40:
			sendBytes(40, Arrays.copyOf(firmware.getBytes(), firmware.length() + 2));
			break;
		case 1:
			outlet = d[0];
			send(2, outlet);
			break;
		case 33:
			timerOutlet = d[0] == 3 ? 1 : 0;
			send(34, timerOutlet);
			break;
		case 12:
			nfcEnabled = d[0];
			send(12);
			send(13, nfcEnabled);
			break;
		case 14:
			pinEnabled = d[0];
			break;
		case 16:
			pin = Arrays.copyOf(d, 4);
			break;
		case 23:
			name = new String(d).trim();
			break;
		case 3:
		case 32:
			synchronized (timers) {
				byte[] t = Arrays.copyOf(d, 23);
				if (d[0] <= timers.size())
					timers.set(d[0] - 1, t);
				else
					timers.add(t);
			}
			break;
		case 25:
			synchronized (timers) {
				timers.remove(d[0] - 1);
				for (int i = 0; i < timers.size(); i++)
					timers.get(i)[0] = (byte) (i + 1);
			}
			break;
		default: // 39, proximity: kept in received
			break;
		}
	}

	/** The strip's frames as the app reads them, whole frames at a time, failing once the link is down. */
	private static final class Link extends InputStream {
		final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
		volatile boolean down;
		private byte[] current = new byte[0];
		private int pos;

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			read(b, 0, 1);
			return b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (pos == current.length) {
				if (down)
					throw new IOException("link lost");
				try {
					byte[] f = frames.poll(5, TimeUnit.MILLISECONDS);
					if (f != null) {
						current = f;
						pos = 0;
					}
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			int n = Math.min(len, current.length - pos);
			System.arraycopy(current, pos, b, off, n);
			pos += n;
			return n;
		}
	}
}
