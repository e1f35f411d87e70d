/*
 * Acts as the client side of a line-based text protocol to a remote spectral scanner. Each request
 * is written as a "TYPE: args" line, and replies are read line by line and dispatched on their
 * prefix. Connecting yields a CONFIGURATION reply, which is parsed into host and scanner
 * configuration for protocol 1 or 2. Range negotiation, start and stop each send one request and
 * wait for the matching reply, handling any other messages that arrive meanwhile. Frames are
 * pulled with GET FRAME carrying the last seen sequence number, and repeated or dropped frames
 * drive an adaptive polling interval exposed through getInterval.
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

public class TCPConnection_v2 extends AbstractTCPConnection implements Connection
{
    private static final Logger LOGGER = Logger.getLogger(TCPConnection_v2.class);
    
    /**
     * Console verbosity for the throttling logic: above 0 prints every interval change, above 1
     * also prints each duplicate and dropped frame.
     */
    private int debug_throttling = 0;
    
    /**
     * Target poll interval in milliseconds. The default of 100 corresponds to 10 frames per
     * second. The decrease logic uses it to pick its step size, and a successful configuration
     * restores interval to it.
     */
    private int requestedInterval = 100;
    /**
     * Current adaptive poll interval in milliseconds, returned by getInterval. It never goes below
     * 20 ms.
     */
    private int interval = requestedInterval;

	/**
	 * Reads two optional system properties after the superclass constructor has run. A non-numeric
	 * value prints a message and keeps the default.
	 */
	public TCPConnection_v2(RequestedSpectralScannerConfiguration request) throws UnknownHostException, SocketTimeoutException, IOException
	{
		super(request);

        String s_initial_fps = System.getProperty("com.alvavia.device.remote.initial_fps");
        if (s_initial_fps != null)
        {
            int initial_fps = 10;
            
            try {
                initial_fps = Integer.valueOf(s_initial_fps);
                // Rates of 1000 or more are ignored and the 100 ms default stays. For example, 25
                // fps gives 1000 / 25 = 40 ms.
                if (initial_fps < 1000) {
                    requestedInterval = 1000 / initial_fps;
                    // Caps the rate at 50 fps. For example, 60 fps gives 1000 / 60 = 16 ms, which
                    // is raised to 20.
                    if (requestedInterval <= 20) {
                         requestedInterval = 20;
                    }
                    
                    interval = requestedInterval;
                }
                
            } catch (NumberFormatException x) {
                System.err.println("Invalid property value: com.alvavia.device.remote.initial_fps=" + s_initial_fps);
            }
        }
        
        
        String s_debug_throttling = System.getProperty("com.alvavia.device.remote.throttling_debug_level");
        if (s_debug_throttling != null) {
            try {
                debug_throttling = Integer.valueOf(s_debug_throttling);
            } catch (NumberFormatException x) {
                System.err.println("Invalid property value: com.alvavia.device.remote.throttling_debug_level=" + s_debug_throttling);
            }
        }
	}

	@Override
	protected boolean sendNegotiateRangeMessage(BufferedReader in, BufferedWriter out)
	{
		// The span is read before the monitor is taken, and its begin and end are passed through
		// HzMath.MHz_TO_Hz into the request line.
		Span s = getDesiredSpan();
		if (s == null)
			throw new IllegalStateException("No desired span when starting scan.");

		StringBuffer buf = new StringBuffer();
		buf.append("REQUEST RANGE: ");
		buf.append(HzMath.MHz_TO_Hz(s.getBeginMHz()));
		buf.append(",");
		buf.append(HzMath.MHz_TO_Hz(s.getEndMHz()));

		boolean result = false;

		synchronized (this)
		{
			// Writing the request and waiting for its reply under this object's monitor keeps the
			// other synchronized request methods from interleaving their own lines in the same
			// exchange. The SCAN RANGE reply is applied by processScanRangeMessage.
			processOutput(in, out, buf.toString());
			result = processInput(in, out, "SCAN RANGE", getMessageReponseTimeoutMS());

			// Marks the sequence as unsynchronized, so processFrameMessage treats the next frame
			// after the range change only as a seed for the counter.
			last_frame_sequence_number = Long.MIN_VALUE;
		}

		return result;
	}

	@Override
	protected boolean sendStartScanMessage(BufferedReader in, BufferedWriter out)
	{
		boolean result = false;

		synchronized (this)
		{
			// Returns true only if a RESULT line arrives within the reply timeout. Its content is
			// ignored by processResultMessage.
			processOutput(in, out, "START SCAN: ");
			result = processInput(in, out, "RESULT", getMessageReponseTimeoutMS());
		}

		return result;
	}

	@Override
    protected boolean sendStopScanMessage(BufferedReader in, BufferedWriter out)
    {
        boolean result = false;

        synchronized (this)
        {
            processOutput(in, out, "STOP SCAN: ");
            result = processInput(in, out, "RESULT", getMessageReponseTimeoutMS());
        }

        return result;
    }

	@Override
	protected HostConfiguration sendConnectionRequest(BufferedReader in, BufferedWriter out)
	{
		synchronized (this)
		{
			processOutput(in, out, "CONNECT: ");
			// Waits up to a fixed 15 seconds for CONFIGURATION, which processConfigurationMessage
			// parses. Whether it arrived is not checked here.
			processInput(in, out, "CONFIGURATION", 15000);
		}

		// The value comes from getConfigurationNoConnect, read after the exchange, and not from
		// the reply handling.
		return getConfigurationNoConnect();
	}

    /**
     * Always true, so any RESULT reply counts as success for start and stop.
     */
    protected boolean processResultMessage(String message)
    {
        // Do nothing...
        return true;
    }

	/**
	 * SimpleDateFormat is not thread safe, so each connection parses with its own instance, only
	 * from parseDate.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

    /**
     * Expects the layout that java.util.Date.toString produces. On a parse failure it prints the
     * stack trace and returns the current time, so a bad date never fails the configuration.
     */
    protected Date parseDate(String input)
    {
        try
        {
            return dateFormat.parse(input);
        }
        catch (ParseException x)
        {
            x.printStackTrace();
            return new Date();
        }
    }


    /**
     * Parses a comma-separated configuration. Field 0 selects protocol 1 (20 fields) or 2 (24
     * fields). Any exception, such as a bad number or a missing sub-field, is caught below, dumps
     * the fields and returns false without touching the throttling state.
     */
    protected boolean processConfigurationMessage(String message)
    {
        String data = null;
        String values[] = null;

        try
        {
            data = stripPrefix(message);
            // With limit 0, split drops trailing empty strings. A configuration whose last fields
            // are empty therefore has fewer entries and fails the length check.
            values = data.split(",", 0);

            // Only reachable when the data is made up entirely of commas; an empty string splits
            // into one empty element.
            if (values.length == 0) {
                throw new IllegalArgumentException("Length of configuration is invalid: \"" + data + "\"");
            } else if (values[0].equals("1")) {   // Protocol v1
                if (values.length != 20) {
                    throw new IllegalArgumentException("Format of v1 configuration is invalid: \"" + data + "\"");
                }
                
            } else if (values[0].equals("2")) {   // Protocol v2
                if (values.length != 24) {
                    throw new IllegalArgumentException("Format of v2 configuration is invalid: \"" + data + "\"");
                }
                
            } else { // Unsupported protocol
                throw new IllegalArgumentException("Unsupported protocol version: " + values[0]);
            }

            List<NamedSpan> frequencyBands = new ArrayList<NamedSpan>();
            // Field 13 holds "~"-separated bands, each "begin|end|name", with the two bounds
            // parsed as longs. Empty band entries are skipped.
            String[] frequencyBandValues = values[13].split("~", 0);
            
            if (values[13].length() > 0 && frequencyBandValues.length > 0)
            {
                for (int i = 0; i < frequencyBandValues.length; i++)
                {
                    if (frequencyBandValues[i].length() > 0)
                    {
                        String[] bandParameters = frequencyBandValues[i].split("\\|", 0);
                        frequencyBands.add(new BasicNamedSpan(Long.valueOf(bandParameters[0]), Long.valueOf(bandParameters[1]),
                                bandParameters[2]));
                    }
                }
            }

            // Field 15 holds "~"-separated channels, each three "|"-separated longs. An empty
            // field leaves the list empty.
            List<Channel> channels = new ArrayList<Channel>();
            String[] channelValues = null;
            
            if (values[15].length() > 0)
            {
                channelValues = values[15].split("~", 0);
                
                if (channelValues.length > 0)
                {
                    for (int i = 0; i < channelValues.length; i++)
                    {
                        if (channelValues[i].length() > 0)
                        {
                            String[] channelParameters = channelValues[i].split("\\|", 0);
                            
                            channels.add(new BasicChannel(Long.valueOf(channelParameters[0]), Long.valueOf(channelParameters[1]), Long.valueOf(channelParameters[2])));
                        }
                    }
                }
            }

            // Field 16 holds "~"-separated spike frequencies, each parsed as a long. Here an empty
            // entry between separators makes Long.valueOf throw.
            List<Long> spikeFrequenciesHz = new ArrayList<Long>();
            String[] spikeFrequenciesHzValues = null;
            
            if (values[16].length() > 0)
            {
                spikeFrequenciesHzValues = values[16].split("~", 0);	// Spike frequencies
                
                for (int i = 0; i < spikeFrequenciesHzValues.length; i++)
                {
                    spikeFrequenciesHz.add(Long.valueOf(spikeFrequenciesHzValues[i]));
                }
            }
                        
            if (values[0].equals("2"))	// Protocol 2
            {
                // In v2, fields 18 and 19 are strings. Field 20 is the minimum and 21 the maximum
                // sample value, hence the swapped order in the argument list. Fields 22 and 23 are
                // frequency bounds converted with HzMath.MHz_TO_Hz.
                this.setConfiguration(new BasicHostConfiguration(
                    Long.valueOf(values[0]), // Protocol
                    values[1],
                    parseDate(values[2]),    // Time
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
                        frequencyBands,      // Frequency bands
                        Long.valueOf(values[14]),
                        channels,            // Channels
                        spikeFrequenciesHz,  // Spike frequencies
                        Integer.valueOf(values[17]),
                        values[18],
                        values[19],
                        Integer.valueOf(values[21]),      // Maximum sample value
                        Integer.valueOf(values[20]),      // Minimum sample value
                        HzMath.MHz_TO_Hz(Long.valueOf(values[22])),      // Minimum frequency
                        HzMath.MHz_TO_Hz(Long.valueOf(values[23]))       // Maximum frequency
                )));
            }
            else if (values[0].equals("1"))	// Protocol 1
            {
                // v1 carries the minimum sample value in field 18 and the maximum in 19. Unit,
                // format and frequency bounds are fixed values.
                this.setConfiguration(new BasicHostConfiguration(
                    Long.valueOf(values[0]), // Protocol
                    values[1],
                    parseDate(values[2]),    // Time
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
                        frequencyBands,      // Frequency bands
                        Long.valueOf(values[14]),
                        channels,            // Channels
                        spikeFrequenciesHz,  // Spike frequencies
                        Integer.valueOf(values[17]),
                        "dBm",             // Sample unit (hard-coded for v1)
                        "dBm - detected power per carrier",         // Sample format
                        Integer.valueOf(values[19]),  // Maximum sample value
                        Integer.valueOf(values[18]),  // Minimum sample value
                        0,                 // Minimum frequency (hard-coded for v1)
                        20000000             // Maximum frequency (hard-coded for v1)
                )));
                
            } else {
                System.err.println("Unexpected protocol version: " + values[0]);
            }
            
        }
        catch (Throwable t)
        {
            // Prints every field with its index so the failing position can be found.
            t.printStackTrace(System.err);
            
            if (values != null && values.length > 0)
            {
                System.err.println("[Values (length " + values.length + ")]");
                for (int i = 0; i < values.length; i++) {
                    System.err.println("[" + i + "] = " + values[i]);
                }
            }
            
            return false;
        }

        // After a good configuration, throttling starts again from the requested rate. The
        // sequence is unsynchronized and no earlier frame time is known.
        interval = requestedInterval;
        lastFrameTSms = 0;
        last_frame_sequence_number = Long.MIN_VALUE;
        number_of_duplicate_frames = 0;
        number_of_dropped_frames = 0;
        
        return true;
    }

	/**
	 * Frame-tracking state shared by processFrameMessage, requestFrame and the configuration and
	 * range handlers. Long.MIN_VALUE means no frame has been seen since the last reset.
	 */
	private long last_frame_sequence_number = Long.MIN_VALUE;
	private long lastFrameTSms = 0;
	private int number_of_duplicate_frames = 0;
	private int number_of_dropped_frames = 0;
	private boolean last_was_increase = false;
	/**
	 * Both timestamps start at construction. Because a decrease needs 2 seconds since each of
	 * them, the first decrease can come no earlier than 2 seconds after the connection object is
	 * built.
	 */
	private long last_increase_ts = System.currentTimeMillis();
	private long last_decrease_ts = System.currentTimeMillis();
	
	/**
	 * Always returns true. Without a consumer, the message is only logged and only the timestamp
	 * below is updated.
	 */
	protected boolean processFrameMessage(String message)
	{
		// Handles a frame and adapts the poll interval based on duplicate and dropped frames.
		
		Date newTS = new Date();
		
		RssiFrameConsumer consumer = getRssiFrameConsumer();
		if (consumer != null)
		{
			// A textual prefix match against the last sequence number detects an exact repeat
			// without parsing. For example, with last number 42, "FRAME: 42,-90,..." counts as a
			// duplicate.
			if (message.startsWith("FRAME: " + last_frame_sequence_number + ","))
			{
				// We got the same frame. Don't build a frame or add it, just count it as a duplicate.
                number_of_duplicate_frames++;
                consumer.handleFrameNotReady();
			}
			else
            {
                // Long.MIN_VALUE is the "unsynchronized" marker set by range negotiation and
                // configuration; the first frame only seeds the counter with its value, as if it
                // had been consumed, and is discarded, counted as a duplicate.
                if (last_frame_sequence_number == Long.MIN_VALUE)
                {
                    // First frame after (re)negotiation: only synchronize the sequence number.
                    String data = stripPrefix(message);
                    String sampleValues[] = data.split(",", 0);
                    // This frame's samples are discarded and it is counted as a duplicate, so the
                    // counters include it when the next accepted frame is checked.
                    last_frame_sequence_number = Long.valueOf(sampleValues[0]);
                    
                    number_of_duplicate_frames++;
                    consumer.handleFrameNotReady();
                }
                else
                {
                    // Time since the previous FRAME message of any kind, including duplicates,
                    // because lastFrameTSms is updated at the end of every call.
                    int elapsed_ms =(int)(newTS.getTime() - lastFrameTSms); 

                    String data = stripPrefix(message);
                    String sampleValues[] = data.split(",", 0);

                    // The first sample value is the frame counter
                    long new_sequence_number = Long.valueOf(sampleValues[0]);

                    LOGGER.debug("Received FRAME with " + sampleValues.length + " samples.");
                    
                    // Only a frame up to 100 numbers behind counts as stale. For example, with
                    // last 500, frame 450 is a duplicate, while frame 300 (200 behind) is accepted
                    // and resets the counter to 300.
                    if (new_sequence_number < last_frame_sequence_number && (last_frame_sequence_number - new_sequence_number) <= 100)
                    {
                        // We got an older frame, treat it as a duplicate.
                        number_of_duplicate_frames++;
                        consumer.handleFrameNotReady();

                        if (debug_throttling > 1) {
                            System.err.println("Got duplicate frame [DUP=" + number_of_duplicate_frames + " DROP=" + number_of_dropped_frames + " MS=" + elapsed_ms + "]");
                        }
                    }
                    else
                    {
                        last_frame_sequence_number = new_sequence_number;

                        // Stays true unless some sample exceeds the configured minimum. This
                        // includes a frame that carries only its sequence number.
                        boolean drop_frame_with_all_minimums = true;
                        int minimum_value = getConfiguration().getSpectralScannerConfiguration().getMinimumSampleValue();

                        List<Integer> frame = new ArrayList<Integer>(sampleValues.length);

                        // Index 0 is the sequence number, so samples start at 1.
                        for (int i = 1; i < sampleValues.length; i++)
                        {
                            int v = Integer.valueOf(sampleValues[i]);

                            frame.add(v);

                            if (v > minimum_value)
                            {
                                drop_frame_with_all_minimums = false;
                            }
                        }
                        
                        RssiFrameImpl airviewFrame = new RssiFrameImpl();
                        
                        airviewFrame.setReceivedTimestamp(newTS);
                        airviewFrame.setFrame(frame);
                        
                        // Frames with only minimum values, or frames the consumer rejects, count as dropped.
                        // This is only counted while scanning.
                        if (this.isScanning() && (drop_frame_with_all_minimums || !consumer.handleFrame(airviewFrame)))
                        {
                            // Counted only while scanning, for all-minimum frames or when the
                            // consumer returns false. Through short-circuiting, handleFrame is
                            // called only while scanning and only for frames that are not all
                            // minimums.
                            number_of_dropped_frames++;
                            
                            if (debug_throttling > 1) {
                                System.err.println("Got dropped frame [DUP=" + number_of_duplicate_frames + " DROP=" + number_of_dropped_frames + " MS=" + elapsed_ms + "]");
                            }
                        }
                        
                        // Do not put any code that takes time (like logging, console output etc) below here - it messes up the timings!

                        if (lastFrameTSms != 0) // Otherwise it is the first time we process a frame and only lastFrameTSms will be set 
                        {
                            // If we have more than 1 dropped or duplicate frame, increase the interval!
                            if (number_of_dropped_frames > 1 || number_of_duplicate_frames > 1)
                            {
                                // Raises the interval, never lowers it here. With an interval of
                                // 100: elapsed 80 gives 130 (step +30); elapsed 180 is 80 over, so
                                // it is capped at 150 (+50); elapsed 130 is 30 over, so the
                                // interval takes 130.
                                int old = interval;
                                
                                if (interval != elapsed_ms)
                                {
                                    if (elapsed_ms < old) {
                                        interval = old + 30;
                                    } else {
                                        if (elapsed_ms - old > 50) {
                                            interval = old + 50;
                                        } else {
                                            interval = elapsed_ms;
                                        }
                                    }
                                    
                                    // Keeps the floor of 20 ms, equal to 50 fps.
                                    if (interval <= 20)
                                    {
                                        interval = 20;
                                    }
                                    
                                    if (old != interval)
                                    {
                                        if (debug_throttling > 0) {
                                            System.err.println("+++ " + old + "=>" + interval + " [DUP=" + number_of_duplicate_frames + " DROP=" + number_of_dropped_frames + " MS=" + elapsed_ms + "]");
                                        }
                                        
                                        last_was_increase = true;
                                        last_increase_ts = System.currentTimeMillis();
                                        
                                        // Called only when the value changed. The 2-second hold
                                        // before any decrease starts from the moment recorded just
                                        // above.
                                        restartTimer();
                                    }
                                }
                            }
                            else
                            {
                                // No dropped/duplicate frames. If last time was not a raise - AND we haven't raised for 2 seconds AND haven't lowered in 2 seconds AND the frame wasn't late we try to go up one notch.
                                
                                if (!last_was_increase && (newTS.getTime() - last_increase_ts) >= 2000 && (newTS.getTime() - last_decrease_ts) >= 2000 &&
                                        number_of_duplicate_frames + number_of_dropped_frames <= 0  && elapsed_ms <= interval)
                                {
                                    // Needs both counters at zero, a frame no later than the
                                    // interval, 2 seconds since both the last increase and the
                                    // last decrease, and no increase on the previous frame. With
                                    // requested 100: 160 goes to 120, then 120 goes to 110 (120-40
                                    // < 100), and steps of 10 continue below 100 down to 20.
                                    int old = interval;
                                    
                                    // Min interval of 20 => max 50 fps
                                    // The -40 is the normal step, -10 is the smaller one near the requested interval

                                    if (interval - 40 < requestedInterval) {
                                        interval -= 10;
                                    } else {
                                        interval -= 40;
                                    }
                                    
                                    if (interval <= 20)
                                    {
                                        interval = 20;
                                    }
                                    
                                    if (old != interval)
                                    {
                                        if (debug_throttling > 0) {
                                            System.err.println("--- " + old + "=>" + interval + " [DUP=" + number_of_duplicate_frames + " DROP=" + number_of_dropped_frames + " MS=" + elapsed_ms + "]");
                                        }
                                        
                                        // Clearing the flag and stamping the decrease time spaces
                                        // consecutive decreases at least 2 seconds apart.
                                        last_was_increase = false;
                                        last_decrease_ts = System.currentTimeMillis();
                                        
                                        restartTimer();
                                    }
                                }
                                else
                                {
                                    // We are just waiting for the time to be right.
                                    last_was_increase = false;
                                }
                            }
                        }

                        // Counters cover only the span between two accepted frames, so any
                        // duplicates seen before a frame are judged together with it.
                        number_of_duplicate_frames = 0;
                        number_of_dropped_frames = 0;
                    }
                }
            }
        }
		else
		{
			LOGGER.debug("Received a frame when we have no frame consumer.  Dropping frame.");
		}
		
		// Set on every call, including duplicates and calls without a consumer.
		lastFrameTSms = newTS.getTime();
		
		return true;
	}

	protected boolean processUnknownMessage(String message)
	{
		LOGGER.error("Discarding unrecognized message: \"" + message + "\".");
		
		// A false result makes processInput return false when any message was accepted, which ends
		// the receiveFrames loop.
		return false;
	}
	
	private static String stripPrefix(String message)
	{
		// Returns the text after the first ": ". For example, "FRAME: 12,3" gives "12,3". If there
		// is no ": ", indexOf gives -1, so only the first character is dropped.
		return message.substring(message.indexOf(": ") + ": ".length());
	}
	
	protected boolean processScanRangeMessage(String message)
	{
		String data = stripPrefix(message);
		
		// Deal with scan range directive.
		String[] scanRange = data.split(",", 0);
		
		// Parses "begin,end" as two longs into a span labelled "negotiated range", maps it with
		// getRangeForSpan and stores it. Number or index errors are not caught here.
		setCurrentRFScanRange
		(
			getRangeForSpan
			(
				new BasicSpan(
						Long.valueOf(scanRange[0]).longValue(),
						Long.valueOf(scanRange[1]).longValue()),
					"negotiated range"
			)
		);
        
		return true;
	}

	protected boolean processStatusMessage(String message)
	{
		RssiFrameConsumer c = getRssiFrameConsumer();
		
		if (c != null)
		{
			// Forwards only the text after the prefix. The reply is true with or without a
			// consumer.
			c.handleStatusMessage(stripPrefix(message));
		}
		else
		{
			LOGGER.debug("Received \"" + message + "\" while consumer was null.  Cannot propagate status message.");
		}
        
		return true;
	}
	
	/**
	 * Each prefix includes ": ", so a type name that merely starts a longer word does not match.
	 * Anything else goes to processUnknownMessage and yields false.
	 */
	protected boolean processMessage(String message)
	{
		boolean result = false;
		
		// Process message based upon type
		if (message.startsWith("FRAME: "))
		{
			result = processFrameMessage(message);
		}
		else if (message.startsWith("CONFIGURATION: "))
		{
			result = processConfigurationMessage(message);
		}
		else if (message.startsWith("STATUS: "))
		{
			result = processStatusMessage(message);
		}
		else if (message.startsWith("RESULT: "))
		{
			result = processResultMessage(message);
		}
		else if (message.startsWith("SCAN RANGE: "))
		{
			result = processScanRangeMessage(message);
		}
		else
		{
            result = processUnknownMessage(message);
		}
		
		return result;
	}
	
	/**
	 * Polls the reader until a line of the expected type arrives, the timeout passes, or an
	 * IOException occurs. A null type accepts the first line of any type. It returns the handler's
	 * result for the accepted line, and false on timeout, error or an unconnected socket.
	 */
	protected boolean processInput(BufferedReader in, BufferedWriter out, String expectedMessageType, long timeoutMS)
	{
		boolean result = false;
		
		long start = System.currentTimeMillis();
		
		if (socket != null && socket.isConnected() && in != null)
		{
			while ((System.currentTimeMillis() - start) < timeoutMS)
			{
				try
				{
					// ready() avoids blocking on an empty stream, so the loop can keep checking
					// the timeout.
					if (in != null && in.ready())
					{
						// Read next line if any
						String input = null;

                        input = in.readLine();
						
						if (input != null)
						{
                            // Lines of other types, such as STATUS or FRAME arriving while a
                            // RESULT is awaited, are still dispatched, but the wait continues.
                            if (expectedMessageType == null || input.startsWith(expectedMessageType + ": "))
                            {
                                result = processMessage(input);
        
                                break;
                            }
                            else
                            {
                                // We got some message other than the one expected....  Since this method is used
                                // both for start/stop/reconfigure and for batch message processing we cannot just exit here... 
                                processMessage(input);
                            }
						}
					}
				}

				catch (IOException e)
				{
                    System.err.println("Printing exception from processInput(...)\n");
					e.printStackTrace(System.err);
	                result = false;
	                break;
				}
				
				// Busy-waits between polls; yield only gives other threads a chance to run.
				Thread.yield();
			}
			
			// Measured after the loop, so a message accepted at the very end of the window can
			// still log this warning.
			if ((System.currentTimeMillis() - start) >= timeoutMS)
			{
				LOGGER.debug("WARNING: Timed out waiting for " + expectedMessageType + " response.  Waited " +
						(System.currentTimeMillis() - start) + "ms. (timeout is " + timeoutMS + ").");
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	@Override
	protected void requestFrame(BufferedReader in, BufferedWriter out)
	{
		synchronized (this)
		{
		    if (socket != null && socket.isConnected())
            {
                // Sends the last seen sequence number, which is Long.MIN_VALUE right after a
                // reset. A duplicate reply is recognised by comparing against this same value.
                processOutput(in, out, "GET FRAME: " + last_frame_sequence_number);
    			processInput(in, out, "FRAME", getMessageReponseTimeoutMS());
            }
		}
	}

	@Override
	protected void receiveFrames(BufferedReader in, BufferedWriter out, long maxDurationMS)
	{
		long start = System.currentTimeMillis();

		
		// Handles one message per call. The loop stops when no message arrives within the reply
		// timeout, when a handler returns false, or once maxDurationMS has passed after a message.
		while (processInput(in, out,
				null /* null signals processInput to process any message */,
				getMessageReponseTimeoutMS())
				&& ((System.currentTimeMillis() - start) < maxDurationMS))
		{
		}	
	}

    /**
     * Returns true only after the line and its newline have been written and flushed. A missing
     * socket, stream or message returns false without writing anything.
     */
    protected boolean processOutput(BufferedReader in, BufferedWriter out, String message)
    {
        try
        {
            if (socket == null || !socket.isConnected() || message == null || out == null)
            {

            }
            else
            {
                // Sometimes an exception is thrown during shutdown
                // when the socket goes away then we have to climb out of the process
                if (message != null)
                {
                    out.write(message + "\n");
                }

                out.flush();
                
                return true;
            }
        }
        catch (SocketException se)
        {
            // Each I/O failure, or a null hit while the remote goes away, triggers
            // reconnectNoThrow and the method returns false.
            reconnectNoThrow();
        } 
        catch (IOException e)
        {
            reconnectNoThrow();
        }
        catch (NullPointerException npe)  // Catches nulls for socket if the remote has gone away...
        {
            reconnectNoThrow();
        }

        return false;
    }

	@Override
	protected boolean isPollingConnection()
	{
		// Reports this connection as one that pulls frames by request rather than receiving them
		// unasked.
		return true;
	}


	@Override
	protected int getInterval()
	{
		// The adaptive value maintained by processFrameMessage, kept between 20 ms and whatever
		// the increases have reached.
		return interval;
	}
}
