package com.alvavia.device.remote;

import com.alvavia.device.BasicChannel;
import com.alvavia.device.BasicNamedSpan;
import com.alvavia.device.Channel;
import com.alvavia.device.NamedSpan;
import com.alvavia.device.RFScanRange;
import com.alvavia.device.RssiFrameConsumer;
import com.alvavia.device.Span;
import com.alvavia.util.HzMath;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for device connections. It parses the remote URI once at construction and tracks the host
 * configuration, the desired span, the maximum span and the current scan range. A non-null
 * configuration is what counts as connected.
 */
public abstract class AbstractConnection {
	private static final Logger LOGGER = Logger.getLogger(AbstractConnection.class);

	protected final RequestedSpectralScannerConfiguration request;
	protected final int destinationPort;
	protected final String destinationHost;
	protected final String protocolName;

	/*
	 * Some implementations of the connection may want to be able to directly
	 * specify the consumer for which this connection is for.
	 * 
	 * So this is all kept in here so that all connections that wish to go this
	 * way can inherit it from the parent.
	 */
	protected RssiFrameConsumer frameConsumer;

	// The desired span is the span our client wants to have.
	private NamedSpan desiredSpan;

	// The maximum span is the maximum span possible with the device.
	private NamedSpan maximumSpan;

	/*
	 * The configuration of this object is the entire host configuration, with
	 * spectral scanner configuration inside. If and only if we are connected.
	 */
	private HostConfiguration configuration;

	/*
	 * The current contiguous range-segment to scan. If it is null, it isn't
	 * initialized yet.
	 */
	private RFScanRange currentRFScanRange;

	public AbstractConnection(RequestedSpectralScannerConfiguration request) throws MalformedURLException {
		this.request = request;
		destinationPort = getPortFromRemoteURI(request.getRemoteURI());
		destinationHost = getHostFromRemoteURI(request.getRemoteURI());
		protocolName = getProtocolFromRemoteURI(request.getRemoteURI());
	}

	/**
	 * Get the RSSI frame consumer we set with our connection
	 * 
	 * @return The RSSI frame consumer we set with our connection
	 */
	public RssiFrameConsumer getRssiFrameConsumer() {
		return frameConsumer;
	}

	/**
	 * This is primarily a utility function for devices to use. It gives you the
	 * channel number for a certain frequency in Hertz.
	 * 
	 * @param frequencyHz
	 *            The frequency for which you want to retrieve the channel for.
	 * @return The channel number for the frequency
	 */
	protected static long getChannelForFrequencyHz(long frequencyHz) {
		// 5GHz channels are the only channels we know how to compute; 2.4GHz
		// channels are not supported.
		if (frequencyHz >= HzMath.GHz_TO_Hz(5)) {
			// Channels are numbered in 5 MHz steps from 5 GHz. For example, 5180 MHz gives 180 MHz
			// / 5 MHz = 36. Integer division drops any remainder, so 5182 MHz also gives 36.
			return ((frequencyHz - HzMath.GHz_TO_Hz(5)) / HzMath.MHz_TO_Hz(5));
		} else {
			// Anything below 5 GHz throws, so a band that reaches below 5 GHz fails when its
			// channels are listed.
			throw new UnsupportedOperationException("At this point only 5GHz channel numbers are supported.");
		}
	}

	/**
	 * This adds basic channels for a certain named span that is passed to it.
	 * It calculates the center frequency of the channels using the start and
	 * end of the span, and the channel width. It also sets the channel number.
	 * 
	 * @param channels
	 *            The list of channels to add to
	 * @param band
	 *            The band to calculate channels for
	 * @param channelWidthHz
	 *            The channel width in Hz
	 * @param channelSpacingHz
	 *            The channel spacing in Hz
	 */
	protected static void addBasicChannelsForNamedSpan(List<Channel> channels, NamedSpan band, long channelWidthHz,
			long channelSpacingHz) {
		LOGGER.debug("BAND: " + band + " channelWidthHz=" + channelWidthHz + " channelSpacingHz=" + channelSpacingHz);
		long min = band.getBeginHz();
		long max = band.getEndHz();
		// Centers start half a width above the band start and stop once a channel would end past
		// the band end. For example, with 5150–5250 MHz, width 20 and spacing 20, the centers are
		// 5160, 5180, 5200, 5220 and 5240 MHz. Spacing must be positive or the loop never ends. A
		// band narrower than one width adds nothing.
		for (long channel_center_freq_hz = min + channelWidthHz / 2; channel_center_freq_hz <= (max - channelWidthHz
				/ 2); channel_center_freq_hz += channelSpacingHz) {
			channels.add(new BasicChannel(getChannelForFrequencyHz(channel_center_freq_hz), channel_center_freq_hz,
					channelWidthHz));
		}
	}

	/**
	 * Sets the frame consumer for data emanating from the device instance. It
	 * is meant to represent a direct binding between a connection and a
	 * client.
	 * 
	 * @param frameConsumer
	 *            The consumer (client) for these frames
	 */
	public void setFrameConsumer(RssiFrameConsumer frameConsumer) {
		this.frameConsumer = frameConsumer;
	}

	/**
	 * Gets the frame consumer that is currently set
	 * 
	 * @return The frame consumer that is currently set
	 */
	public RssiFrameConsumer getFrameConsumer() {
		return frameConsumer;
	}

	/**
	 * Checks if a presented remote URI meets basic validation requirements
	 * 
	 * @param remoteURI
	 *            The remote uri to check
	 * @throws MalformedURLException
	 *             If the URI you presented was malformed
	 */
	public static void validateRemoteURI(String remoteURI) throws MalformedURLException {
		if (!remoteURI.matches("([^:]*)://([^:]*):([0-9]*)/?(.*)?")) {
			throw new MalformedURLException(
					"URI must follow the form protocol://hostname:port/... but we got " + remoteURI);
		}
	}

	/**
	 * Retrieve the protocol part of the remote URI we are connecting to.
	 * 
	 * @param remoteURI
	 *            The remote uri to check
	 * @return The protocol part of the remote URI we are connecting to.
	 * @throws MalformedURLException
	 *             If the URI you presented was malformed
	 */
	public static String getProtocolFromRemoteURI(String remoteURI) throws MalformedURLException {
		AbstractConnection.validateRemoteURI(remoteURI);
		return remoteURI.replaceFirst("([^:]*)://([^:]*):([0-9]*)/?(.*)?", "$1");
	}

	/**
	 * Retrieve the hostname part of the remote URI we are connecting to.
	 * 
	 * @param remoteURI
	 *            The remote uri to check
	 * @return The hostname part of the remote URI we are connecting to.
	 * @throws MalformedURLException
	 *             If the URI you presented was malformed
	 */
	public static String getHostFromRemoteURI(String remoteURI) throws MalformedURLException {
		AbstractConnection.validateRemoteURI(remoteURI);
		return remoteURI.replaceFirst("([^:]*)://([^:]*):([0-9]*)/?(.*)?", "$2");
	}

	/**
	 * Retrieve the port part of the remote URI we are connecting to.
	 * 
	 * @param remoteURI
	 *            The remote uri to check
	 * @return The port part of the remote URI we are connecting to.
	 * @throws MalformedURLException
	 *             If the URI you presented was malformed
	 */
	public static int getPortFromRemoteURI(String remoteURI) throws MalformedURLException {
		AbstractConnection.validateRemoteURI(remoteURI);
		// An empty port group passes validation but makes Integer.valueOf throw
		// NumberFormatException.
		return Integer.valueOf(remoteURI.replaceFirst("([^:]*)://([^:]*):([0-9]*)/?(.*)?", "$3"));
	}

	/**
	 * Get the destination port of the connection we are currently using...
	 * This is mainly informational.
	 * 
	 * @return The destination port of the current connection
	 */
	public int getDestinationPort() {
		return destinationPort;
	}

	/**
	 * Get the destination host of the connection we are currently using... This
	 * is mainly informational.
	 * 
	 * @return The destination host of the current connection
	 */
	public String getDestinationHost() {
		return destinationHost;
	}

	/**
	 * If you need the current RFScanRange -- the currently negotiated RF range
	 * parameters for frame reception, you can get them with this.
	 * 
	 * @return The range we are currently set to
	 */
	public RFScanRange getCurrentRFScanRange() {
		return currentRFScanRange;
	}

	/**
	 * The method to get the current configuration, which holds static
	 * information about the device. It is null while not connected.
	 * 
	 * @return The filled in configuration class
	 */
	public HostConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Find the named span by range. Sometimes, it is important to figure out if
	 * you are wanting to arrange your range to point to an already defined,
	 * named span, or be unnamed.
	 * 
	 * @param range
	 *            The range to search with
	 * @return The matching named span, or null if none matches
	 */
	public NamedSpan findNamedSpanByRange(Span range) {
		// Requires a configuration. Calling this while disconnected throws NullPointerException.
		// The first span with an equal range wins.
		Iterator<NamedSpan> iterator = getConfiguration().getSpectralScannerConfiguration().getNamedSpans().iterator();
		while (iterator.hasNext()) {
			NamedSpan candidate = iterator.next();
			if (candidate.spanEquals(range)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Find a certain span and if we do not find one, instead of returning null
	 * we create a new Named span for the range. This is convenient so that we
	 * do not have to worry about null return values.
	 * 
	 * @param range
	 *            The range to search with
	 * @param labelIfNotFound
	 *            The label for the new span if none matches
	 */
	public NamedSpan findOrCreateNamedSpanByRange(Span range, String labelIfNotFound) {
		// Same lookup as findNamedSpanByRange. The fallback span is not added to the
		// configuration.
		Iterator<NamedSpan> iterator = getConfiguration().getSpectralScannerConfiguration().getNamedSpans().iterator();
		while (iterator.hasNext()) {
			NamedSpan candidate = iterator.next();
			if (candidate.spanEquals(range)) {
				return candidate;
			}
		}
		return new BasicNamedSpan(range, labelIfNotFound);
	}

	/**
	 * This is how clients set the span they desire. In the case of clients that
	 * use predetermined spans, they should set just that -- a predetermined
	 * span. In the case of the user defined span, and if our host
	 * configuration is not null, we check and if we find that the span has the
	 * same range as one of the spans that host has defined, we use that span
	 * directly.
	 * 
	 * @param desiredSpan
	 *            The span you wish to observe (if possible to)
	 */
	public void setDesiredSpan(Span desiredSpan) {
		// A NamedSpan is kept as given, even if it lies outside the maximum span. Only
		// setConfiguration clips it later.
		if (desiredSpan instanceof NamedSpan) {
			this.desiredSpan = (NamedSpan) desiredSpan;
		} else {
			// Without a configuration there are no host spans to match against, so the range is
			// only wrapped.
			if (getConfiguration() != null) {
				this.desiredSpan = findNamedSpanByRange(desiredSpan);
				if (this.desiredSpan == null) {
					this.desiredSpan = new BasicNamedSpan(desiredSpan, "user-defined span");
				}
			} else {
				this.desiredSpan = new BasicNamedSpan(desiredSpan, "user-defined span");
			}
		}
	}

	/**
	 * Computes the widest span the device can observe. Uses the minimum and
	 * maximum frequencies of the scanner if both are known (not -1), otherwise
	 * the outer bounds of all named spans.
	 * 
	 * @param configuration
	 *            The host configuration to compute from
	 * @return A span labeled "maximum range"
	 */
	protected static NamedSpan computeMaximumSpan(HostConfiguration configuration) {
		SpectralScannerConfiguration ssc = configuration.getSpectralScannerConfiguration();
		// These are sentinels of +1000 GHz and -1000 GHz, so the first named span always replaces
		// both. With no named spans the result stays inverted, with its begin above its end.
		long minimumFrequencyHz = 1L * HzMath.GHz_TO_Hz(1000.0);
		long maximumFrequencyHz = -1L * HzMath.GHz_TO_Hz(1000.0);
		// -1 on either bound means unknown, and then the named spans decide both bounds.
		if (ssc.getMinimumFrequencyHz() != -1L && ssc.getMaximumFrequencyHz() != -1L) {
			minimumFrequencyHz = ssc.getMinimumFrequencyHz();
			maximumFrequencyHz = ssc.getMaximumFrequencyHz();
		} else {
			Iterator<NamedSpan> iterator = configuration.getSpectralScannerConfiguration().getNamedSpans().iterator();
			while (iterator.hasNext()) {
				NamedSpan band = iterator.next();
				if (band.getBeginHz() < minimumFrequencyHz) {
					minimumFrequencyHz = band.getBeginHz();
				}
				if (band.getEndHz() > maximumFrequencyHz) {
					maximumFrequencyHz = band.getEndHz();
				}
			}
		}
		return new BasicNamedSpan(minimumFrequencyHz, maximumFrequencyHz, "maximum range");
	}

	/**
	 * The span the client wants to observe.
	 * 
	 * @return The desired span, labeled "user-defined span" if it did not match
	 *         a span of the host
	 */
	public final NamedSpan getDesiredSpan() {
		return desiredSpan;
	}

	/**
	 * The widest span observable with this connection.
	 * 
	 * @return The maximum observable range, set once a configuration is set.
	 */
	public final NamedSpan getMaximumSpan() {
		return maximumSpan;
	}

	/**
	 * Limit a value
	 *
	 * @param value
	 * @param limits
	 * @return the limited value
	 */
	private long limitValue(long value, NamedSpan limits) {
		// Clamps into [begin, end]. With limits 5000–6000 MHz, 4900 becomes 5000 and 6100 becomes
		// 6000.
		if (value < limits.getBeginHz())
			value = limits.getBeginHz();
		if (value > limits.getEndHz())
			value = limits.getEndHz();
		return value;
	}

	/**
	 * Limits a range between two limits
	 *
	 * @param desired
	 *            The desired range to use.
	 * @return A valid range within the limits given.
	 */
	private NamedSpan limitRange(NamedSpan desired, NamedSpan limits) {
		return new BasicNamedSpan(limitValue(desiredSpan.getBeginHz(), limits), limitValue(desiredSpan.getEndHz(), limits),
				desired.getLabel());
	}

	/**
	 * Sets the host configuration, which marks the connection as connected.
	 * It also computes the maximum span and clips the desired span to it,
	 * falling back to the first band of the host.
	 * 
	 * @param configuration
	 *            The configuration for the host we are currently using.
	 */
	protected void setConfiguration(HostConfiguration configuration) {
		// The maximum span must be computed before the desired span is clipped to it.
		this.configuration = configuration;
		if (configuration != null) {
			maximumSpan = computeMaximumSpan(configuration);
			if (desiredSpan != null) {
				desiredSpan = limitRange(desiredSpan, maximumSpan);
				// A clip that leaves an empty or inverted span counts as no wish at all, and the
				// default is used instead.
				if (desiredSpan.getBeginHz() >= desiredSpan.getEndHz()) {
					desiredSpan = null;
				}
			}
			if (desiredSpan == null) {
				// default to the first band
				desiredSpan = new BasicNamedSpan(configuration.getSpectralScannerConfiguration().getNamedSpans().get(0));
			}
		}
		// The range is always reset, on connect and on disconnect alike, so a range negotiated for
		// an earlier configuration is never reused.
		setCurrentRFScanRange(null);
	}

	/**
	 * Check if this connection has a configuration.
	 * 
	 * @return If we are connected properly.
	 */
	public boolean isConnected() {
		return getConfiguration() != null;
	}

	/**
	 * Sets the currently selected range.
	 * 
	 * @param range
	 */
	protected void setCurrentRFScanRange(RFScanRange range) {
		currentRFScanRange = range;
	}

	/**
	 * Retrieves an RFScanRange object for a given Span.
	 *
	 * @param span
	 *            The span to use when getting the RFScanRange object.
	 * @param labelIfNotFound
	 *            The label to use when creating the RFScanRange object.
	 * @return The RFScanRange object for the given span.
	 */
	protected RFScanRange getRangeForSpan(Span span, String labelIfNotFound) {
		NamedSpan namedSpan = findOrCreateNamedSpanByRange(span, labelIfNotFound);
		// Requires a configuration. The sample spacing and the sample value limits come from the
		// scanner, and only the span varies.
		return new RFScanRange(namedSpan, getConfiguration().getSpectralScannerConfiguration().getSpaceBetweenSamplesHz(),
				getConfiguration().getSpectralScannerConfiguration().getMinimumSampleValue(),
				getConfiguration().getSpectralScannerConfiguration().getMaximumSampleValue(), namedSpan.toString());
	}

}
