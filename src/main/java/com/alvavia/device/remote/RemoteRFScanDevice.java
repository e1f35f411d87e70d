/*
 * Adapts a remote spectral scanner, reached through a Connection built from a requested
 * configuration, to the RFScanDevice interface. The constructor stores a copy of the preferences
 * and connects at once. connect() turns the remote configuration into scan ranges, device info,
 * channels and spike frequencies, and hands the connection the stored frame consumer and desired
 * span. Initialization, range negotiation and scan start first try a quiet reconnect and lock on
 * the instance. The desired span is recomputed from the band-selection preference when preferences
 * change or a connection is made, and is null while disconnected.
 */
package com.alvavia.device.remote;

import com.alvavia.app.AirViewer;
import com.alvavia.device.BasicNamedSpan;
import com.alvavia.device.BasicSpan;
import com.alvavia.device.Channel;
import com.alvavia.device.NamedSpan;
import com.alvavia.device.RFScanDevice;
import com.alvavia.device.RFScanDeviceInfo;
import com.alvavia.device.RFScanRange;
import com.alvavia.device.RssiFrame;
import com.alvavia.device.RssiFrameConsumer;
import com.alvavia.device.Span;
import com.alvavia.util.HzMath;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class RemoteRFScanDevice implements RFScanDevice {
	private final static Logger LOGGER =  Logger.getLogger( RemoteRFScanDevice.class );
	/**
	 * Keyed to the wrapper class, so its per-callback debug output can be switched on apart from
	 * LOGGER.
	 */
	private final static Logger WRAPPER_LOGGER =  Logger.getLogger( LoggingFrameConsumerWrapper.class );
	
	private final RequestedSpectralScannerConfiguration request;
	private Connection connection;

	/**
	 * initialized is set only by initialize() and never cleared; framesStartingInvoked is set when
	 * a scan start notifies the consumer and cleared whenever a consumer is set.
	 */
	private boolean initialized, framesStartingInvoked;
	private RFScanDeviceInfo info;
	private List<Channel> channels;
	/**
	 * Spike frequencies converted to MHz by connect(); nulled by disconnect().
	 */
	private List<Double> spikechannels;
	/**
	 * Built from the remote named spans in their order; element 0 is the fallback span, and
	 * disconnect() leaves this list in place.
	 */
	private List<RFScanRange>listOfRFRanges;
	private Properties preferences;
	/**
	 * Null until connected; otherwise derived from the band-selection preference.
	 */
	private NamedSpan desiredSpan;
	private RssiFrameConsumer frameConsumer;
	private boolean scanning;

	/**
	 * setPreferences runs before connect(), so the desired span is still null here; connect()
	 * recomputes it once the ranges exist. Connection failures propagate to the caller.
	 */
	public RemoteRFScanDevice( final RequestedSpectralScannerConfiguration request, final Properties preferences ) throws UnknownHostException, ConnectException, SocketException, IOException
	{
		this.request = request;
		setPreferences( preferences );
		
		connect();
	}
	
	public RemoteRFScanDevice (final String remoteURI , final Properties preferences) throws UnknownHostException, SocketException, ConnectException, SocketTimeoutException, IOException {
		// Requests protocol version 2 for the given URI.
		this( new BasicRequestedSpectralScannerConfiguration( remoteURI, 2 ) , preferences );
	}
	
	@Override
	public void initialize() {
		synchronized (this) {
			
			//Calling the method so as to set the desired span that may have changes in preferences.
			preferencesChanged(this.preferences);
			
			// connectNoThrow() swallows failures, so the check below decides whether to negotiate;
			// initialized still becomes true when the device stays disconnected.
			if (!isConnected())
				connectNoThrow();
			
			if (isConnected())
				negotiateRange();
			
			initialized = true;
		}
	}
	
	/**
	 * Actually communicate with the RFDevice about what our best span is, and ask the device whose range we should be in.
	 */
	public void negotiateRange() {
		synchronized (this) {
			if (!isConnected())
				connectNoThrow();
			
			if (isConnected())	{
				getConnection().negotiateRange();
			}
		}
	}

	@Override
	public void startScan() {
		synchronized (this) {
			if (!isConnected())
				connectNoThrow();
			
			if (isConnected()) {
				// The consumer gets framesStarting before the remote scan begins; with no consumer
				// the scan still starts.
				if ( frameConsumer != null ) {
					frameConsumer.framesStarting();
					framesStartingInvoked = true;
				}
				
				getConnection().startScan();
				// Only set when a connection exists; a failed reconnect leaves the flag unchanged.
				scanning = true;
			}
		}
	}

	@Override
	public void stopScan() {
		synchronized (this) {
			// Does not reconnect; the flag is cleared even when no connection exists.
			if (isConnected())
				getConnection().stopScan();
			
			scanning = false;
		}
	}
	
	/**
	 * Ten seconds, passed to each consumer that is attached to a connection.
	 */
	private long getUnresponsiveDeviceMaxMillis()
	{
		return 10000L;
	}
	
	@Override
	public synchronized void setFrameConsumer(final RssiFrameConsumer frameConsumer) {
		// A consumer set while disconnected is only stored here, and connect() attaches it later.
		this.frameConsumer = frameConsumer;
		framesStartingInvoked = false;
        // The connection receives a logging wrapper, while the timeout goes straight to the
        // unwrapped consumer.
        if (isConnected() && frameConsumer != null) {
            getConnection().setFrameConsumer(new LoggingFrameConsumerWrapper(frameConsumer));
            frameConsumer.setUnresponsiveDeviceMaxMillis(getUnresponsiveDeviceMaxMillis());
        }
	}

	/**
	 * Logs each callback at debug level and forwards it unchanged; handleFrame returns the
	 * delegate's result.
	 */
	private class LoggingFrameConsumerWrapper implements RssiFrameConsumer{
		
		private final RssiFrameConsumer delegate;
		
		LoggingFrameConsumerWrapper(final RssiFrameConsumer delegate)
		{
			this.delegate = delegate;
		}
		
		@Override
		public void handleFrameNotReady() {
			WRAPPER_LOGGER.debug("RssiFrameConsumer got handleFrameNotReady()");
			delegate.handleFrameNotReady();
		}

		@Override
		public boolean handleFrame(RssiFrame frame) {
			WRAPPER_LOGGER.debug("RssiFrameConsumer got handleFrame(...)");
			return delegate.handleFrame(frame);
		}

		@Override
		public void framesStarting() {
			WRAPPER_LOGGER.debug("RssiFrameConsumer got framesStarting()");
			delegate.framesStarting();
		}

		@Override
		public void setUnresponsiveDeviceMaxMillis(long unresponsiveDeviceMaxMillis) {
			WRAPPER_LOGGER.debug("RssiFrameConsumer got setUnresponsiveDeviceMaxMillis("+unresponsiveDeviceMaxMillis+")");
			delegate.setUnresponsiveDeviceMaxMillis(unresponsiveDeviceMaxMillis);
		}

		@Override
		public void handleStatusMessage(String statusMsg) {
			WRAPPER_LOGGER.debug("RssiFrameConsumer got handleStatusMessage(\""+statusMsg+"\")");
			delegate.handleStatusMessage(statusMsg);
		}
	}
	
	@Override
	public RFScanDeviceInfo getDeviceInfo() {
		// Null while disconnected, even though the field is only cleared by disconnect().
		return isConnected() ? info : null;
	}

	@Override
	public String getPortName() {
		return request.getRemoteURI();
	}
	
	@Override
	public List<Channel> getChannels() {
		return isConnected() ? channels : null;
	}

	@Override
	public void close() {
		disconnect();
		
	}

	@Override
	public void reOpen() {
		// disconnect() clears all connection state first; if reconnecting fails, the device stays
		// disconnected and the error is printed to standard error.
		disconnect();
		connectNoThrow();
	}

	@Override
	public boolean isInitialized() {
		return this.initialized;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName()+"-"+request.getRemoteURI();
	}

	/**
	 * Replaces the connection with a new one from the factory; returns true only when it has a
	 * configuration. Factory exceptions propagate to the caller.
	 */
	private boolean connect() throws UnknownHostException, ConnectException, SocketException, IOException
	{
		synchronized(this)
		{
			connection = ConnectionFactory.createConnection( request );			
			
			if ( null != connection && connection.getConfiguration()!=null ){
				
				listOfRFRanges = new ArrayList<RFScanRange>();
				
				// Every range shares this sample spacing and these sample value bounds.
				long spaceBetweenSamplesHz = connection.getConfiguration().getSpectralScannerConfiguration().getSpaceBetweenSamplesHz();
				int minimumSampleValue = connection.getConfiguration().getSpectralScannerConfiguration().getMinimumSampleValue();
				int maximumSampleValue = connection.getConfiguration().getSpectralScannerConfiguration().getMaximumSampleValue();

				List<NamedSpan> bands = connection.getConfiguration().getSpectralScannerConfiguration().getNamedSpans();
				// Ranges are created in the order of the named spans, and element 0 becomes the
				// default span.
				for( final NamedSpan band : bands )
				{			
					final RFScanRange newRange =  new RFScanRange( band, spaceBetweenSamplesHz, minimumSampleValue, maximumSampleValue );				
					listOfRFRanges.add( newRange );
				}
				info = new RFScanDeviceInfo();
				info.setRfRanges( listOfRFRanges );
				
				// Sets the desired span based on what the user wants if
				// we are now connected
				computeDesiredSpanFromPreferencesAndAvailableNamedSpans();
				
				// Identity and firmware fields are filled after the desired span is computed; they
				// do not affect it.
				info.setDeviceId( connection.getConfiguration().getHardwareSerialNumber() );
				info.setDeviceName( connection.getConfiguration().getHardwareName() );								
				info.setFirmwareBuildDate( connection.getConfiguration().getFirmwareBuildDate() );
				info.setFirmwareVersion( connection.getConfiguration().getFirmwareVersion() );
				info.setHardwareVersion( connection.getConfiguration().getHardwareVersion() );
									
				// Copied into a new list that does not change if the configuration's list does.
				channels = new ArrayList<Channel>( connection.getConfiguration().getSpectralScannerConfiguration().getChannels() );
				
				final List<Long> spikeFrequenciesHz = connection.getConfiguration().getSpectralScannerConfiguration().getSpikeFrequenciesHz();
				spikechannels = new ArrayList<Double>();
				
				for(final long l : spikeFrequenciesHz )
				{
					// Each spike frequency is stored in MHz.
					spikechannels.add( HzMath.Hz_TO_MHz( l ) );
				}
				
				//In the case when the frameconsumer has been created before getting connected.
				
				if (frameConsumer != null) {
                    // Same attachment as setFrameConsumer(), for a consumer stored while
                    // disconnected.
                    getConnection().setFrameConsumer(new LoggingFrameConsumerWrapper(frameConsumer));
                    frameConsumer.setUnresponsiveDeviceMaxMillis(getUnresponsiveDeviceMaxMillis());
                }
					
				// Pushes the span just computed; it is null if the connection reported itself not
				// connected.
				getConnection().setDesiredSpan(desiredSpan);
				
			}
			
			// A configuration-less connection is disconnected and dropped, so isConnected() stays
			// false.
			if ( connection != null && null == connection.getConfiguration())
			{
				// Closes the link before dropping the reference, so a configuration-less
				// connection is not left open.
				connection.disconnect();
				connection = null;
			}
	
			if(connection != null){
				LOGGER.info("Connection: "+connection.toString());
			}
			
			return null!=connection;
		}
	}
	
	/**
	 * Timeouts are swallowed silently and other throwables are printed to standard error. The
	 * boolean from connect() is discarded, so callers must check isConnected().
	 */
	protected void connectNoThrow()
	{
		try
		{
			connect();
		}
		catch ( SocketTimeoutException s)
		{
			// timeouts are silently ignored
		}
		catch ( Throwable t )
		{
			System.err.println( "Printing exception from connectNoThrow()\n" );
			t.printStackTrace( System.err );
		}
	}
	
	private void disconnect()
	{
		synchronized( this )
		{
			// Only a live connection is told to disconnect, but the cached connection data is
			// always cleared; the ranges and desired span stay.
			if ( null != connection && connection.isConnected() )
			{
				connection.disconnect();
			}
			
			connection = null;
			info = null;
			channels = null;
			spikechannels = null;
		}
	}

	public boolean isConnected() {
		// True only when a connection object exists and it reports itself connected.
		return getConnection() != null && getConnection().isConnected();
	}
	
	@Override
	public void preferencesChanged(final Properties preferences) {
		setPreferences(preferences);
	}
	
	private void setPreferences(final Properties preferences)
	{
		// Copies the table, so later edits to the caller's Properties are not seen until
		// preferences change again.
		this.preferences = (Properties) preferences.clone();
		computeDesiredSpanFromPreferencesAndAvailableNamedSpans();
	}
	
	/**
	 * Picks the span in three ways: a "custom: " range, a range label, or the first range. The
	 * result is then sent to the connection and the range is renegotiated.
	 */
	private void computeDesiredSpanFromPreferencesAndAvailableNamedSpans() {
		// Sets the desired span based on what the user wants if
		// we are now connected
		if (isConnected() && connection != null
				&& connection.getConfiguration() != null
				&& connection.getConfiguration().getSpectralScannerConfiguration() != null) {
			List<NamedSpan> bands = connection.getConfiguration()
					.getSpectralScannerConfiguration().getNamedSpans();
			
			final String bandSelectionPropertyName = AirViewer.getBandSelectionPropertyName();
			String bandSelection = (String) preferences.get(bandSelectionPropertyName);
			
			// A missing or empty preference is treated as "default", which selects element 0.
			if ( bandSelection == null || bandSelection.length() == 0 ) {
				bandSelection = "default";
			}
			this.desiredSpan = null;

			if ( bandSelection.startsWith("custom: ") ) { 
				// For "custom: 2400..2483.5", group 1 yields "2400" and group 2 yields "2483.5",
				// and both are converted from MHz to Hz. A value not matching the pattern reaches
				// Double.valueOf unchanged and throws NumberFormatException.
				final String begin = bandSelection.replaceFirst( "custom: ([0-9.]*)[.][.]([0-9.]*)", "$1" ); 
				final String end = bandSelection.replaceFirst( "custom: ([0-9.]*)[.][.]([0-9.]*)", "$2" );
				desiredSpan = new BasicNamedSpan( HzMath.MHz_TO_Hz( Double.valueOf(begin)), HzMath.MHz_TO_Hz( Double.valueOf(end) ), "user-defined span" );
			}  
			else if ( !bandSelection.equals( "default" ) ) {
				// Labels must match exactly, and the first match wins.
				for( final RFScanRange tmp : this.listOfRFRanges ) {
					if ( tmp.getLabel().equals( bandSelection ) ) {
						LOGGER.info( "Desired frequency, " + bandSelection + ", was found: "+tmp );
						desiredSpan = new BasicNamedSpan(tmp);
						break;
					}
				}
				// An unknown label falls back to element 0 and logs a warning.
				if (desiredSpan == null) {
					desiredSpan = new BasicNamedSpan(this.listOfRFRanges.get(0));
					LOGGER.warn("Desired frequency band was not found by name.  Using:" + desiredSpan);
				}
			} 
			else {
				desiredSpan = new BasicNamedSpan(this.listOfRFRanges.get(0));
			}
			
			// Renegotiates at once so a preference change takes effect on a live connection.
			if ( isConnected() ) {
				getConnection().setDesiredSpan(desiredSpan);
				negotiateRange();
			}
		} else {
			LOGGER.debug( "Desired span is set to null.  We are not yet connected." );
			desiredSpan = null;
		}
	}
	
	private Connection getConnection()
	{
		return connection;
	}

	@Override
	public RFScanRange getCurrentRFScanRange() {
		if(isConnected()){
			// Null when disconnected.
			return getConnection().getCurrentRFScanRange();	
		}
		return null;
	}

	@Override
	public Span getMaximumSpan() {
		if(isConnected()){
			return getConnection().getMaximumSpan();
		}
		else return new BasicSpan(0L,0L);
	}
}
