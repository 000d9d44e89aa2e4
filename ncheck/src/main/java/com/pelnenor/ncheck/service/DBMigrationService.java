/*
 * Declares two void maintenance steps: migrating the database version and adding indexes.
 */
package com.pelnenor.ncheck.service;

public interface DBMigrationService {

    public void migrateDBVersion();

    public void addIndexes();

}
