/*
 * One process-wide registry that hands every part of a run the same PatchRecord for its id.
 */
package com.tencent.yybsdk.apkpatch.report;

import java.util.HashMap;
import java.util.Map;

/**
 * The records of the runs in progress, by record id. A record lives from the first getRecord
 * until it is submitted; a later getRecord for the id starts a new one.
 */
public class PatchRecordManager {
    private static final PatchRecordManager INSTANCE = new PatchRecordManager();
    private final Map<String, PatchRecord> records = new HashMap<>();

    public static PatchRecordManager getInstance() {
        return INSTANCE;
    }

    public synchronized PatchRecord getRecord(String id) {
        PatchRecord record = records.get(id);
        if (record == null) {
            record = new PatchRecord(id);
            records.put(id, record);
        }
        return record;
    }

    public synchronized void submit(PatchRecord record) {
        // Two runs with the same id share one record, and submitting either removes it for both.
        // The record object itself stays usable.
        records.remove(record.id);
    }
}
