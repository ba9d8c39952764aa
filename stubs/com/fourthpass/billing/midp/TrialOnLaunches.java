/*
 * 替身：计费库的“按启动次数试用”检查（没有仓库提供该库），永远按未付费回答。
 * 已用的启动次数存在记录库 "trial" 的第一条记录里；用满 LAUNCHES 次即到期。
 * 空记录库（新安装）就是一次新的试用。
 */
package com.fourthpass.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    /** 试用允许的启动次数 */
    static final int LAUNCHES = 5;

    static final String STORE = "trial";

    /** 试用次数已用完时返回 true */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        return readLaunches() >= LAUNCHES;
    }

    /** 记下本次启动 */
    public static void setIsCheckedExpiration() {
        int launches = readLaunches() + 1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(launches);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static int readLaunches() {
        int launches = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                launches = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return launches;
    }
}
