/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.StreamOpenMode;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.omg.CORBA.StringHolder;

/** Filerefs of a workspace: files of this machine; device TEMP makes a temporary file. */
public class FileService extends org.omg.CORBA.LocalObject implements IFileService {
    private final List temporary = new ArrayList();
    private int count;

    public synchronized IFileref AssignFileref(String name, String device, String fileName, String options,
            StringHolder assignedName) throws GenericError {
        try {
            File file;
            if ("TEMP".equalsIgnoreCase(device)) {
                file = File.createTempFile("fileref", ".tmp");
                temporary.add(file);
            } else {
                file = new File(fileName);
            }
            assignedName.value = (name == null || name.length() == 0) ? "#LN" + (++count) : name;
            return new Fileref(file);
        } catch (IOException e) {
            throw new GenericError(e.getMessage());
        }
    }

    synchronized void close() {
        for (Iterator it = temporary.iterator(); it.hasNext();) {
            ((File) it.next()).delete();
        }
        temporary.clear();
    }

    static class Fileref extends org.omg.CORBA.LocalObject implements IFileref {
        private final File file;

        Fileref(File file) {
            this.file = file;
        }

        public IBinaryStream OpenBinaryStream(StreamOpenMode mode) throws GenericError {
            try {
                return new BinaryStream(new FileInputStream(file));
            } catch (IOException e) {
                throw new GenericError(e.getMessage());
            }
        }
    }

    static class BinaryStream extends org.omg.CORBA.LocalObject implements IBinaryStream {
        private final FileInputStream in;

        BinaryStream(FileInputStream in) {
            this.in = in;
        }

        public void Read(int numBytes, OctetSeqHolder bytes) throws GenericError {
            try {
                byte[] buffer = new byte[numBytes];
                int n = in.read(buffer);
                bytes.value = n <= 0 ? new byte[0] : java.util.Arrays.copyOf(buffer, n);
            } catch (IOException e) {
                throw new GenericError(e.getMessage());
            }
        }

        public void Close() throws GenericError {
            try {
                in.close();
            } catch (IOException e) {
                throw new GenericError(e.getMessage());
            }
        }
    }
}
