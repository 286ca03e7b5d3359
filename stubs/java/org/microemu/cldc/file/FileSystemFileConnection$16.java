/*
 * Stand-in for the action that MicroEmulator 2.0.4's FileSystemFileConnection runs for its
 * setReadable and setWritable (compiled there as its anonymous class number 16). The host's action
 * calls File.setReadable or File.setWritable and then always File.setReadOnly, so Save in the
 * properties form left a file read-only whatever its boxes said. This one, ahead of the host's on
 * the class path (with --appclassloader system), makes only the call it is given.
 */
package org.microemu.cldc.file;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

class FileSystemFileConnection$16 implements PrivilegedExceptionAction<Object> {
    private final FileSystemFileConnection connection;
    private final Method setter;
    private final Boolean value;

    FileSystemFileConnection$16(FileSystemFileConnection connection, Method setter, Boolean value) {
        this.connection = connection;
        this.setter = setter;
        this.value = value;
    }

    public Object run() throws IOException {
        try {
            Field file = FileSystemFileConnection.class.getDeclaredField("file");
            file.setAccessible(true);
            setter.invoke(file.get(connection), value);
            return null;
        } catch (Exception e) {
            throw new IOException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }
}
