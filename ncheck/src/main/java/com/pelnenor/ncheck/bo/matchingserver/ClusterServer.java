package com.pelnenor.ncheck.bo.matchingserver;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One machine of the matching cluster, addressed by its IP; consumer instances refer to it through
 * machine_id.
 */
@Entity
@Table(name = "cluster_server")
public class ClusterServer {

	@Id @GeneratedValue (strategy = GenerationType.AUTO)
	private Long machineId;

	private String ip;

	public Long getMachineId() {
		return machineId;
	}

	public void setMachineId(Long machineId) {
		this.machineId = machineId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
