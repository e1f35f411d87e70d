package com.alvavia.device.remote.sim;

import com.alvavia.device.BasicNamedSpan;
import com.alvavia.device.Channel;
import com.alvavia.device.NamedSpan;
import com.alvavia.device.RssiFrameImpl;
import com.alvavia.device.Span;
import com.alvavia.device.remote.AbstractConnection;
import com.alvavia.device.remote.BasicHostConfiguration;
import com.alvavia.device.remote.BasicSpectralScannerConfiguration;
import com.alvavia.device.remote.Connection;
import com.alvavia.device.remote.HostConfiguration;
import com.alvavia.device.remote.RemoteRFScanDevice;
import com.alvavia.device.remote.RequestedSpectralScannerConfiguration;
import com.alvavia.device.remote.SpectralScannerConfiguration;
import com.alvavia.util.HzMath;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The SimulatedConnection type implements a simulated version of the
 * Connection type. Instead of attempting to contact a remote host via some
 * network connection, it simulates a sine wave; this functionality exists
 * mainly to simulate an instance of Connection during testing. <br>
 * <br>
 * 
 * @see AbstractConnection
 * @see Connection
 * @see Channel
 * 
 */
public class SimulatedConnection
			extends AbstractConnection
			implements Connection {
	private static final Logger LOGGER = Logger.getLogger( RemoteRFScanDevice.class );
	private Timer timer;
	private List<Integer> lastReceivedFrame;

	private double MINIMUM_FREQUENCY_MHz = 5000d;
	private double MAXIMUM_FREQUENCY_MHz = 6000d;

	/**
	 * @param requestedConfiguration
	 * @param config
	 * @throws MalformedURLException
	 */
	public SimulatedConnection(
								RequestedSpectralScannerConfiguration requestedConfiguration,
								HostConfiguration config ) throws MalformedURLException {
		super( requestedConfiguration );
		setConfiguration( config );
		// The maximum span is only known once the configuration is set, so this must follow
		// setConfiguration.
		setDesiredSpan( this.getMaximumSpan() );
	}

	public SimulatedConnection(
								RequestedSpectralScannerConfiguration requestedConfiguration
	)
				throws MalformedURLException {
		// The configuration is built locally by connect(), so no network access happens here
		// despite the declared MalformedURLException.
		this( requestedConfiguration, connect( requestedConfiguration ) );
	}

	/**
	 * Builds the simulated host configuration, with a single 5180-5300 MHz
	 * band split into 40 MHz channels.
	 */
	public static HostConfiguration connect( RequestedSpectralScannerConfiguration requestedConfiguration ) {
		NamedSpan by5Ghz = new BasicNamedSpan(
									HzMath.GHz_TO_Hz( 5.0 ),
									HzMath.GHz_TO_Hz( 5.15 ),
									"5000-5150 MHz" );

		NamedSpan unii_low = new BasicNamedSpan(
										HzMath.GHz_TO_Hz( 5.15 ),
										HzMath.GHz_TO_Hz( 5.25 ),
										"U-NII Low" );

		NamedSpan unii_mid = new BasicNamedSpan(
										HzMath.GHz_TO_Hz( 5.25 ),
										HzMath.GHz_TO_Hz( 5.35 ),
										"U-NII Mid" );

		NamedSpan unii_mid_or_low = new BasicNamedSpan(
												HzMath.GHz_TO_Hz( 5.35 ),
												HzMath.GHz_TO_Hz( 5.47 ),
												"5350-5470 MHz" );

		NamedSpan unii_worldwide = new BasicNamedSpan(
											HzMath.GHz_TO_Hz( 5.47 ),
											HzMath.GHz_TO_Hz( 5.725 ),
											"U-NII Worldwide" );

		NamedSpan unii_upper = new BasicNamedSpan(
										HzMath.GHz_TO_Hz( 5.725 ),
										HzMath.GHz_TO_Hz( 5.825 ),
										"U-NII Upper" );

		NamedSpan by5Ghz_upper = new BasicNamedSpan(
											HzMath.GHz_TO_Hz( 5.825 ),
											HzMath.GHz_TO_Hz( 6.0 ),
											"5825-6000 MHz" );

		NamedSpan by5200_5240_5280_only = new BasicNamedSpan(
											HzMath.GHz_TO_Hz( 5.18 ),
											HzMath.GHz_TO_Hz( 5.3 ),
											"5180-5300 MHz" );

		List<NamedSpan> frequencyBands = new ArrayList<NamedSpan>();
		frequencyBands.add( by5200_5240_5280_only );

		List<Channel> channels = new ArrayList<Channel>();
		for( NamedSpan span : frequencyBands ) {
			addBasicChannelsForNamedSpan(
											channels,
											span,
											HzMath.MHz_TO_Hz( 40 ),
											HzMath.MHz_TO_Hz( 5 ) );
		}

		// return the simulated SpectralScannerConfiguration
		SpectralScannerConfiguration scannerSettings =
														new BasicSpectralScannerConfiguration(
																								"Rocket M5",
																								"SN#123456",
																								0,
																								"Rocket M5 rev 6",
																								"UBNT Spectral Analysis Module v1.0 alpha",
																								new Date(),
																								frequencyBands,
																								312500,
																								channels,
																								new ArrayList<Long>(),
																								-100,
																								"dbm",
																								"dBm - detected power per carrier",
																								0,
																								-115,
																								HzMath.MHz_TO_Hz( 5000 ),
																								HzMath.MHz_TO_Hz( 6000 ) );

		return new BasicHostConfiguration( 2,
											"v1.0 alpha",
											new Date(),
											"R1",
											"Rocket M5",
											"testmachine.example",
											"00:11:22:33:44:55",
											scannerSettings );
	}

	private void destroyTimer() {
		synchronized( this ) {
			if( timer != null ) {
				timer.cancel();
				timer = null;
			}
		}
	}

	private java.util.Timer newTimer() {
		synchronized( this ) {
			destroyTimer();
			timer = new Timer(
								"RemoteRFScanDevice Polling Timer",
								true );
		}
		return timer;
	}

	/**
	 * Builds the simulated sine-wave frame on first use, then rotates it by
	 * one sample on every call.
	 */
	private List<Integer> fetchNextFrame() {
		// Locks on the RemoteRFScanDevice class rather than this instance, so all simulated
		// connections share one lock while building and rotating their frames.
		synchronized( RemoteRFScanDevice.class ) {
			// The frame is built for the span desired at that time; setDesiredSpan clears it.
			if( lastReceivedFrame == null ) {
				lastReceivedFrame = new LinkedList<Integer>();
				double phase = 0;

				LOGGER.debug( "minFreqMHz=" + this.getDesiredSpan().getBeginMHz() + " maxFreqMHz="
						+ this.getDesiredSpan().getEndMHz() + " spacingHz="
						+ this.getConfiguration().getSpectralScannerConfiguration().getSpaceBetweenSamplesHz() );

				// One sample per spacing step from begin up to but not including the end; a
				// spacing of zero would loop forever.
				for( long f = this.getDesiredSpan().getBeginHz(); 
						f < this.getDesiredSpan().getEndHz(); 
						f += this.getConfiguration().getSpectralScannerConfiguration().getSpaceBetweenSamplesHz() ) {
					// Maps sin(phase) in [-1, 1] to |sin*100 - 100| in [0, 200], scales by
					// minimum/-200 and negates. With a minimum of -115, sin = 1 gives 0 and sin =
					// -1 gives -115.
					int sample = (int) Math.round( Math.abs( (Math.sin( phase ) * 100) - 100 )
							* (this.getConfiguration().getSpectralScannerConfiguration().getMinimumSampleValue() / -200d) ) * -1;
					// Zero is turned into -1 so every sample is strictly negative.
					if( sample == 0 ) {
						sample = -1;
					}
					// Any sample above the maximum is clamped to one below it.
					if( sample > this.getConfiguration().getSpectralScannerConfiguration().getMaximumSampleValue() ) {
						LOGGER.error( "VALUE IS TOO HIGH!  Got " + sample + " but maximum is "
								+ this.getConfiguration().getSpectralScannerConfiguration().getMaximumSampleValue() );
						sample = this.getConfiguration().getSpectralScannerConfiguration().getMaximumSampleValue() - 1;
					}
					lastReceivedFrame.add( sample );
					// Phase is advanced in radians but reset at 180, so the wave runs many periods
					// before the reset.
					phase += 0.2;
					if( phase > 180 ) {
						phase = 0;
					}
				}
			}
			// Moves the first sample to the end, so successive frames shift the wave by one
			// sample; the rotation runs on every call, including the first.
			lastReceivedFrame.add( lastReceivedFrame.remove( 0 ) );
		}
		// Returns the shared list itself; callers that keep it must copy it, as
		// sendNewSimulatedFrame does.
		return lastReceivedFrame;
	}

	private void sendNewSimulatedFrame() {
		synchronized( this ) {
			// With no consumer the frame is not rotated either, so the wave pauses until one is
			// registered.
			if( this.getFrameConsumer() == null )
				return;

			fetchNextFrame();

			RssiFrameImpl rssiFrame = new RssiFrameImpl();
			rssiFrame.setReceivedTimestamp( new Date() );
			// A copy is handed over so the next rotation does not change a frame the consumer
			// already holds.
			rssiFrame.setFrame( new ArrayList<Integer>( lastReceivedFrame ) );
			this.getFrameConsumer().handleFrame( rssiFrame );
		}
	}

	/**
	 * @see com.alvavia.device.remote.Connection#stopScan()
	 */
	public void stopScan() {
		synchronized( this ) {
			destroyTimer();
		}
	}

	/**
	 * The SimulatedConnection has no device to negotiate a range with, so this
	 * does nothing.
	 * 
	 * @see com.alvavia.device.remote.AbstractConnection#negotiateRange()
	 */
	public void negotiateRange() {
		// Do nothing here.
		return;
	}

	/**
	 * The startScan method starts a daemon timer which hands a new simulated
	 * frame to the registered frame consumer every getInterval() milliseconds.
	 * <br>
	 * <br>
	 * 
	 * @see com.alvavia.device.remote.Connection#startScan()
	 */
	public void startScan() {
		synchronized( this ) {
			// newTimer cancels any running timer first, so repeated startScan calls never leave
			// two timers delivering frames.
			java.util.Timer timer = newTimer();

			timer.scheduleAtFixedRate( new TimerTask() {
				public void run() {
					sendNewSimulatedFrame();
				}
			}, 0, getInterval() );
		}
	}

	/**
	 * @see com.alvavia.device.remote.Connection#disconnect()
	 */
	public void disconnect() {
		destroyTimer();
	}

	/**
	 * @return the interval between simulated frames, in milliseconds
	 */
	protected int getInterval() {
		return 100;
	}

	/**
	 * @see com.alvavia.device.remote.AbstractConnection#setDesiredSpan(com.alvavia.device.Span)
	 */
	public void setDesiredSpan( Span desiredSpan ) {
		super.setDesiredSpan( desiredSpan );
		// The frame is built for the desired span, so the next one is built for the new span.
		synchronized( this ) {
			lastReceivedFrame = null;
		}
		// Without a connection there is no range to derive, so the current range is cleared.
		if( !isConnected() )
			this.setCurrentRFScanRange( null );
		else
			this.setCurrentRFScanRange(
										this.getRangeForSpan(
																getDesiredSpan(),
																"negotiated range" )
			);
	}
}
