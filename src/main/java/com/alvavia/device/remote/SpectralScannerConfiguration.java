/*
 * Describes a scanner's named spans, channels, spike frequencies, sample spacing and sample value
 * bounds, and its frequency limits in Hz.
 */
package com.alvavia.device.remote;

import com.alvavia.device.Channel;
import com.alvavia.device.NamedSpan;

import java.util.List;

public interface SpectralScannerConfiguration 
{
	List<NamedSpan> getNamedSpans();

	long getSpaceBetweenSamplesHz();
	
	List<Channel> getChannels();
	
	List<Long> getSpikeFrequenciesHz();

	int getMaximumSampleValue();
	
	int getMinimumSampleValue();

	long getMaximumFrequencyHz();
	
	long getMinimumFrequencyHz();
}
