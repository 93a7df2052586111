// Part of the IoCHub stand-in: the frames that the stand-in client and relay exchange.
package cn.zenmerel.iochublibrary.relay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stands in for the protocol between the IoCHub SDK and its cloud server, shared by IoCHubClient
 * and RelayServer. A frame is a type byte, a field count and the fields, each tagged as int ('I'),
 * text ('S') or bytes ('B').
 */
public class Frame {
    public static final int LOGIN = 1;        // node ID, access mode, verify code
    public static final int LOGIN_RESULT = 2; // error code (0 ok), host and port the relay sees
    public static final int MODE = 3;         // access mode, verify code
    public static final int OPEN = 4;         // target node ID, verify code
    public static final int OPENED = 5;       // session ID, peer node ID
    public static final int OPEN_FAILED = 6;  // target node ID, error code
    public static final int DATA = 7;         // session ID, data
    public static final int CLOSE = 8;        // session ID
    public static final int CLOSED = 9;       // session ID, node ID that closed it
    public static final int LIST = 10;        // no fields
    public static final int NODES = 11;       // node IDs of the other online nodes

    private final int type;
    private final Object[] fields;

    public Frame(int type, Object... fields) {
        this.type = type;
        this.fields = fields;
    }

    public int getType() {
        return type;
    }

    public int size() {
        return fields.length;
    }

    public int getInt(int index) {
        return (Integer) fields[index];
    }

    public String getString(int index) {
        return (String) fields[index];
    }

    public byte[] getBytes(int index) {
        return (byte[]) fields[index];
    }

    // A null text field is written as "".
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(type);
        out.writeShort(fields.length);
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeByte('I');
                out.writeInt((Integer) field);
            } else if (field instanceof byte[]) {
                byte[] data = (byte[]) field;
                out.writeByte('B');
                out.writeInt(data.length);
                out.write(data);
            } else {
                out.writeByte('S');
                out.writeUTF(field == null ? "" : (String) field);
            }
        }
    }

    public static Frame read(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        Object[] fields = new Object[in.readUnsignedShort()];
        for (int i = 0; i < fields.length; i++) {
            int tag = in.readUnsignedByte();
            if (tag == 'I') {
                fields[i] = in.readInt();
            } else if (tag == 'B') {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                fields[i] = data;
            } else if (tag == 'S') {
                fields[i] = in.readUTF();
            } else {
                throw new IOException("bad field tag " + tag);
            }
        }
        return new Frame(type, fields);
    }
}
