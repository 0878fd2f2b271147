package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The PDF null object, written back as "null".
 */
public class PdfObjNull extends PdfObj {

    public PdfObjNull(RandomAccessFile aFile, long p_offset, long p_offset_end) {
        super(TYPE_NULL, aFile, p_offset, p_offset_end);
    }

    @Override
    public String toPdfString() {
        return "null";
    }

    @Override
    public void writePdfData(OutputStream aOutputStream) throws IOException {
        aOutputStream.write(toPdfString().getBytes());
    }
}
