/*
 * Stores the scanner-level parameters a device reports: its identity, named frequency bands,
 * channels, spike frequencies, sample spacing, sample value limits and frequency limits. The
 * constructor copies each list into a new read-only list, so later changes to the caller's list do
 * not show here, and users of the getters cannot add or remove entries. AbstractConnection reads
 * the bands, spacing and sample limits from here to build maximum spans, default spans and
 * RFScanRange objects.
 */
package com.alvavia.device.remote;

import com.alvavia.device.Channel;
import com.alvavia.device.NamedSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BasicSpectralScannerConfiguration implements SpectralScannerConfiguration {
	public final String label;
	public final String hardwareVersion;
	public final String firmwareVersion;
	public final Date firmwareBuildDate;
	public final String serialNumber;
	public final int instanceNumber;

	/**
	 * Returned by getNamedSpans. AbstractConnection searches it in order for a span with an equal
	 * range. In setConfiguration it takes the first entry as the desired span when none is set or
	 * the clipped one is empty.
	 */
	public final List<NamedSpan> frequencyBands;

	/**
	 * Passed with the minimum and maximum sample values into each RFScanRange built by
	 * AbstractConnection.getRangeForSpan.
	 */
	public final long spaceBetweenSamplesHz;
	public final List<Channel> channels;
	public final List<Long> spikeFrequenciesHz;
	public final int minimumSpurSampleValue;
	public final int maximumSampleValue;
	public final int minimumSampleValue;
	public String outputModeLabel;
	public String outputModeDescription;
	/**
	 * These two are not final and may hold -1 for unknown. AbstractConnection.computeMaximumSpan
	 * uses them only when both differ from -1; otherwise it takes the lowest begin and highest end
	 * across the named spans.
	 */
	public long maximumFrequencyHz;
	public long minimumFrequencyHz;

	/**
	 * Parameter order differs from field order: maximumSampleValue comes before
	 * minimumSampleValue, while minimumFrequencyHz comes before maximumFrequencyHz, so swapping
	 * two adjacent arguments of the same type still compiles.
	 */
	public BasicSpectralScannerConfiguration(String label, String serialNumber, int instanceNumber, String hardwareVersion, String firmwareVersion, Date firmwareBuildDate,
			List<NamedSpan> frequencyBands, long spaceBetweenSamplesHz, List<Channel> channels, List<Long> spikeFrequenciesHz, int minimumSpurSampleValue,
			String outputModeLabel, String outputModeDescription, int maximumSampleValue, int minimumSampleValue, long minimumFrequencyHz, long maximumFrequencyHz) {
		super();
		this.label = label;
		this.serialNumber = serialNumber;
		this.instanceNumber = instanceNumber;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
		this.firmwareBuildDate = firmwareBuildDate;
		// A null list becomes an empty one; for example, null channels makes getChannels() return
		// an empty, read-only list rather than null.
		this.channels = Collections.unmodifiableList(channels != null ? new ArrayList<>(channels) : new ArrayList<>());
		this.frequencyBands = Collections.unmodifiableList(frequencyBands != null ? new ArrayList<>(frequencyBands) : new ArrayList<>());
		this.spaceBetweenSamplesHz = spaceBetweenSamplesHz;
		this.spikeFrequenciesHz = Collections.unmodifiableList(spikeFrequenciesHz != null ? new ArrayList<>(spikeFrequenciesHz) : new ArrayList<>());
		this.minimumSpurSampleValue = minimumSpurSampleValue;
		this.maximumSampleValue = maximumSampleValue;
		this.minimumSampleValue = minimumSampleValue;
		this.outputModeLabel = outputModeLabel;
		this.outputModeDescription = outputModeDescription;
		this.maximumFrequencyHz = maximumFrequencyHz;
		this.minimumFrequencyHz = minimumFrequencyHz;
	}

	@Override
	public String toString() {
		return "BasicSpectralScannerConfiguration {\n" +
				"    label=" + label + "\n" +
				"    serialNumber=" + serialNumber + "\n" +
				"    instanceNumber=" + instanceNumber + "\n" +
				"    hardwareVersion=" + hardwareVersion + "\n" +
				"    firmwareVersion=" + firmwareVersion + "\n" +
				"    firmwareBuildDate=" + firmwareBuildDate + "\n" +
				"    frequencyBands=" + frequencyBands + "\n" +
				"    spaceBetweenSamplesHz=" + spaceBetweenSamplesHz + "\n" +
				"    channels=" + channels + "\n" +
				"    spikeFrequenciesHz=" + spikeFrequenciesHz + "\n" +
				"    minimumSpurSampleValue=" + minimumSpurSampleValue + "\n" +
				"    outputModeLabel=" + outputModeLabel + "\n" +
				"    outputModeDescription=" + outputModeDescription + "\n" +
				"    maximumSampleValue=" + maximumSampleValue + "\n" +
				"    minimumSampleValue=" + minimumSampleValue + "\n" +
				"    minimumFrequencyHz=" + minimumFrequencyHz + "\n" +
				"    maximumFrequencyHz=" + maximumFrequencyHz + "\n" +
				"}\n";
	}

    @Override
    public long getMinimumFrequencyHz() {
        return minimumFrequencyHz;
    }

    @Override
    public long getMaximumFrequencyHz() {
        return maximumFrequencyHz;
    }

    @Override
    public long getSpaceBetweenSamplesHz() {
        return spaceBetweenSamplesHz;
    }

    @Override
    public List<Channel> getChannels() {
        return channels;
    }

    @Override
    public List<Long> getSpikeFrequenciesHz() {
        return spikeFrequenciesHz;
    }

	@Override
	public int getMaximumSampleValue() {
		return maximumSampleValue;
	}

	@Override
	public int getMinimumSampleValue() {
		return minimumSampleValue;
	}

	@Override
	public List<NamedSpan> getNamedSpans() {
		return frequencyBands;
	}
}
