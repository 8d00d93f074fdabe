package com.cyledex.internalaudioplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordServerTest {

	private static final InetSocketAddress SERVER = new InetSocketAddress("127.0.0.1", 45554);
	private static final byte[] SAMPLES = new byte[4096];

	static {
		// Each byte is i*7 cut to a byte, so the pattern is not all zeros and a shifted copy fails
		// assertArrayEquals; for example, index 40 holds 280, which is stored as 24.
		for (int i = 0; i < SAMPLES.length; i++) {
			SAMPLES[i] = (byte) (i * 7);
		}
	}

	// The server thread binds the port a moment after the service starts
	private static SocketChannel connect() throws Exception {
		// Makes up to 51 attempts 100 ms apart, about five seconds in all; the 51st failure
		// rethrows the ConnectException.
		for (int tries = 0; ; tries++) {
			try {
				return SocketChannel.open(SERVER);
			} catch (ConnectException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static ByteBuffer send(SocketChannel client, String command, int replySize) throws IOException {
		client.write(ByteBuffer.wrap(command.getBytes(StandardCharsets.US_ASCII)));
		return read(client, replySize);
	}

	private static ByteBuffer read(SocketChannel client, int replySize) throws IOException {
		// Fills the buffer until replySize bytes arrive or the peer closes, when read returns -1.
		// With replySize 0 it returns at once, which is how commands that get no answer are sent.
		// flip makes the filled bytes readable from position 0.
		ByteBuffer reply = ByteBuffer.allocate(replySize).order(ByteOrder.nativeOrder());
		while (reply.hasRemaining() && client.read(reply) >= 0) {
		}
		reply.flip();
		return reply;
	}

	// Sends STOPSERVER and waits until the port can be bound again
	static void stopServer() throws Exception {
		try (SocketChannel client = connect()) {
			send(client, "STOPSERVER", 0);
		}
		// Each probe socket is closed at once by try-with-resources, so a successful bind leaves
		// the port free for the next test.
		for (int tries = 0; tries < 50; tries++) {
			try (ServerSocket socket = new ServerSocket(SERVER.getPort(), 1, InetAddress.getByName("127.0.0.1"))) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("127.0.0.1:45554 stays bound after STOPSERVER");
	}

	// Starts the service of a system app, whose recorder reads SAMPLES
	private static void startSystemApp() {
		// Every read of the shadow recorder puts all of SAMPLES into the buffer and reports 4096
		// bytes, the size READAUDIO is expected to return.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
				buffer.put(SAMPLES);
				return SAMPLES.length;
			}
		});
		// Set before the service starts; notSystemAppNothingListens starts it without this flag
		// and expects no listener.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
		AppStart.startService();
	}

	@Test
	public void systemAppServesRecordedAudio() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects everything written to any shadow AudioTrack, so the test can check the playback
		// flag of STARTAUDIO/8000/1/1.
		ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.write(audioData, 0, audioData.length));
		startSystemApp();
		try (SocketChannel client = connect()) {
			// No recorder can be made at 44100 here: the server says so and goes on
			assertEquals(AudioRecord.STATE_UNINITIALIZED, send(client, "STARTAUDIO/44100/1/0", 4).getInt());
			// Shorter than the command before it, and with playback
			assertEquals(AudioRecord.STATE_INITIALIZED, send(client, "STARTAUDIO/8000/1/1", 4).getInt());
			// The 4-byte size reply is followed on the same stream by that many audio bytes, which
			// are read next.
			int size = send(client, "READAUDIO", 4).getInt();
			assertEquals(SAMPLES.length, size);
			byte[] audio = new byte[size];
			read(client, size).get(audio);
			assertArrayEquals(SAMPLES, audio);
			assertArrayEquals(SAMPLES, played.toByteArray());
			send(client, "STOPAUDIO", 0);
		}
		stopServer();
	}

	@Test
	public void serverGoesOnPastClientFaults() throws Exception {
		startSystemApp();
		try (SocketChannel client = connect()) {
			// READAUDIO before STARTAUDIO gets no answer; without a recorder the server reads again a second later
			send(client, "READAUDIO", 0);
			Thread.sleep(2000);
			assertEquals(AudioRecord.STATE_INITIALIZED, send(client, "STARTAUDIO/48000/1/0", 4).getInt());
			// Another client quits abruptly
			try (SocketChannel other = connect()) {
				// With SO_LINGER 0, close sends a reset instead of a normal end of stream, so the
				// server sees a connection fault.
				other.setOption(StandardSocketOptions.SO_LINGER, 0);
			}
			// Gives the server time to handle the reset before the first client sends its next
			// command.
			Thread.sleep(200);
			int size = send(client, "READAUDIO", 4).getInt();
			assertEquals(SAMPLES.length, read(client, size).remaining());
			send(client, "STOPAUDIO", 0);
		}
		stopServer();
	}

	@Test
	public void notSystemAppNothingListens() throws Exception {
		AppStart.startService();
		// Allows half a second for a server thread to bind before probing; a refused connection is
		// the pass.
		Thread.sleep(500);
		try (SocketChannel client = SocketChannel.open(SERVER)) {
			fail("a server listens though the app is not a system app");
		} catch (ConnectException expected) {
		}
	}
}
