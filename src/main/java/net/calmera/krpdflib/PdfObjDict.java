/*
 * Maps name keys, stored without their slash, to parsed values; PdfInterpreter.getDictionaryObject
 * fills it through set_obj. Output walks the HashMap key set, so entries come out in hash order
 * rather than file order, each as '/key value', joined by single spaces inside << >>. Resolution
 * works as in PdfObjArray: after set_resolveInfo, get_obj and the typed getters pass values
 * through PdfInterpreter.resolveIndirectRef, while get_objIndirectRef reads the map directly.
 */
package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PdfObjDict extends PdfObj {
    private HashMap<String, PdfObj> _data = null;
    private ArrayList<PdfXrefEntry> _xrefLists = null;
    private boolean _resolveIndirectRef = false;

    public PdfObjDict(RandomAccessFile aFile, long p_offset, long p_offset_end) {
        super(TYPE_DICTIONARY, aFile, p_offset, p_offset_end);
        _data = new HashMap<String, PdfObj>();
    }

    @Override
    public String toPdfString() {
        String result = "<<";
        Iterator<String> iKey = _data.keySet().iterator();
        for (boolean first = true; iKey.hasNext(); ) {
            if (first) first = false;
            else result += " ";
            String key = iKey.next();
            result += "/" + key + " " + _data.get(key).toPdfString();
        }
        result += ">>";
        return result;
    }

    @Override
    public void writePdfData(OutputStream aOutputStream) throws IOException {
        aOutputStream.write("<<".getBytes());
        Iterator<String> iKey = _data.keySet().iterator();
        for (boolean first = true; iKey.hasNext(); ) {
            if (first) first = false;
            else aOutputStream.write(" ".getBytes());
            String key = iKey.next();
            aOutputStream.write(("/" + key + " ").getBytes());
            _data.get(key).writePdfData(aOutputStream);
        }
        aOutputStream.write(">>".getBytes());
    }

    /**
     * A missing key gives null in both modes, because resolveIndirectRef returns null for null.
     */
    PdfObj get_obj(String key) throws IOException, InvalidPdfException {
        PdfObj result = _data.get(key);

        if (_resolveIndirectRef == true) return PdfInterpreter.resolveIndirectRef(result, _file, _xrefLists);
        else return result;
    }

    public PdfObjArray get_objArray(String key) throws IOException, InvalidPdfException {
        return (PdfObjArray) get_obj(key);
    }

    public PdfObjBoolean get_objBoolean(String key) throws IOException, InvalidPdfException {
        return (PdfObjBoolean) get_obj(key);
    }

    public PdfObjDict get_objDict(String key) throws IOException, InvalidPdfException {
        return (PdfObjDict) get_obj(key);
    }

    /**
     * Casts the stored entry without resolving it, so it returns null for a missing key and throws
     * ClassCastException if the entry is not a reference.
     */
    public PdfObjIndirectRef get_objIndirectRef(String key) {
        return (PdfObjIndirectRef) _data.get(key);
    }

    public PdfObjName get_objName(String key) throws IOException, InvalidPdfException {
        return (PdfObjName) get_obj(key);
    }

    public PdfObjNumeric get_objNumeric(String key) throws IOException, InvalidPdfException {
        return (PdfObjNumeric) get_obj(key);
    }

    public PdfObjStream get_objStream(String key) throws IOException, InvalidPdfException {
        return (PdfObjStream) get_obj(key);
    }

    public PdfObjString get_objString(String key) throws IOException, InvalidPdfException {
        return (PdfObjString) get_obj(key);
    }

    /**
     * Replaces any value already stored under the key; the parser may store null here.
     */
    void set_obj(String key, PdfObj obj) {
        _data.put(key, obj);
    }

    boolean is_exist_obj(String key) {
        return _data.containsKey(key);
    }

    void remove_obj(String key) {
        _data.remove(key);
    }

    /**
     * Returns the HashMap's live key view, so removing a name through it also removes the entry
     * from the dictionary.
     */
    Set<String> get_all_names() {
        return _data.keySet();
    }

    void set_resolveInfo(ArrayList<PdfXrefEntry> xrefEntries) {
        _xrefLists = xrefEntries;
        _resolveIndirectRef = true;
    }

    void set_resolveIndirectRef(boolean resolveIndirectRef) {
        _resolveIndirectRef = resolveIndirectRef;
    }
}
