/*
 * STAND-IN for a spectral scanner device: no real scanner can be had here. It listens on
 * 127.0.0.1 and answers the line protocol that the viewer's TCPConnection_v2 (protocol 2) and
 * TCPConnection_v1 (protocol 1) speak. Each frame is computed for the negotiated range from a
 * noise floor, random noise and a few fixed transmitters.
 *
 * Start: java stubs/ScannerDevice.java <port> [protocol]    (protocol 2 by default)
 */

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ScannerDevice {

	private static final long MHZ = 1000000L;

	private static final long MINIMUM_FREQUENCY_MHZ = 2400;

	private static final long MAXIMUM_FREQUENCY_MHZ = 5900;

	private static final long SAMPLE_SPACING_HZ = 500000;

	private static final int MINIMUM_SAMPLE_VALUE = -115;

	private static final int MAXIMUM_SAMPLE_VALUE = 0;

	private static final double NOISE_FLOOR = -95;

	/** begin MHz, end MHz, name */
	private static final Object[][] BANDS = { { 2400L, 2485L, "2.4 GHz ISM" }, { 5150L, 5350L, "5 GHz U-NII 1-2" } };

	/** centre MHz, width MHz, power dBm, share of frames in which it sends */
	private static final double[][] TRANSMITTERS = { { 2437, 20, -45, 0.9 }, { 2462, 20, -62, 0.5 },
			{ 5180, 20, -50, 0.8 }, { 5260, 40, -68, 0.6 } };

	private final int protocol;

	private final Random random = new Random();

	private long beginHz = (Long) BANDS[0][0] * MHZ;

	private long endHz = (Long) BANDS[0][1] * MHZ;

	private long sequenceNumber = 1000;

	public ScannerDevice(int protocol) {
		this.protocol = protocol;
	}

	public static void main(String[] args) throws IOException {
		final int port = Integer.parseInt(args[0]);
		final ScannerDevice device = new ScannerDevice(args.length > 1 ? Integer.parseInt(args[1]) : 2);
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Scanner device stand-in (protocol " + device.protocol + ") listening on 127.0.0.1:" + port);
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Runnable() {
				public void run() {
					device.serve(socket);
				}
			}, "client-" + socket.getPort()).start();
		}
	}

	private void serve(Socket socket) {
		try {
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "US-ASCII"));
			for (String request = in.readLine(); request != null; request = in.readLine()) {
				final String reply = answer(request);
				if (reply != null) {
					out.write(reply + "\n");
					out.flush();
				}
			}
		} catch (IOException e) {
			System.out.println("Client gone: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized String answer(String request) {
		if (request.startsWith("CONNECT: ")) {
			return "CONFIGURATION: " + configuration();
		} else if (request.startsWith("REQUEST RANGE: ")) {
			final String[] range = request.substring("REQUEST RANGE: ".length()).split(",");
			final long begin = Math.max(Long.parseLong(range[0].trim()), MINIMUM_FREQUENCY_MHZ * MHZ);
			final long end = Math.min(Long.parseLong(range[1].trim()), MAXIMUM_FREQUENCY_MHZ * MHZ);
			if (begin < end) {
				beginHz = begin;
				endHz = end;
			}
			return "SCAN RANGE: " + beginHz + "," + endHz;
		} else if (request.startsWith("START SCAN: ") || request.startsWith("STOP SCAN: ")) {
			return "RESULT: OK";
		} else if (request.startsWith("GET FRAME: ")) {
			return "FRAME: " + (++sequenceNumber) + frame();
		}
		System.out.println("Ignoring request: " + request);
		return null;
	}

	/**
	 * The comma-separated fields of a CONFIGURATION message: 24 for protocol 2, 20 for protocol 1.
	 */
	private String configuration() {
		final String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).format(new Date());
		final StringBuilder bands = new StringBuilder();
		for (Object[] band : BANDS) {
			bands.append(bands.length() > 0 ? "~" : "").append((Long) band[0] * MHZ).append('|')
					.append((Long) band[1] * MHZ).append('|').append(band[2]);
		}
		final StringBuilder channels = new StringBuilder();
		for (int channel = 1; channel <= 11; channel++) {
			channels.append(channel).append('|').append((2407 + 5 * channel) * MHZ).append('|').append(20 * MHZ).append('~');
		}
		for (int channel = 36; channel <= 64; channel += 4) {
			channels.append(channel).append('|').append((5000 + 5 * channel) * MHZ).append('|').append(20 * MHZ).append('~');
		}
		final String[] fields = { Integer.toString(protocol), "v2.0-standin", date, "SD rev 1", "Scanner Device stand-in",
				"localhost", "SD-000001", "Spectral Scanner", "SN-000001", "0", "rev 1", "v2.0-standin", date,
				bands.toString(), Long.toString(SAMPLE_SPACING_HZ), channels.toString(), "", "-100" };
		final StringBuilder sb = new StringBuilder(String.join(",", fields));
		if (protocol == 1) {
			sb.append(',').append(MINIMUM_SAMPLE_VALUE).append(',').append(MAXIMUM_SAMPLE_VALUE);
		} else {
			sb.append(",dBm,dBm - detected power per carrier,").append(MINIMUM_SAMPLE_VALUE).append(',')
					.append(MAXIMUM_SAMPLE_VALUE).append(',').append(MINIMUM_FREQUENCY_MHZ).append(',')
					.append(MAXIMUM_FREQUENCY_MHZ);
		}
		return sb.toString();
	}

	/**
	 * ",v1,v2,..." with one value for each sample of the negotiated range.
	 */
	private String frame() {
		final boolean[] sending = new boolean[TRANSMITTERS.length];
		for (int t = 0; t < TRANSMITTERS.length; t++) {
			sending[t] = random.nextDouble() < TRANSMITTERS[t][3];
		}
		final StringBuilder sb = new StringBuilder();
		final long samples = (endHz - beginHz) / SAMPLE_SPACING_HZ;
		for (long i = 0; i < samples; i++) {
			final double mhz = (beginHz + i * SAMPLE_SPACING_HZ) / (double) MHZ;
			double power = NOISE_FLOOR + random.nextGaussian() * 2;
			for (int t = 0; t < TRANSMITTERS.length; t++) {
				final double offset = Math.abs(mhz - TRANSMITTERS[t][0]) / (TRANSMITTERS[t][1] / 2);
				if (sending[t] && offset <= 1) {
					power = Math.max(power, TRANSMITTERS[t][2] - 12 * offset * offset + random.nextGaussian() * 3);
				}
			}
			sb.append(',').append(Math.max(MINIMUM_SAMPLE_VALUE, Math.min(MAXIMUM_SAMPLE_VALUE, Math.round(power))));
		}
		return sb.toString();
	}
}
