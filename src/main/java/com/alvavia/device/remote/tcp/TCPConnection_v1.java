/*
 * Speaks a line-based text protocol with a remote spectral scanner over TCP, filling in the
 * request and polling hooks of AbstractTCPConnection. Each request is written by processOutput and
 * answered through processInput, which reads lines until one with the expected prefix arrives or
 * the timeout passes, routing every line through processMessage to a per-type handler. The
 * configuration handler builds the host and scanner configuration from a 20-field comma record,
 * and the frame handler filters repeated frames by sequence number, passes the rest to the
 * consumer and adapts the polling interval returned by getInterval. Request/response pairs run
 * under the object's monitor so one exchange cannot interleave with another.
 */
package com.alvavia.device.remote.tcp;

import com.alvavia.device.BasicChannel;
import com.alvavia.device.BasicNamedSpan;
import com.alvavia.device.BasicSpan;
import com.alvavia.device.Channel;
import com.alvavia.device.NamedSpan;
import com.alvavia.device.RssiFrameConsumer;
import com.alvavia.device.RssiFrameImpl;
import com.alvavia.device.Span;
import com.alvavia.device.remote.BasicHostConfiguration;
import com.alvavia.device.remote.BasicSpectralScannerConfiguration;
import com.alvavia.device.remote.Connection;
import com.alvavia.device.remote.HostConfiguration;
import com.alvavia.device.remote.RequestedSpectralScannerConfiguration;
import com.alvavia.util.HzMath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class TCPConnection_v1  extends AbstractTCPConnection implements Connection {

	private static final Logger LOGGER = Logger.getLogger(TCPConnection_v1.class);

	private int debug_throttling = 0;

	/**
	 * The initial_fps property becomes a period in milliseconds, for example 25 fps gives 1000/25
	 * = 40 ms, while 60 fps gives 16 ms and is raised to the 20 ms floor; values outside 1..999
	 * leave the default 100 ms.
	 */
	public TCPConnection_v1(RequestedSpectralScannerConfiguration request) throws UnknownHostException, SocketTimeoutException, IOException {
		super(request);
		String s_initial_fps = System.getProperty("com.alvavia.device.remote.initial_fps");
		if (s_initial_fps != null) {
			int initial_fps = 10;
			try {
				initial_fps = Integer.valueOf(s_initial_fps);
				if (initial_fps > 0 && initial_fps < 1000) {
					requestedInterval = 1000 / initial_fps;
					if(requestedInterval <= 20) {
						requestedInterval = 20;
					}
					interval = requestedInterval;
				}
			}
			catch (NumberFormatException x) {
				System.err.println("Invalid property value: com.alvavia.device.remote.initial_fps=" + s_initial_fps);
			}
		}
		// A level above 0 prints every interval change to stderr, and a level above 1 also prints
		// each duplicate and dropped frame.
		String s_debug_throttling = System.getProperty("com.alvavia.device.remote.throttling_debug_level");
		if (s_debug_throttling != null) {
			try {
				debug_throttling = Integer.valueOf(s_debug_throttling);
			}
			catch (NumberFormatException x) {
				System.err.println("Invalid property value: com.alvavia.device.remote.throttling_debug_level=" + s_debug_throttling);
			}
		}
	}

	/**
	 * Sends the desired span's bounds converted from MHz to Hz and waits for the SCAN RANGE reply,
	 * whose handler stores the negotiated range; a null desired span throws before anything is
	 * sent.
	 */
	@Override
	protected boolean sendNegotiateRangeMessage(BufferedReader in, BufferedWriter out) {
		/* Send request with the current configuration's desired span. */
		Span desiredSpan = getDesiredSpan();
		if (desiredSpan == null) {
			throw new IllegalStateException("No desired span when starting scan.");
		}
		StringBuffer buf = new StringBuffer();
		buf.append("REQUEST RANGE: ");
		buf.append(HzMath.MHz_TO_Hz(desiredSpan.getBeginMHz()));
		buf.append(",");
		buf.append(HzMath.MHz_TO_Hz(desiredSpan.getEndMHz()));
		boolean result = false;
		synchronized (this) {
			processOutput(in, out, buf.toString());
			result = processInput(in, out, "SCAN RANGE", getMessageReponseTimeoutMS());
			/* Reset the frame counter. */
			last_frame_sequence_number = Long.MIN_VALUE;
		}
		return result;
	}

	@Override
	protected boolean sendStartScanMessage(BufferedReader in, BufferedWriter out) {
		boolean result = false;
		synchronized (this) {
			processOutput(in, out, "START SCAN: ");
			result = processInput(in, out, "RESULT", getMessageReponseTimeoutMS());
		}
		return result;
	}
	
	@Override
	protected boolean sendStopScanMessage(BufferedReader in, BufferedWriter out) {
		boolean result = false;
		synchronized (this) {
			processOutput(in, out, "STOP SCAN: ");
			result = processInput(in, out, "RESULT", getMessageReponseTimeoutMS());
		}

		return result;
	}

	/**
	 * The returned configuration is whatever processConfigurationMessage last stored through
	 * setConfiguration, so a missing or unparseable reply leaves the previously stored state in
	 * place.
	 */
	@Override
	protected HostConfiguration sendConnectionRequest(BufferedReader in, BufferedWriter out) {
		synchronized (this) {
			processOutput(in, out, "CONNECT: ");
			processInput(in, out, "CONFIGURATION", getMessageReponseTimeoutMS());
		}
		return super.getConfigurationNoConnect();
	}

	/**
	 * Every RESULT reply counts as success, so start and stop succeed whenever a RESULT line
	 * arrives before the timeout.
	 */
	protected boolean processResultMessage(String message)
	{
		return true;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each connection parses with its own instance.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

	/**
	 * An unparseable date is printed and replaced with the current time, so one bad timestamp does
	 * not fail the whole configuration.
	 */
	protected Date parseDate(String input)
	{
		try {
			return dateFormat.parse(input);
		} catch (ParseException x) {
			x.printStackTrace();
			return new Date();
		}
	}

	/**
	 * Expects exactly 20 comma fields with "1" first; any exception while parsing subfields, such
	 * as a band with fewer than three parts or a non-numeric value, is caught, the fields are
	 * dumped to stderr and false is returned.
	 */
	protected boolean processConfigurationMessage(String message)
	{
		String data = null;
		String[] values = null;

		try {
			data = stripPrefix(message);

			values = data.split(",", 0);

			// split with limit 0 drops trailing empty strings, so a record whose last fields are
			// empty yields fewer than 20 values and is rejected.
			if (values.length == 0 || !values[0].equals("1") || values.length != 20) {
				throw new IllegalArgumentException("Format of v1 configuration is invalid: \"" + data + "\"");
			}

			//Frequency Bands: 
				List<NamedSpan> frequencyBands = new ArrayList<NamedSpan>();
			  	// Field 13 holds "~"-separated bands, each "begin|end|name"; for example
			  	// "100|200|A~300|400|B" yields two bands, and empty entries are skipped.
			  	String[] frequencyBandValues = values[13].split("~", 0);
			  	
			  	if (values[13].length() > 0 && frequencyBandValues.length > 0) 
			  	{
		  			for(int i = 0;i < frequencyBandValues.length; i++)
			  		{
				  		if(frequencyBandValues[i].length() > 0){
				  			String[] bandParameters = frequencyBandValues[i].split("\\|", 0);
				  			frequencyBands.add(new BasicNamedSpan(Long.valueOf(bandParameters[0]), Long.valueOf(bandParameters[1]), bandParameters[2]));
				  		}
					}
			  	}
			  	
				List<Channel> channels = new ArrayList<Channel>();

			  	// Field 15 holds "~"-separated channels of three "|"-separated numbers each, and
			  	// field 16 a "~"-separated list of spike frequencies.
			  	if(values[15].length() > 0) {
				  	String[] channelValues = values[15].split("~", 0);
				  	if(channelValues.length > 0) {
				  		for(int i = 0;i < channelValues.length; i++){
					  		if(channelValues[i].length() > 0){
					  			String[] channelParameters = channelValues[i].split("\\|", 0);
					  			channels.add(new BasicChannel(Long.valueOf(channelParameters[0]), Long.valueOf(channelParameters[1]), Long.valueOf(channelParameters[2])));
					  		}
						}						
				  	}
			  	}				
			  	
				List<Long> spikeFrequenciesHz = new ArrayList<Long>();
				if(values[16].length() > 0) {
					String[] spikeFrequenciesHzValues = values[16].split("~", 0);
					for (int i = 0; i < spikeFrequenciesHzValues.length; i++){
						spikeFrequenciesHz.add(Long.valueOf(spikeFrequenciesHzValues[i]));
					}				
				}

			  // Note that field 19 is passed before field 18, and the unit strings and the last
			  // two numbers are fixed here rather than read from the record.
			  setConfiguration(new BasicHostConfiguration(			  			
			  			Long.valueOf(values[0]),
			  			values[1],
			  			parseDate(values[2]),
			  			values[3],
			  			values[4],
			  			values[5],
			  	  		values[6],
			  			
			  	  	new BasicSpectralScannerConfiguration(
					  	values[7],
					  	values[8],
					  	Integer.valueOf(values[9]),
					  	values[10],
					  	values[11],
					  	parseDate(values[12]),
			  			frequencyBands,
			  			Long.valueOf(values[14]),
			  			channels,
			  			spikeFrequenciesHz,
			  			Integer.valueOf(values[17]),
			  			"dBm",
			  			"dBm - detected power per carrier",
			  			Integer.valueOf(values[19]),
			  			Integer.valueOf(values[18]),
			  			0, 
			  			20000000
			  		)
			  	));
		}
		catch (Throwable t) {
			t.printStackTrace(System.err);
			if (values != null && values.length > 0) {
				System.err.println("[Values (length " + values.length + ")]");
				for (int number = 0; number < values.length; number++) {
					System.err.println("[" + number + "] = " + values[number]);
				}
			}
			return false;
		}
		// A successful configuration restores the requested interval and clears all frame
		// tracking, so throttling starts afresh.
		interval = requestedInterval;
		lastFrameTSms = 0;
		last_frame_sequence_number = Long.MIN_VALUE;
		number_of_duplicate_frames = 0;
		number_of_dropped_frames = 0;
		return true;
	}

	/**
	 * Long.MIN_VALUE marks that no frame has been seen since the last configuration or range
	 * negotiation.
	 */
	private long last_frame_sequence_number = Long.MIN_VALUE;
	/**
	 * Zero means no previous frame time, which disables interval adaptation for the next frame.
	 */
	private long lastFrameTSms = 0;
	
	/**
	 * Both counters count events since the last accepted frame and drive the throttling decision.
	 */
	private int number_of_duplicate_frames = 0;
	private int number_of_dropped_frames = 0;
	
	/**
	 * The flag blocks a decrease right after an increase, and the two timestamps keep successive
	 * changes at least 2000 ms apart.
	 */
	private boolean last_was_increase = false;
	private long last_increase_ts = System.currentTimeMillis();
	private long last_decrease_ts = System.currentTimeMillis();

	/**
	 * Messages look like "FRAME: seq,s1,s2,..."; with no consumer the frame is only logged, but
	 * its arrival time is still recorded.
	 */
	protected boolean processFrameMessage(String message) {
		Date newTS = new Date();
		RssiFrameConsumer consumer = getRssiFrameConsumer();
		if (consumer != null) {

			// An exact repeat of the last sequence number is a duplicate and is reported to the
			// consumer as not ready.
			if (message.startsWith("FRAME: " + last_frame_sequence_number + ",")) {
				number_of_duplicate_frames++;
				consumer.handleFrameNotReady();
			}
			else if (last_frame_sequence_number == Long.MIN_VALUE) {
				String data = stripPrefix(message);
				String[] sampleValues = data.split(",", 0);
				last_frame_sequence_number = Long.valueOf(sampleValues[0]);
				number_of_duplicate_frames++;
				consumer.handleFrameNotReady();
			}
			else {

			int elapsed_ms = (int)(newTS.getTime() - lastFrameTSms);

			String data = stripPrefix(message);
			String[] sampleValues = data.split(",", 0);
			long new_sequence_number = Long.valueOf(sampleValues[0]);

			LOGGER.debug("Received FRAME with " + sampleValues.length + " samples.");
			
			// A sequence number at most 100 behind the last counts as a duplicate; a larger step
			// back is taken as restarted numbering, so with last 500, 450 is a duplicate but 3 is
			// accepted.
			if (new_sequence_number < last_frame_sequence_number && last_frame_sequence_number - new_sequence_number <= 100) {
				number_of_duplicate_frames++;
				consumer.handleFrameNotReady();
				if (debug_throttling > 1) {
					System.err.println("Got duplicate frame [DUP=" + number_of_duplicate_frames + " DROP=" + number_of_dropped_frames + " MS=" + elapsed_ms + "]");
				}
			}
			else {
				last_frame_sequence_number = new_sequence_number;

				// Index 0 is the sequence number, so samples start at index 1.
				List<Integer> frame = new ArrayList<Integer>(sampleValues.length);
				for (int i = 1; i < sampleValues.length; i++) {
					int v = Integer.valueOf(sampleValues[i]);
					frame.add(v);
				}

				RssiFrameImpl airviewFrame = new RssiFrameImpl();
				airviewFrame.setReceivedTimestamp(newTS);
				airviewFrame.setFrame(frame);

				// Frames are delivered only while scanning, but the sequence number and throttling
				// still advance when not scanning.
				if(isScanning()) {
					if (!consumer.handleFrame(airviewFrame)) {
						number_of_dropped_frames++;
						if (debug_throttling > 1) {
							System.err.println("Got dropped frame [DUP=" + number_of_duplicate_frames + " DROP=" + number_of_dropped_frames + " MS=" + elapsed_ms + "]");
						}
					}
				}

				/* Adapt the polling interval: shorten it while frames arrive cleanly,
				 * lengthen it when duplicates or drops show up. */
				if (lastFrameTSms != 0) {
					// Shortens the interval only when there were no duplicates or drops, the last
					// change was not an increase, 2000 ms passed since both the last increase and
					// decrease, and the frame came within the interval; the step is 40 ms, or 10
					// ms near the requested value, e.g. requested 100: 150 becomes 110, then 110
					// becomes 100.
					if (number_of_dropped_frames <= 1 && number_of_duplicate_frames <= 1) {
						if (!last_was_increase 
								&& newTS.getTime() - last_increase_ts >= 2000
								&& newTS.getTime() - last_decrease_ts >= 2000
								&& number_of_duplicate_frames + number_of_dropped_frames <= 0 
								&& elapsed_ms <= interval) {
							int old = interval;
							if (interval - 40 < requestedInterval) {
								interval -= 10;
							}
							else {
								interval -= 40;
							}
							if(interval <= 20) {
								interval = 20;
							}
							if (old != interval) {
								if (debug_throttling > 0) {
									System.err.println("--- " + old + "=>" + interval + " [DUP=" + number_of_duplicate_frames + " DROP=" + number_of_dropped_frames + " MS=" + elapsed_ms + "]");
								}
								last_was_increase = false;
								last_decrease_ts = System.currentTimeMillis();
								restartTimer();
							}
						}
						else {
							// A single duplicate or drop, or a held-off decrease, only clears the
							// increase flag and leaves the interval unchanged.
							last_was_increase = false;
						}
					}
					else {
						// More than one duplicate or drop lengthens the interval: with interval
						// 100, an 80 ms gap gives 130, a 200 ms gap gives 150, and a 120 ms gap
						// gives 120; a gap equal to the interval changes nothing.
						int old = interval;

						if (interval != elapsed_ms) {
							if (elapsed_ms < old) {
								interval = old + 30;
							}
							else if (elapsed_ms - old > 50) {
								interval = old + 50;
							}
							else {
								interval = elapsed_ms;
							}
							if(interval <= 20) {
								interval = 20;
							}
							if (old != interval) {
								if (debug_throttling > 0) {
									System.err.println("+++ " + old + "=>" + interval + " [DUP=" + number_of_duplicate_frames + " DROP=" + number_of_dropped_frames + " MS=" + elapsed_ms + "]");
								}
								last_was_increase = true;
								last_increase_ts = System.currentTimeMillis();
								restartTimer();
							}
						}
					}
				}
				// Counters restart after every accepted frame, whether or not the interval
				// changed.
				number_of_duplicate_frames = 0;
				number_of_dropped_frames = 0;
			}
			
			}
		}
		else {
			LOGGER.debug("Received a frame when we have no frame consumer.  Dropping frame.");
		}
		// Updated for every frame message, duplicates included, so elapsed_ms measures the gap
		// between any two frame messages.
		lastFrameTSms = newTS.getTime();
		return true;
	}

	/**
	 * Returning false ends a receiveFrames loop when the unknown line is the one processInput
	 * returns on.
	 */
	protected boolean processUnknownMessage(String message) {
		LOGGER.error("Discarding unrecognized message: \"" + message + "\".");
		return false;
	}
	
	/**
	 * Returns the text after the first ": ", e.g. "SCAN RANGE: 1,2" gives "1,2".
	 */
	private static String stripPrefix(String message) {
		return message.substring(message.indexOf(": ") + ": ".length());
	}
	
	/**
	 * The two values are the negotiated begin and end, in the same units as the REQUEST RANGE
	 * message.
	 */
	protected boolean processScanRangeMessage(String message) {
		String data = stripPrefix(message);
		String[] scanRange = data.split(",", 0);
		setCurrentRFScanRange(getRangeForSpan(new BasicSpan(Long.valueOf(scanRange[0]), Long.valueOf(scanRange[1])), "negotiated range"));
		return true;
	}

	protected boolean processStatusMessage(String message) {
		RssiFrameConsumer c = getRssiFrameConsumer();
		if (c != null) {
			c.handleStatusMessage(stripPrefix(message));
		}
		else {
			LOGGER.debug("Received \"" + message + "\" while consumer was null.  Cannot propagate status message.");
		}
		return true;
	}
	
	/**
	 * Prefixes are matched with their trailing ": ", so a line must carry the exact type label to
	 * reach its handler.
	 */
	protected boolean processMessage(String message) {
		boolean result = false;
		if (message.startsWith("FRAME: ")) {
			result = processFrameMessage(message);
		}
		else if (message.startsWith("CONFIGURATION: ")) {
			result = processConfigurationMessage(message);
		}
		else if (message.startsWith("STATUS: ")) {
			result = processStatusMessage(message);
		}
		else if (message.startsWith("RESULT: ")) {
			result = processResultMessage(message);
		}
		else if (message.startsWith("SCAN RANGE: ")) {
			result = processScanRangeMessage(message);
		}
		else {
			result = processUnknownMessage(message);
		}
		return result;
	}
	
	/**
	 * Polls in.ready() with Thread.yield rather than blocking; lines of other types are still
	 * handled on the way, so a STATUS arriving while awaiting RESULT reaches the consumer. Returns
	 * false on a closed socket, null reader, I/O error or timeout.
	 */
	protected boolean processInput(BufferedReader in, BufferedWriter out, String expectedMessageType, long timeoutMS) {
		/* Reads and processes lines until a message of the expected type (or any
		 * message, if none is given) arrives or the timeout elapses. Returns the
		 * processing result of that message. */
		boolean result = false;
		long start = System.currentTimeMillis();
		if ((socket != null && socket.isConnected() && in != null) ) {
			while(System.currentTimeMillis() - start < timeoutMS) {
				try {
					if (in != null && in.ready()) {
						String input = in.readLine();
						if (input != null) {
							if (expectedMessageType == null || input.startsWith(expectedMessageType + ": ")) {
								result = processMessage(input);
								break;
							}
							processMessage(input);
						}
					}
				} catch (IOException e) {
					System.err.println("Printing exception from processInput(...)\n");
					e.printStackTrace(System.err);
					result = false;
					break;
				}
				Thread.yield();
			}
			/* If we timed out... */
			if (System.currentTimeMillis() - start >= timeoutMS) {
				LOGGER.debug("WARNING: Timed out waiting for " + expectedMessageType + " response.  Waited " + (System.currentTimeMillis() - start) + "ms. (timeout is " + timeoutMS + ").");
			}
		}
		else {
			return false;
		}
		return result;
	}
	
	/**
	 * The request carries the last seen sequence number, which is Long.MIN_VALUE before any frame
	 * has arrived.
	 */
	@Override protected void requestFrame(BufferedReader in, BufferedWriter out) {
		synchronized (this) {
			if (socket != null && socket.isConnected()) {
				processOutput(in, out, "GET FRAME: " + last_frame_sequence_number);
				processInput(in, out, "FRAME", getMessageReponseTimeoutMS());
			}
		}
	}
	
	/**
	 * Keeps reading any message type until one fails to process, a read times out, or
	 * maxDurationMS has passed since the start.
	 */
	@Override
	protected void receiveFrames(BufferedReader in, BufferedWriter out, long maxDurationMS) {
		long start = System.currentTimeMillis();
		while (processInput(in, out, null, getMessageReponseTimeoutMS()) && System.currentTimeMillis() - start < maxDurationMS);
	}

	@Override
	protected boolean isPollingConnection() {
		return true;
	}

	/**
	 * Appends a newline and flushes each message; any I/O failure triggers reconnectNoThrow and
	 * returns false.
	 */
	protected boolean processOutput(BufferedReader in, BufferedWriter out, String message) {
		try {
			if (socket == null || !socket.isConnected() || message == null || out == null) {
				return false;
			}
			else {
				if (message != null) {
					out.write(message + "\n");
				}
				out.flush();
			}
			return true;
		} catch (SocketException e) {
			reconnectNoThrow();
			return false;
		} catch (IOException e) {
			reconnectNoThrow();
			return false;
		} catch (NullPointerException e) {
			reconnectNoThrow();
			return false;
		}
	}
	
	/**
	 * Default 100 ms period; decreases step in smaller amounts once they would pass below this
	 * value.
	 */
	private int requestedInterval = 100;
	/**
	 * Current polling period reported by getInterval; restartTimer is called whenever the frame
	 * handler changes it.
	 */
	private int interval = requestedInterval;

	@Override
	protected int getInterval() {
		return interval;
	}
}
