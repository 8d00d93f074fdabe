package com.cyledex.internalaudioplugin.service;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class AudioRecordServer {

	public Thread thread = null;
	/**
	 * Volatile so that a false written by another thread, such as the service's onDestroy, is seen
	 * by the selector loop.
	 */
	public volatile boolean running = false;
	private int port = 45554;
	private static boolean useNativeRecorder;

	public final class ServerTask implements Runnable {

		private AudioRecord recorder = null;
		private AudioTrack track = null;
		/**
		 * AudioRecord.read(ByteBuffer, int) requires a direct buffer, and its 16384-byte size caps
		 * each READAUDIO chunk.
		 */
		private ByteBuffer audioBuffer = ByteBuffer.allocateDirect(16384);
		private ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
		/**
		 * A single read takes at most 50 bytes, so a longer command is cut at 50 bytes.
		 */
		private ByteBuffer commandBuffer = ByteBuffer.allocate(50);
		ServerSocketChannel serverChannel = null;
		Selector selector = null;

		private void handleCommand(SocketChannel socketChannel, String message) {
			if (message.startsWith("READAUDIO")) {
				audioBuffer.clear();
				int n = recorder != null ? recorder.read(audioBuffer, 16384) : 0;
				// A read of zero bytes or an error code sends no reply, so the client receives
				// nothing for that request.
				if (n <= 0) {
					return;
				}
				if (track != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						track.write(audioBuffer, n, AudioTrack.WRITE_NON_BLOCKING);
					} else {
						track.write(audioBuffer.array(), 0, n);
					}
					if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
						track.play();
					}
				}
				// read does not move the buffer position, so setting position to n and flipping
				// frames exactly n bytes: for n = 4096 the buffer becomes position 0 and limit
				// 4096.
				audioBuffer.position(n);
				audioBuffer.flip();
				try {
					// The 4-byte prefix uses native byte order; on a little-endian device, n =
					// 4096 goes out as 00 10 00 00.
					sizeBuffer.clear();
					sizeBuffer.order(ByteOrder.nativeOrder());
					sizeBuffer.putInt(n);
					sizeBuffer.flip();
					socketChannel.write(sizeBuffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// On a non-blocking channel a write may send only part of the buffer, so the
					// loop repeats until every byte has gone out.
					while (audioBuffer.remaining() > 0) {
						if (socketChannel.write(audioBuffer) < 0) {
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (message.startsWith("STARTAUDIO")) {
				// The reply carries the recorder state, or 0 when no recorder could be created
				int errorCode = AudioRecord.STATE_UNINITIALIZED;
				// For example, "STARTAUDIO/44100/1/0" gives sampleRate 44100, audioSource 1 and
				// playback 0; the recorder buffer is the larger of 16384 and the minimum size.
				String[] bits = message.split("/");
				final int sampleRate = Integer.parseInt(bits[1]);
				final int audioSource = Integer.parseInt(bits[2]);
				final int playback = Integer.parseInt(bits[3]);
				int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_IN_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);
				if (minBufferSize != AudioRecord.ERROR &&
					minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
					try {
						int bufferSize = 16384;
						if (minBufferSize >= bufferSize) {
							bufferSize = minBufferSize;
						}
						// A new recorder replaces the one that runs, and its playback
						handleCommand(socketChannel, "STOPAUDIO");
						recorder = new AudioRecord(
								audioSource,
								sampleRate,
								AudioFormat.CHANNEL_IN_STEREO,
								AudioFormat.ENCODING_PCM_16BIT,
								bufferSize);
						// The state is kept for the reply even when the recorder is released, so a
						// client sees why creation failed.
						errorCode = recorder.getState();
						if (errorCode != AudioRecord.STATE_INITIALIZED) {
							recorder.release();
							recorder = null;
						}
					} catch (Exception e) {
						recorder = null;
					}
				}
				if (recorder != null) {
					if (useNativeRecorder) {
						nativeAudioRecordStart(recorder);
					} else {
						recorder.startRecording();
					}
				}
				try {
					sizeBuffer.clear();
					sizeBuffer.order(ByteOrder.nativeOrder());
					sizeBuffer.putInt(errorCode);
					sizeBuffer.flip();
					socketChannel.write(sizeBuffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Playback is set up only when a recorder exists and the fourth field is exactly
				// 1; it goes to the ring stream.
				if (recorder != null && playback == 1) {
					minBufferSize = AudioTrack.getMinBufferSize(
							sampleRate,
							AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT);
					if (minBufferSize != AudioTrack.ERROR &&
						minBufferSize != AudioTrack.ERROR_BAD_VALUE) {
						int bufferSize = 16384;
						if (minBufferSize >= bufferSize) {
							bufferSize = minBufferSize;
						}
						try {
							track = new AudioTrack(
									AudioManager.STREAM_RING,
									sampleRate,
									AudioFormat.CHANNEL_OUT_STEREO,
									AudioFormat.ENCODING_PCM_16BIT,
									bufferSize,
									AudioTrack.MODE_STREAM);
							if (track.getState() != AudioTrack.STATE_INITIALIZED) {
								track.release();
								track = null;
							}
						} catch (Exception e) {
							track = null;
						}
					}
				}
			} else if (message.startsWith("STOPAUDIO")) {
				if (recorder != null) {
					if (useNativeRecorder) {
						nativeAudioRecordStop(recorder);
					} else {
						recorder.stop();
					}
					recorder.release();
					recorder = null;
				}
				if (track != null) {
					track.stop();
					track.release();
					track = null;
				}
			} else if (message.startsWith("STOPSERVER")) {
				running = false;
			}
		}

		/**
		 * Each key is removed from the selected set before it is handled, so a later select call
		 * does not report it twice.
		 */
		private void handleKeys(Set<SelectionKey> keys) throws IOException {
			Iterator<SelectionKey> i = keys.iterator();
			while (i.hasNext()) {
				SelectionKey key = i.next();
				i.remove();
				if (key.isAcceptable()) {
					ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
							.channel();
					SocketChannel socketChannel = serverSocketChannel.accept();
					socketChannel.configureBlocking(false);
					// Accepted clients are made non-blocking and registered for reads on the same
					// selector, so one thread serves all of them.
					socketChannel.register(key.selector(), SelectionKey.OP_READ);
				}
				if (key.isReadable()) {
					SocketChannel socketChannel = (SocketChannel) key.channel();
					commandBuffer.clear();
					int bytesRead;
					try {
						bytesRead = socketChannel.read(commandBuffer);
					} catch (IOException e) {
						bytesRead = -1;
					}
					commandBuffer.flip();
					// End of stream, or a failed read, closes the client; an empty read is skipped
					// with no reply.
					if (bytesRead < 0) {
						socketChannel.close();
					}
					if (bytesRead <= 0) {
						continue;
					}
					// Bytes are decoded with the default charset and trimmed, so a trailing
					// newline is ignored; matching by startsWith also accepts extra text after the
					// command name.
					final String message = new String(commandBuffer.array(), 0, bytesRead);
					handleCommand(socketChannel, message.trim());
				}
			}
		}

		public void run() {
			try {
				selector = Selector.open();
				serverChannel = ServerSocketChannel.open();
				serverChannel.configureBlocking(false);
				InetAddress addr = InetAddress.getByName("127.0.0.1");
				serverChannel.socket().bind(new InetSocketAddress(addr, port));
				serverChannel.register(selector, SelectionKey.OP_ACCEPT);
				running = true;
			} catch (IOException e) {
				e.printStackTrace();
				running = false;
			}
			try {
				while (running) {
					// select blocks until a channel is ready; interrupting the thread wakes it, so
					// the loop rechecks running.
					if (selector.select() > 0) {
						handleKeys(selector.selectedKeys());
					}
					if (recorder == null) {
						// While no recorder exists the loop pauses for a second; an interrupt
						// during this sleep throws, which the generic catch turns into loop exit.
						Thread.sleep(1000);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The listener and every registered client channel are closed before the recorder and
			// track are released.
			try {
				serverChannel.close();
				for (SelectionKey key : selector.keys()) {
					key.channel().close();
				}
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (recorder != null) {
				if (useNativeRecorder) {
					nativeAudioRecordStop(recorder);
				} else {
					recorder.stop();
				}
				recorder.release();
				recorder = null;
			}
			if (track != null) {
				track.stop();
				track.release();
				track = null;
			}
		}
	}

	private native void nativeAudioRecordStart(Object audioRecord);
	private native void nativeAudioRecordStop(Object audioRecord);
}
