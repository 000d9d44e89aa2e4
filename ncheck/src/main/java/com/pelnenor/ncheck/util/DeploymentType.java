package com.pelnenor.ncheck.util;

/**
 * The Enum DeploymentType.
 */
public enum DeploymentType {
    ON_PREMIS, AWS, ALIBABA, ENTERPRISE;

    /**
     * Checks if is ON PREMIS or ENTERPRISE
     *
     * @return the standalone
     */
    public boolean isStandalone() {
        // Only ON_PREMIS and ENTERPRISE count as standalone.
        return this.equals(ON_PREMIS) || this.equals(ENTERPRISE);
    }

    /**
     * Checks if Kafka is enabled by the deployment Type.
     *
     * @return the kafka deployment
     */
    public boolean isKafkaEnabled() {
        // Kafka is enabled only for AWS.
        return this.equals(AWS);
    }

}
