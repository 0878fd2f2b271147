/*
 * Keeps array elements in file order and renders them between brackets, separated by single
 * spaces. Elements are stored exactly as parsed, indirect references included. Once
 * resolveIndirectRef calls set_resolveInfo, get_obj passes each element through
 * PdfInterpreter.resolveIndirectRef, so callers receive the referenced object while the stored
 * reference stays unchanged. The typed getters only cast the result of get_obj, so a type mismatch
 * raises ClassCastException and an index outside 0..get_size()-1 raises IndexOutOfBoundsException.
 */
package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class PdfObjArray extends PdfObj {
    private ArrayList<PdfObj> _data = null;
    /**
     * Xref list used for resolution. It stays null until set_resolveInfo, which also turns
     * resolution on.
     */
    private ArrayList<PdfXrefEntry> _xrefLists = null;
    private boolean _resolveIndirectRef = false;

    public PdfObjArray(RandomAccessFile aFile, long p_offset, long p_offset_end) {
        super(TYPE_ARRAY, aFile, p_offset, p_offset_end);
        _data = new ArrayList<PdfObj>();
    }

    @Override
    public String toPdfString() {
        String result = "[";

        for (int i = 0; i < _data.size(); i++) {
            if (i != 0) result += " ";
            result += _data.get(i).toPdfString();
        }

        result += "]";
        return result;
    }

    @Override
    public void writePdfData(OutputStream aOutputStream) throws IOException {
        aOutputStream.write("[".getBytes());
        for (int i = 0; i < _data.size(); i++) {
            if (i != 0) aOutputStream.write(" ".getBytes());
            _data.get(i).writePdfData(aOutputStream);
        }
        aOutputStream.write("]".getBytes());
    }

    public void push_obj(PdfObj obj) {
        _data.add(obj);
    }

    public int get_size() {
        return _data.size();
    }

    public PdfObj get_obj(int idx) throws IOException, InvalidPdfException {
        PdfObj result = _data.get(idx);

        // With resolution on, every call re-reads a referenced object from the file, and nested
        // arrays and dictionaries come back with resolution on as well.
        if (_resolveIndirectRef == true) return PdfInterpreter.resolveIndirectRef(result, _file, _xrefLists);
        else return result;
    }

    public PdfObjArray get_objArray(int idx) throws IOException, InvalidPdfException {
        return (PdfObjArray) get_obj(idx);
    }

    public PdfObjBoolean get_objBoolean(int idx) throws IOException, InvalidPdfException {
        return (PdfObjBoolean) get_obj(idx);
    }

    public PdfObjDict get_objDict(int idx) throws IOException, InvalidPdfException {
        return (PdfObjDict) get_obj(idx);
    }

    public PdfObjName get_objName(int idx) throws IOException, InvalidPdfException {
        return (PdfObjName) get_obj(idx);
    }

    public PdfObjNumeric get_objNumeric(int idx) throws IOException, InvalidPdfException {
        return (PdfObjNumeric) get_obj(idx);
    }

    public PdfObjStream get_objStream(int idx) throws IOException, InvalidPdfException {
        return (PdfObjStream) get_obj(idx);
    }

    public PdfObjString get_objString(int idx) throws IOException, InvalidPdfException {
        return (PdfObjString) get_obj(idx);
    }

    void set_resolveInfo(ArrayList<PdfXrefEntry> xrefEntries) {
        _xrefLists = xrefEntries;
        _resolveIndirectRef = true;
    }

    /**
     * Can switch resolution off again while keeping the list, so that get_obj returns the stored
     * references.
     */
    void set_resolveIndirectRef(boolean resolveIndirectRef) {
        _resolveIndirectRef = resolveIndirectRef;
    }
}
