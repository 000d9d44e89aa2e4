/*
 * Brings the database schema up to the newest version by running numbered upgrade steps of
 * NativeQueryHandler one after another, recording progress in the DATABASE_VERSION system setting.
 * The stored version is read first, and if it cannot be parsed as an integer it is taken as 21.
 * The steps form a chain of independent if blocks, so each one whose threshold is still met runs
 * in ascending order. After each step the new version is written back at once, which lets a later
 * call skip steps that have already completed. addIndexes simply delegates to the query handler.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.service.DBMigrationService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.bean.util.NativeQueryHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DBMigrationServiceBean implements DBMigrationService {
    @Autowired
    private SystemSettingService systemSettingService;
    @Autowired
    private NativeQueryHandler queryHandler;

    /**
     * Must run before code that relies on the newest schema; calling it again when the stored
     * version is already 26 runs no step.
     */
    @Override
    public void migrateDBVersion() {
        int dbVersion;
        try {
            // Integer.parseInt also throws NumberFormatException for a null string, so a missing
            // setting takes the fallback too.
            dbVersion = Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION));
        } catch (NumberFormatException e) {
            // With the fallback of 21, the chain below starts at upgradeToVersion22 and runs
            // through upgradeToVersion26, skipping every earlier step.
            dbVersion = 21;
        }
        // add database_version key in the table
        systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        // The value is read back from the settings service after being written, so the chain
        // starts from the stored value rather than the local variable.
        dbVersion = Integer.parseInt(systemSettingService.getSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION));
        //upgrade database by versions        
        if (dbVersion <= 0) {
            //upgrade databse to version 1
            queryHandler.upgradeToVersion1();
            // dbVersion is advanced in memory right after the step, so the next if block's
            // threshold is met and the chain continues without another read.
            dbVersion = 1;
            //set database version in the databse
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        // Each block tests the version that the previous block just set; for example a stored 1
        // skips the first block, runs upgradeToVersion2, becomes 2 and then meets every later
        // threshold.
        if (dbVersion <= 1) {
            //upgrade databse to version 2
            queryHandler.upgradeToVersion2();
            dbVersion = 2;
            //set database version in the databse
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 2) {
            //upgrade databse to version 3
            queryHandler.upgradeToVersion3();
            dbVersion = 3;
            //set database version in the databse
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        // From here on the steps follow the same pattern with no inline comments: run the step,
        // advance the variable, then persist it.
        if (dbVersion <= 3) {
            queryHandler.upgradeToVersion4();
            dbVersion = 4;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        // The setting is written after every single step rather than once at the end, so if a
        // later step throws, the stored version still reflects the last completed upgrade.
        if (dbVersion <= 4) {
            queryHandler.upgradeToVersion5();
            dbVersion = 5;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 5) {
            queryHandler.upgradeToVersion6();
            dbVersion = 6;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 6) {
            queryHandler.upgradeToVersion7();
            dbVersion = 7;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 7) {
            queryHandler.upgradeToVersion8();
            dbVersion = 8;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 8) {
            queryHandler.upgradeToVersion9();
            dbVersion = 9;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 9) {
            queryHandler.upgradeToVersion10();
            dbVersion = 10;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 10) {
            queryHandler.upgradeToVersion11();
            dbVersion = 11;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 11) {
            queryHandler.upgradeToVersion12();
            dbVersion = 12;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 12) {
            queryHandler.upgradeToVersion13();
            dbVersion = 13;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 13) {
            queryHandler.upgradeToVersion14();
            dbVersion = 14;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 14) {
            queryHandler.upgradeToVersion15();
            dbVersion = 15;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 15) {
            queryHandler.upgradeToVersion16();
            dbVersion = 16;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 16) {
            queryHandler.upgradeToVersion17();
            dbVersion = 17;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 17) {
            queryHandler.upgradeToVersion18();
            dbVersion = 18;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 18) {
            queryHandler.upgradeToVersion19();
            dbVersion = 19;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 19) {
            queryHandler.upgradeToVersion20();
            dbVersion = 20;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        // Same pattern; a database stored at 20 resumes here and runs this step followed by the
        // remaining ones up to 26.
        if(dbVersion<=20){
            queryHandler.upgradeToVersion21();
            dbVersion=21;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION,String.valueOf(dbVersion));
        }
        // This is the first step run when the stored setting is absent or unparsable, because the
        // fallback value 21 meets only this threshold and the later ones.
        if (dbVersion <= 21) {
            queryHandler.upgradeToVersion22();
            dbVersion = 22;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 22) {
            queryHandler.upgradeToVersion23();
            dbVersion = 23;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 23) {
            queryHandler.upgradeToVersion24();
            dbVersion = 24;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        if (dbVersion <= 24) {
            queryHandler.upgradeToVersion25();
            dbVersion = 25;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
        // Last step in the chain; a stored version above 25 skips every block and leaves the
        // setting unchanged.
        if (dbVersion <= 25) {
            queryHandler.upgradeToVersion26();
            dbVersion = 26;
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.DATABASE_VERSION, String.valueOf(dbVersion));
        }
    }

    /**
     * Not part of the version chain; it runs whenever called, independently of the stored
     * DATABASE_VERSION.
     */
    @Override
    public void addIndexes() {
        queryHandler.addIndexes();
    }

}
