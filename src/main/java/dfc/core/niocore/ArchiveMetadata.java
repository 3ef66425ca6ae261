/*
 * Keeps the archive's version, date, size and URL in a small binary file on external storage. The
 * constructor loads a saved file if one exists, and the saved version replaces the one passed in.
 * saveMetadata writes the fields back in the same order, which the reader relies on. Read and
 * write errors are printed and otherwise ignored.
 */
package dfc.core.niocore;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * What is known of the downloaded resource archive, kept in
 * &lt;SD card&gt;/&lt;directory&gt;/&lt;fileName&gt;.
 */
public class ArchiveMetadata {
    private final File file;
    private String version;
    private long date = 0;
    private long size = 0;
    private String archiveUrl = "";

    /**
     * Fields are read in order. Example: version "2" is passed in and the file holds "1", but the
     * size read fails. getVersion then gives "1" and the date is loaded, while size and URL keep
     * their defaults of 0 and "".
     */
    public ArchiveMetadata(String version, String directory, String fileName) {
        this.version = version;
        file = new File(Environment.getExternalStorageDirectory(), directory + "/" + fileName);
        if (file.exists()) {
            try {
                DataInputStream dis = new DataInputStream(new FileInputStream(file));
                try {
                    this.version = dis.readUTF();
                    date = dis.readLong();
                    size = dis.readLong();
                    archiveUrl = dis.readUTF();
                } finally {
                    dis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean exists() {
        return file.exists();
    }

    public void saveMetadata() {
        try {
            // Creates the directory first, because FileOutputStream does not create missing parent
            // directories.
            file.getParentFile().mkdirs();
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
            try {
                // The order must match the constructor's reads: UTF version, long date, long size,
                // UTF URL.
                dos.writeUTF(version);
                dos.writeLong(date);
                dos.writeLong(size);
                dos.writeUTF(archiveUrl);
            } finally {
                dos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getArchiveUrl() {
        return archiveUrl;
    }

    public void setArchiveUrl(String archiveUrl) {
        this.archiveUrl = archiveUrl;
    }
}
