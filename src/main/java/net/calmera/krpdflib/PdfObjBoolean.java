/*
 * Holds one parsed boolean. toPdfString renders it as lowercase true or false whatever case was
 * read, and writePdfData writes those same bytes in the platform default charset.
 */
package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class PdfObjBoolean extends PdfObj {
    private boolean _data = false;

    public PdfObjBoolean(RandomAccessFile aFile, long p_offset, long p_offset_end, boolean p_data) {
        super(TYPE_BOOLEAN, aFile, p_offset, p_offset_end);
        _data = p_data;
    }

    @Override
    public String toPdfString() {
        return _data ? "true" : "false";
    }

    @Override
    public void writePdfData(OutputStream aOutputStream) throws IOException {
        aOutputStream.write(toPdfString().getBytes());
    }

    public boolean get_data() {
        return _data;
    }

    public void set_data(boolean set) {
        _data = set;
    }
}
