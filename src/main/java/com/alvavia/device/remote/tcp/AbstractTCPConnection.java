package com.alvavia.device.remote.tcp;

import com.alvavia.device.Span;
import com.alvavia.device.remote.AbstractConnection;
import com.alvavia.device.remote.Connection;
import com.alvavia.device.remote.HostConfiguration;
import com.alvavia.device.remote.RequestedSpectralScannerConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The AbstractTCPConnection type implements the basic funcionality of a
 * connection to a remote host via a TCP/IP socket. It arbitrates the
 * connect/disconnect/reconnect operations and runs a timer which, while
 * scanning, either polls for frames or receives them, depending on the
 * subclass. Subclasses implement the protocol messages themselves.<br>
 * <br>
 * 
 * @see AbstractConnection
 * @see Connection
 * 
 */
public abstract class AbstractTCPConnection
									extends AbstractConnection
									implements Connection {

	/** The TCP/IP socket used by this connection for communication. */
	protected Socket socket;

	/** A buffer wrapping the socket's java.io.InputStream instance. */
	protected BufferedReader reader;

	/** A buffer wrapping the socket's java.io.OutputStream instance. */
	protected BufferedWriter writer;

	/**
	 * The java.util.Timer instance used for getting to the next piece of
	 * sequential data from the remote host....
	 */
	private java.util.Timer timer;

	/**
	 * ...but especially the TimerTask which continuously polls for additional
	 * data from the remote host.
	 */
	private java.util.TimerTask polling_task;

	/**
	 * Whether or not we're waiting for new scans.
	 */
	private boolean scanning;

	/**
	 * The AbstractTCPConnection constructor connects to the requested
	 * host.<br>
	 * <br>
	 * 
	 * @param requestedConfiguration
	 * @throws SocketTimeoutException
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public AbstractTCPConnection(
									RequestedSpectralScannerConfiguration requestedConfiguration
	)
				throws
					UnknownHostException,
					SocketTimeoutException,
					IOException {
		super( requestedConfiguration );
		this.connect();
	}

	/**
	 * The connect method is what actually establishes the socket connection
	 * represented by the {@link AbstractTCPConnection}. It does nothing if a
	 * socket is already open.
	 * 
	 * @return whether a socket is open
	 * @throws SocketTimeoutException
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	protected boolean connect()
								throws
									UnknownHostException,
									SocketTimeoutException,
									IOException {
		boolean connected = false;
		synchronized( this ) {
			// An already open socket is kept as is, so calling connect again has no effect.
			if( socket == null ) {
				InetAddress addr = InetAddress.getByName( getDestinationHost() );
				SocketAddress sockaddr = new InetSocketAddress(
																addr,
																getDestinationPort() );
				// Create an unbound socket
				Socket newsocket = new Socket();

				// This method will block no more than 15 seconds.
				// If the timeout occurs, SocketTimeoutException is thrown.
				newsocket.connect( sockaddr, 15000 );
				// Reader and writer are set only together with the socket, so a non-null socket
				// always has both streams.
				if( newsocket.isConnected() ) {
					socket = newsocket;
					reader = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
					writer = new BufferedWriter( new OutputStreamWriter( socket.getOutputStream() ) );
				}
			}
			connected = socket != null;
		}
		return connected;
	}

	/**
	 * @return the configuration already known, without asking the remote host
	 */
	public HostConfiguration getConfigurationNoConnect() {
		synchronized( this ) {
			if( super.getConfiguration() != null )
				return super.getConfiguration();
			else
				return null;
		}
	}

	@Override
	public boolean isConnected() {
		// Unsynchronized read; a concurrent disconnect may make the answer stale immediately.
		return socket != null;
	}

	/**
	 * @see com.alvavia.device.remote.AbstractConnection#getConfiguration()
	 */
	@Override
	public HostConfiguration getConfiguration() {
		synchronized( this ) {
			if( super.getConfiguration() != null )
				return super.getConfiguration();
			else
				if( null != reader && null != writer )
					return sendConnectionRequest(
													reader,
													writer );

				else
					return null;
		}
	}

	protected boolean reconnectNoThrow() {
		try {
			reconnect();
		} catch( Throwable e ) {
			// Any failure, including unknown host or timeout, is reported only as false.
			return false;
		}
		return this.isConnected();
	}

	protected void reconnect()
								throws UnknownHostException,
								SocketTimeoutException,
								IOException {
		// Disconnect comes first so connect sees a null socket and opens a new one.
		disconnect();
		connect();
	}

	/**
	 * AbstractTCPConnection extends AbstractConnection and overrides the
	 * disconnect() method in order to disconnect the underlying TCP socket (if
	 * it's connected), clear the scan range and configuration, and stop the
	 * polling timer.
	 */
	@Override
	public void disconnect() {
		synchronized( this ) {
			try {
				if( socket != null ) {
					socket.close();
				}
			} catch( IOException e ) { /* eat it */
			}
			// The fields are cleared even if close failed, so the connection always counts as
			// disconnected afterwards.
			socket = null;
			reader = null;
			writer = null;
			this.setCurrentRFScanRange( null );
			this.setConfiguration( null );
			// Stopping the timer here keeps polling tasks from using the cleared reader and
			// writer.
			destroyTimer();
		}
	}

	/**
	 * @return the maximum time, in milliseconds, that receiveFrames is given
	 *         on each timer run
	 */
	public long getMaxReceiveTimeMS() {
		return 500;
	}

	/**
	 * @see com.alvavia.device.remote.AbstractConnection#negotiateRange()
	 */
	public void negotiateRange() {
		boolean oldScanning = false;
		synchronized( this ) {
			if( !isConnected() )
				if( !this.connectNoThrow() )
					return;

			oldScanning = scanning;
			// Scanning is turned off while the range message is exchanged so the polling task does
			// not read replies meant for it; the previous state is restored afterwards.
			scanning = false;
			sendNegotiateRangeMessage( reader, writer );
			scanning = oldScanning;
		}
	}

	/**
	 * @see com.alvavia.device.remote.Connection#startScan()
	 */
	public void startScan() {
		// We should make sure we're connected here, and reconnect if necessary.
		synchronized( this ) {
			if( !isConnected() )
				if( !this.connectNoThrow() )
					return;

			// Scanning is set before the timer starts, so the first run, scheduled with no delay,
			// already polls or receives.
			scanning = true;
			sendStartScanMessage( reader, writer );

			restartTimer();
		}
	}

	public void restartTimer() {
		synchronized( this ) {
			destroyTimer();
			timer = new java.util.Timer(
										"RemoteRFScanDevice Polling Timer",
										true );
			polling_task = new java.util.TimerTask() {
				public void run() {
					// The task stays scheduled but does nothing while scanning is false; stopScan
					// therefore does not cancel the timer. The flag and the streams are read under
					// the lock that negotiateRange and disconnect hold while they change them.
					synchronized( AbstractTCPConnection.this ) {
						if( scanning )
							if( isPollingConnection() )
								requestFrame(
												reader,
												writer );

							else
								receiveFrames(
												reader,
												writer,
												getMaxReceiveTimeMS() );
					}
				}
			};

			timer.scheduleAtFixedRate(
										polling_task,
										0,
										getInterval() );
		}
	}

	private void destroyTimer() {
		synchronized( this ) {
			if( polling_task != null ) {
				polling_task.cancel();
				polling_task = null;
			}
			if( timer != null ) {
				timer.cancel();
				timer = null;
			}
		}
	}

	protected abstract HostConfiguration sendConnectionRequest(
																BufferedReader reader,
																BufferedWriter writer
	);

	protected abstract void receiveFrames(
											BufferedReader reader,
											BufferedWriter writer,
											long maxReceiveTimeMS
	);

	/**
	 * @param reader
	 * @param writer
	 */
	protected abstract void requestFrame(
											BufferedReader reader,
											BufferedWriter writer
	);

	/**
	 * @param reader
	 * @param writer
	 */
	protected abstract boolean sendNegotiateRangeMessage(
															BufferedReader reader,
															BufferedWriter writer
	);

	/**
	 * @param reader
	 * @param writer
	 */
	protected abstract boolean sendStartScanMessage(
													BufferedReader reader,
													BufferedWriter writer
	);

	/**
	 * @param reader
	 * @param writer
	 */
	protected abstract boolean sendStopScanMessage(
													BufferedReader reader,
													BufferedWriter writer
	);

	protected abstract boolean isPollingConnection();

	/**
	 * @return the polling timer interval, in milliseconds
	 */
	protected abstract int getInterval();

	public boolean isScanning() {
		return scanning;
	}

	/**
	 * @see com.alvavia.device.remote.AbstractConnection#setDesiredSpan(com.alvavia.device.Span)
	 */
	@Override
	public void setDesiredSpan( Span desiredSpan ) {
		boolean restartScan = false;
		// A running scan is stopped before the span changes and restarted afterwards so the remote
		// host gets the new range.
		if( isConnected() && isScanning() ) {
			stopScan();
			restartScan = true;
		}
		super.setDesiredSpan( desiredSpan );
		if( restartScan )
			startScan();
	}

	protected boolean connectNoThrow() {
		try {
			return this.connect();
		} catch( Throwable e ) {
			return false;
		}
	}

	/**
	 * @see com.alvavia.device.remote.Connection#stopScan()
	 */
	@Override
	public void stopScan() {
		// Connects first if needed so the stop message can still be sent; if that fails the
		// scanning flag is left unchanged.
		if( !this.isConnected() ) {
			if( !this.connectNoThrow() )
				return;
		}
		synchronized( this ) {
			scanning = false;
			sendStopScanMessage(
									reader,
									writer );
		}
	}

	protected long getMessageReponseTimeoutMS() {
	    return 2000;
	}

	public String toString() {
		if( null != this.getConfiguration() )
			return getClass().getName() + " with " + this.getConfiguration().toString();
		else
			return super.toString();
	}
}
