/*
 * Abstract base for every parsed PDF value. It stores a TYPE_ code that callers check with
 * get_type before casting, the file the value was read from, and its byte range. Object and
 * generation numbers start at 0 and are set only when the value is loaded as an indirect object by
 * PdfInterpreter.getIndirectObject. Subclasses supply toPdfString and writePdfData to render the
 * value back in PDF syntax.
 */
package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public abstract class PdfObj {
    // pdf types
    public static final int TYPE_INVALID = 0;
    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_NUMERIC = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_NAME = 4;
    public static final int TYPE_ARRAY = 5;
    public static final int TYPE_DICTIONARY = 6;
    public static final int TYPE_STREAM = 7;
    public static final int TYPE_INDIRECT_REF = 8;
    public static final int TYPE_INDIRECT = 9;
    public static final int TYPE_NULL = 10;

    protected int _type;
    protected RandomAccessFile _file;
    /**
     * Offsets come from the parser. Whether offsetEnd is the closing byte or one past the last
     * byte depends on the kind of object: a dictionary's is its first '>', a name's is the byte
     * after the name.
     */
    protected long _offset;
    protected long _offsetEnd;
    protected int _objNum;
    protected int _genNum;

    public PdfObj(int p_type, RandomAccessFile aFile, long p_offset, long p_offsetEnd) {
        _type = p_type;
        _file = aFile;
        _offset = p_offset;
        _offsetEnd = p_offsetEnd;
        _objNum = 0;
        _genNum = 0;
    }

    public abstract String toPdfString();

    public abstract void writePdfData(OutputStream aOutputStream) throws IOException;

    public int get_type() {
        return _type;
    }

    public long get_offset() {
        return _offset;
    }

    public long get_offsetEnd() {
        return _offsetEnd;
    }

    public int get_objNum() {
        return _objNum;
    }

    public int get_genNum() {
        return _genNum;
    }

    public void set_offset(int p_offset) {
        _offset = p_offset;
    }

    public void set_offsetEnd(long offsetEnd) {
        this._offsetEnd = offsetEnd;
    }

    public void set_objNum(int objNum) {
        this._objNum = objNum;
    }

    public void set_genNum(int genNum) {
        this._genNum = genNum;
    }
}
