/*
 * Mutable dashboard aggregate. It holds person, device and appointment statistics objects, the
 * person and appointment limits with the current person count, and a nested immutable count of
 * visitor devices. Fields start at null or zero and are filled through setters.
 */
package com.pelnenor.ncheck.bo.view;

public class DashBoardStatistics {

	/**
	 * Immutable device counts that turn each null input into 0, so it can be built straight from
	 * nullable query results. totalDevices is taken as passed, not summed from the other two
	 * counts.
	 */
	public static class VisitorDeviceStatistics {
		private final long attendanceDevices;
		private final long kioskDevices;
		private final long totalDevices;

		public long getAttendanceDevices() {
			return attendanceDevices;
		}

		public long getKioskDevices() {
			return kioskDevices;
		}

		public long getTotalDevices() {
			return totalDevices;
		}

		public VisitorDeviceStatistics(Long attendanceDevices, Long kioskDevices, Long totalDevices) {
			this.attendanceDevices = (attendanceDevices == null) ? 0l : attendanceDevices;
			this.kioskDevices = (kioskDevices == null) ? 0l : kioskDevices;
			this.totalDevices = (totalDevices == null) ? 0l : totalDevices;
		}

		/**
		 * Gives all three counts 0.
		 */
		public VisitorDeviceStatistics() {
			this(0l, 0l, 0l);
		}

	}

	private PersonStatistics personStatistics;
	private DeviceStatistics deviceStatistics;
	private AppointmentStatistics appointmentStatistics;
	/**
	 * maxPersons and currentPersons sit side by side, but nothing here compares them.
	 */
	private int maxPersons;
	private int currentPersons;
	private int maxAppointments;

	private VisitorDeviceStatistics visitorDeviceStatistics;

	public PersonStatistics getPersonStatistics() {
		return personStatistics;
	}

	public void setPersonStatistics(PersonStatistics personStatistics) {
		this.personStatistics = personStatistics;
	}

	public DeviceStatistics getDeviceStatistics() {
		return deviceStatistics;
	}

	public void setDeviceStatistics(DeviceStatistics deviceStatistics) {
		this.deviceStatistics = deviceStatistics;
	}

	public int getMaxPersons() {
		return maxPersons;
	}

	public void setMaxPersons(int maxPersons) {
		this.maxPersons = maxPersons;
	}

	public int getCurrentPersons() {
		return currentPersons;
	}

	public void setCurrentPersons(int currentPersons) {
		this.currentPersons = currentPersons;
	}

	public AppointmentStatistics getAppointmentStatistics() {
		return appointmentStatistics;
	}

	public void setAppointmentStatistics(AppointmentStatistics appointmentStatistics) {
		this.appointmentStatistics = appointmentStatistics;
	}

	public int getMaxAppointments() {
		return maxAppointments;
	}

	public void setMaxAppointments(int maxAppointments) {
		this.maxAppointments = maxAppointments;
	}

	public VisitorDeviceStatistics getVisitorDeviceStatistics() {
		return visitorDeviceStatistics;
	}

	public void setVisitorDeviceStatistics(VisitorDeviceStatistics visitorDeviceStatistics) {
		this.visitorDeviceStatistics = visitorDeviceStatistics;
	}

}
