/*
 * JPA entity for an external program, with a name, path and parameter strings, that is run on
 * selected events and may be tied to a peripheral configuration. The triggering events are kept as
 * a bit mask in triggerOnEvents, built from the binary values of TriggerOnEvent, and
 * getTriggerOnEventsList expands the mask into a list through BinaryUtil. setTriggerOnEvents also
 * derives the deprecated single-valued triggerOn from that mask. The two columns therefore agree
 * as long as the mask is written through that setter. Parameter maps each kind of event datum to a
 * short parameter name.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.BinaryEnum;
import com.pelnenor.ncheck.util.BinaryUtil;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "externalexecutable")
public class ExternalExecutable extends BaseTimestampEntity implements Serializable {

	private static final long serialVersionUID = 5707751974977648995L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long externalExecutableId;
	private String name;
	private String path;

	/** Deprecated, triggerOnEvents should be used instead */
	@Deprecated
	@Enumerated(EnumType.STRING)
	@NotNull
	private TriggerOn triggerOn;

	/**
	 * Binary selection of the events that trigger the executable:
	 * 
	 * // CHECK_IN
	 * 
	 * // CHECK_OUT
	 * 
	 * // ACCESS
	 * 
	 * // UNIDENTIFIED
	 */
	@Column(name = "triggeron_events")
	private int triggerOnEvents;

	private String parameters;
	private String customParameters;

	/** Associated peripheral configuration */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "peripheral_configuration_id")
	private PeripheralConfiguration peripheralConfiguration;

	/**
	 * Non-null column that defaults to false for new instances.
	 */
	@Column(nullable = false)
	private boolean blocked = false;
	
	public enum Parameter {
		/**
		 * Each constant carries the short name returned by getParameterName, for example USER_REF
		 * gives "empid" and TIMESTAMP gives "time".
		 */
		EVENT("eventtype"), SEQUENCE_ID("eventid"), TIMESTAMP("time"), USER_REF("empid"), USER_NAME("uname"), SHIFT_CODE("shiftcode"), LOCATION(
				"location"), USER_STATUS("usrstatus"), ADDRESS("address"),
		PERIPHERAL_CODE("peripheralcode");

		private final String name;

		private Parameter(final String name) {
			this.name = name;
		}

		public String getParameterName() {
			return name;
		}
	}

	public enum TriggerOnEvent implements BinaryEnum {
		/**
		 * The binary value is 1 shifted left by the index: CHECK_IN 1, CHECK_OUT 2, ACCESS 4,
		 * UNIDENTIFIED 8. For example, a mask of 5 (1 | 4) selects CHECK_IN and ACCESS.
		 */
		CHECK_IN(0, 1), CHECK_OUT(1, 2), ACCESS(2, 4), UNIDENTIFIED(3, 8);

		private final int index;
		private final int binary;

		private TriggerOnEvent(final int index, final int binary) {
			this.index = index;
			this.binary = binary;
		}

		public int getIndex() {
			return index;
		}

		public int getBinary() {
			return binary;
		}

		/**
		 * The long is cast to int first; only indexes 0, 1, 2 and 3 map to a value, every other index
		 * throws.
		 */
		public static TriggerOnEvent getEventType(final long index) {
			// Because of the cast, a long such as 4294967296 (2^32) truncates to 0 and returns
			// CHECK_IN rather than throwing.
			switch ((int) index) {
			case 0:
				return TriggerOnEvent.CHECK_IN;
			case 1:
				return TriggerOnEvent.CHECK_OUT;
			case 2:
				return TriggerOnEvent.ACCESS;
			case 3:
				return TriggerOnEvent.UNIDENTIFIED;
			default:
				throw new UnsupportedOperationException("index not mapped to an Enum");
			}

		}
	}

	@Deprecated
	public enum TriggerOn {
		ANY, CHECK_IN, CHECK_OUT, UNIDENTIFIED
	}

	public Long getExternalExecutableId() {
		return externalExecutableId;
	}

	public void setExternalExecutableId(Long externalExecutableId) {
		this.externalExecutableId = externalExecutableId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Deprecated
	public TriggerOn getTriggerOn() {
		return triggerOn;
	}

	public int getTriggerOnEvents() {
		return triggerOnEvents;
	}

	@SuppressWarnings("deprecation")
	public void setTriggerOnEvents(int triggerOnEvents) {
		// Keep the deprecated triggerOn in sync with the event selection
		if (triggerOnEvents == TriggerOnEvent.CHECK_IN.binary) {
			triggerOn = TriggerOn.CHECK_IN;
		} else if (triggerOnEvents == TriggerOnEvent.CHECK_OUT.binary) {
			triggerOn = TriggerOn.CHECK_OUT;
		} else if (triggerOnEvents == TriggerOnEvent.UNIDENTIFIED.binary) {
			triggerOn = TriggerOn.UNIDENTIFIED;
		} else {
			triggerOn = TriggerOn.ANY;
		}

		// The mask is stored as given with no range check, so bits above 8 are kept.
		this.triggerOnEvents = triggerOnEvents;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(String customParameters) {
		this.customParameters = customParameters;
	}

	public PeripheralConfiguration getPeripheralConfiguration() {
		return peripheralConfiguration;
	}

	public void setPeripheralConfiguration(PeripheralConfiguration peripheralConfiguration) {
		this.peripheralConfiguration = peripheralConfiguration;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * Expands the stored mask against all TriggerOnEvent constants through BinaryUtil; those
	 * constants implement BinaryEnum and expose their index and bit.
	 */
	public List<TriggerOnEvent> getTriggerOnEventsList() {
		return BinaryUtil.getSelectionFromBinarySelection(getTriggerOnEvents(), TriggerOnEvent.values());
	}
}
