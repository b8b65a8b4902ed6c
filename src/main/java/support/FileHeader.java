/*
 * Holds four values describing a file and stores them as a 24-byte big-endian record: int version,
 * int flags, long modifiedTime, long length, in that order. read and write must keep this order,
 * and equals and hashCode cover all four fields.
 */
package support;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class FileHeader {
    public final int flags;
    public final long modifiedTime;
    public final int version;
    public final long length;

    public FileHeader(int version, int flags, long modifiedTime, long length) {
        this.version = version;
        this.flags = flags;
        this.modifiedTime = modifiedTime;
        this.length = length;
    }

    public static FileHeader read(File file) throws IOException {
        DataInputStream stream = new DataInputStream(new FileInputStream(file));
        FileHeader header;
        // Java evaluates arguments left to right, so the reads fill version, flags, modifiedTime
        // and length in file order; a file shorter than 24 bytes throws EOFException, and the
        // finally block closes the stream either way.
        try { header = new FileHeader(stream.readInt(), stream.readInt(), stream.readLong(), stream.readLong()); }
        finally { stream.close(); }
        return header;
    }

    public final void write(File file) throws IOException {
        // Any existing file is deleted before writing, and the result of delete is ignored.
        file.delete();
        DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
        try {
            stream.writeInt(this.version);
            stream.writeInt(this.flags);
            stream.writeLong(this.modifiedTime);
            stream.writeLong(this.length);
        } finally {
            stream.close();
        }
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        return object instanceof FileHeader fileHeader && this.flags == fileHeader.flags
                && this.modifiedTime == fileHeader.modifiedTime && this.version == fileHeader.version
                && this.length == fileHeader.length;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.flags, this.modifiedTime, this.version, this.length);
    }
}
