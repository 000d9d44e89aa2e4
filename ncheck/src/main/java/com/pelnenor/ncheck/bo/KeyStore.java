package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * This entity class contains a stored key store: its alias, the file name it is written to, its
 * type (for example PKCS12), its password (stored encrypted) and the key store file's bytes.
 */
@Entity
@Table(name = "key_store")
public class KeyStore extends BaseTimestampEntity {

    private static final long serialVersionUID = -3197602548872614379L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long keyStoreId;

    private String alias;

    private String fileName;

    private String keyType;

    /**
     * Encrypted password; callers encrypt before setting and decrypt after getting.
     */
    @JsonIgnore
    private String password;

    @JsonIgnore
    @Column(length = 16777215)
    private byte[] keystore;

    public Long getKeyStoreId() {
        return keyStoreId;
    }

    public void setKeyStoreId(Long keyStoreId) {
        this.keyStoreId = keyStoreId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getKeystore() {
        return keystore;
    }

    public void setKeystore(byte[] keystore) {
        this.keystore = keystore;
    }
}
