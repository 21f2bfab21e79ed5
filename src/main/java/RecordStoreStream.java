/*
 * Persists a byte stream as one RMS record. createOutputStream wraps an in-memory buffer that
 * reaches the record store only when the stream is closed, and createInputStream reads the newest
 * record back. Both open the store with create set to true, so reading a store that does not exist
 * yet creates it, adds an empty record and returns null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Buffers written bytes and stores them in the last record of a record store when closed.
 */
public final class RecordStoreStream extends OutputStream {
    private String recordName;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private RecordStoreStream(String str) {
        this.recordName = str;
    }

    @Override
    public final void write(int i) throws IOException {
        this.buffer.write(i);
    }

    @Override
    public final void close() throws IOException {
        // Nothing reaches the store before close. The buffer and store are closed on both
        // exception paths and on the normal path, and a RecordStoreException is rethrown as an
        // IOException carrying its text.
        RecordStore rs = null;
        try {
            byte[] tb = this.buffer.toByteArray();
            rs = RecordStore.openRecordStore(this.recordName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(tb, 0, tb.length);
            } else {
                // Overwrites the record whose ID equals the record count, so with one record the
                // data replaces record 1 and the store does not grow.
                rs.setRecord(rs.getNumRecords(), tb, 0, tb.length);
            }
        } catch (RecordStoreException f) {
            try {
                this.buffer.close();
            } catch (IOException e) {
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
            throw new IOException(f.toString());
        } catch (Throwable th) {
            try {
                this.buffer.close();
            } catch (IOException e3) {
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e4) {
                }
            }
            throw th;
        }
        try {
            this.buffer.close();
        } catch (IOException e5) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e6) {
            }
        }
    }

    public static DataOutputStream createOutputStream(String name) {
        RecordStoreStream rss = new RecordStoreStream(name);
        return new DataOutputStream(rss);
    }

    public static DataInputStream createInputStream(String name) {
        RecordStore rs = null;
        DataInputStream is = null;
        try {
            try {
                rs = RecordStore.openRecordStore(name, true);
                // A new or empty store gets an empty record and null is returned, so callers must
                // treat null as no saved data. The next close then overwrites that record.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(null, 0, 0);
                } else {
                    byte[] bytes = rs.getRecord(rs.getNumRecords());
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    is = new DataInputStream(bais);
                }
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }
            } catch (Exception ex) {
                // Any exception is swallowed and null returned. That includes reading a record
                // with no data, for which getRecord gives null.
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (RecordStoreException e2) {
                    }
                }
            }
            return is;
        } catch (Throwable th) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e3) {
                }
            }
            throw th;
        }
    }
}
