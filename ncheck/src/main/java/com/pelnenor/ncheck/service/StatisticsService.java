/*
 * Declares four argument-less void calls that save statistics, and one read of
 * SystemEventStatistics for a given time.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.view.SystemEventStatistics;

import java.util.Date;

public interface StatisticsService {
	
	void saveRegisterEventStatistics();
	public void saveIdentifyNServerStatistics();
	void saveIdentifyKafkaStatistics();
	void saveEmailStatistics();

	SystemEventStatistics getSystemEventStats(Date time);
}
