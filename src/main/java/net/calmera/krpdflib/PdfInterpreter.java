/*
 * Parses PDF syntax directly from a RandomAccessFile into PdfObj trees, reading byte by byte from
 * the current file pointer. nextPdfObject asks nextToken what kind of token comes next, then hands
 * the file to the matching get...Object method, which reads the rest of the value and records its
 * start and end offsets. Dictionaries and arrays call nextPdfObject recursively until it returns
 * null at '>>' or ']'. The file pointer is the only shared state, so each parser leaves it where
 * the next token begins, and callers must seek before parsing. resolveIndirectRef and
 * getIndirectObject turn 'num gen R' references into the objects they point to, using a list of
 * xref entries indexed by object number.
 */
package net.calmera.krpdflib;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;

import net.calmera.util.Base16Encode;
import net.calmera.util.Base8Encode;
import net.calmera.util.FileUtil;

public class PdfInterpreter {
    // token types
    protected static final int PDF_TOKEN_INVALID = 0;
    protected static final int PDF_TOKEN_NULL = 1;
    protected static final int PDF_TOKEN_STRING = 2;
    protected static final int PDF_TOKEN_HEX_STRING = 3;
    protected static final int PDF_TOKEN_NAME = 4;
    protected static final int PDF_TOKEN_BOOLEAN = 5;
    protected static final int PDF_TOKEN_STREAM = 6;
    protected static final int PDF_TOKEN_NUMERIC = 7;
    protected static final int PDF_TOKEN_INDIRECT_REF = 8;
    protected static final int PDF_TOKEN_BEGIN_DICT = 9;
    protected static final int PDF_TOKEN_END_DICT = 10;
    protected static final int PDF_TOKEN_BEGIN_ARRAY = 11;
    protected static final int PDF_TOKEN_END_ARRAY = 12;
    protected static final int PDF_TOKEN_END = 0x63;

    // char type
    protected static final int CHAR_TYPE_OTHER = 0;
    /**
     * Categories returned by charType; NUMERIC covers the sign characters and the decimal point as
     * well as digits.
     */
    protected static final int CHAR_TYPE_WHITE_SPACE = 1;
    protected static final int CHAR_TYPE_NUMERIC = 2;
    protected static final int CHAR_TYPE_DELIMITER = 3;

    /**
     * Returns one parsed value starting at the file pointer, or null when the token is '>>', ']'
     * or the stream keyword, since the switch has no case for those. getDictionaryObject and
     * getArrayObject rely on that null as their end marker. If the file ends before any token is
     * found, the EOFException from the reads propagates.
     */
    public static PdfObj nextPdfObject(RandomAccessFile file) throws IOException, InvalidPdfException {
        PdfObj result = null;

        // get next token type
        switch (nextToken(file)) {
            case PDF_TOKEN_STRING:
                result = getStringObject(file);
                break;
            case PDF_TOKEN_HEX_STRING:
                result = getHexStringObject(file);
                break;
            case PDF_TOKEN_NAME:
                result = getNameObject(file);
                break;
            case PDF_TOKEN_BOOLEAN:
                result = getBooleanObject(file);
                break;
            case PDF_TOKEN_NUMERIC:
                result = getNumericObject(file);
                break;
            case PDF_TOKEN_INDIRECT_REF:
                result = getIndirectRefObject(file);
                break;
            case PDF_TOKEN_BEGIN_DICT:
                // dictionary or stream
                PdfObjDict objDict = getDictionaryObject(file);

                // if stream, treat as stream
                long offset = file.getFilePointer();
                try {
                    if (nextToken(file) == PDF_TOKEN_STREAM) {
                        result = getStreamObject(file, objDict);
                        // This break leaves the switch and skips the rewind below, so the pointer
                        // stays where getStreamObject left it.
                        break;
                    }
                } catch (EOFException e) {
                }
                // Reached when the peek found some other token or hit end of file, so a dictionary
                // at the very end of the file is still returned as a dictionary.
                file.seek(offset);
                result = objDict;
                break;
            case PDF_TOKEN_BEGIN_ARRAY:
                result = getArrayObject(file);
                break;
            case PDF_TOKEN_NULL:
                // nextToken has already consumed "null", so the object spans the four bytes before
                // the pointer; with the pointer at 104 the range is 100 to 104.
                result = new PdfObjNull(file, file.getFilePointer() - 4, file.getFilePointer());
                break;
        }

        return result;
    }

    /**
     * Skips any byte it does not recognize, including whitespace, ')', a lone '>' and letters
     * other than t/f/s/n. After dict, hex string, name, string, array and null tokens the pointer
     * sits past the lead bytes. For boolean, numeric and indirect-ref tokens it is rewound to the
     * first byte. The loop only leaves by break, so INVALID is never returned.
     */
    protected static int nextToken(RandomAccessFile file) throws IOException {
        int result = PDF_TOKEN_INVALID;

        // first take control token
        while (true) {
            byte readch = file.readByte();

            // '<<' opens a dictionary. A single '<' starts a hex string, and the seek gives back
            // the byte after it so getHexStringObject reads that byte as data.
            if (readch == '<') {
                long offset = file.getFilePointer();

                if (file.readByte() == '<') {
                    result = PDF_TOKEN_BEGIN_DICT;
                    break;
                }

                file.seek(offset);
                result = PDF_TOKEN_HEX_STRING;
                break;
            } else if (readch == '>') {
                // A single '>' is given back and skipped; only '>>' forms a token here.
                long offset = file.getFilePointer();

                if (file.readByte() == '>') {
                    result = PDF_TOKEN_END_DICT;
                    break;
                }

                file.seek(offset);
                continue;
            } else if (readch == '[') {
                result = PDF_TOKEN_BEGIN_ARRAY;
                break;
            } else if (readch == ']') {
                result = PDF_TOKEN_END_ARRAY;
                break;
            } else if (readch == '/') {
                result = PDF_TOKEN_NAME;
                break;
            } else if (readch == '(') {
                result = PDF_TOKEN_STRING;
                break;
            }

            // boolean
            if (readch == 't' || readch == 'T' || readch == 'f' || readch == 'F') {
                file.seek(file.getFilePointer() - 1);
                result = PDF_TOKEN_BOOLEAN;
                break;
            }

            // stream
            if (readch == 's') {
                // After 's', only the next five bytes "tream" make the stream keyword; otherwise
                // the pointer returns to just after the 's', and that 's' is skipped like any
                // other letter.
                long offset = file.getFilePointer();

                // stream
                byte[] cmpBuffer5 = new byte[5];
                file.read(cmpBuffer5);
                if (cmpBuffer5[0] == 't' && cmpBuffer5[1] == 'r' && cmpBuffer5[2] == 'e' && cmpBuffer5[3] == 'a'
                        && cmpBuffer5[4] == 'm') {
                    result = PDF_TOKEN_STREAM;
                    break;
                }

                file.seek(offset);
                continue;
            }

            // null
            if (readch == 'n') {
                // After 'n', only "ull" completes the null keyword; otherwise the 'n' is skipped
                // and scanning resumes at the byte after it.
                long offset = file.getFilePointer();

                byte[] cmpBuffer3 = new byte[3];
                file.read(cmpBuffer3);
                if (cmpBuffer3[0] == 'u' && cmpBuffer3[1] == 'l' && cmpBuffer3[2] == 'l') {
                    result = PDF_TOKEN_NULL;
                    break;
                }

                file.seek(offset);
                continue;
            }

            // numeric or indirect object ref
            if (readch >= '0' && readch <= '9') {
                // A digit may start a number or an indirect reference, so a lookahead checks for
                // digits, one space, digits, one space, 'R'. For "12 0 R" the first skip returns
                // the space after 12, the second returns the space after 0, and then 'R' is read,
                // giving INDIRECT_REF. For "12 0 obj" the last read is 'o', so the result is
                // NUMERIC.
                long offset = file.getFilePointer();

                try {
                    if (readSkipNumericChar(file) == ' ' && readSkipNumericChar(file) == ' '
                            && file.readByte() == 'R') {
                        result = PDF_TOKEN_INDIRECT_REF;
                        file.seek(offset - 1);
                        break;
                    }
                } catch (EOFException e) {
                }

                // Any mismatch, or end of file during the lookahead, yields NUMERIC. Both outcomes
                // rewind to the first digit so the object parser reads the whole number.
                result = PDF_TOKEN_NUMERIC;
                file.seek(offset - 1);
                break;
            }

            if (readch == '+' || readch == '-') {
                file.seek(file.getFilePointer() - 1);
                result = PDF_TOKEN_NUMERIC;
                break;
            }
        }

        return result;
    }

    /**
     * Consumes a run of numeric characters and returns the first byte after it, which is consumed
     * too. If the first byte read is not numeric, it is returned at once.
     */
    private static byte readSkipNumericChar(RandomAccessFile file) throws IOException {
        byte result = 0;

        do {
            result = file.readByte();
        } while (result == '+' || result == '-' || result == '.' || (result >= '0' && result <= '9'));

        return result;
    }

    /**
     * Consumes whitespace (NUL, tab, LF, FF, CR, space) and returns the first other byte, which is
     * also consumed.
     */
    private static byte readSkipWhiteSpaceChar(RandomAccessFile file) throws IOException {
        byte result = 0;

        do {
            result = file.readByte();
        } while (result == 0 || result == 9 || result == 10 || result == 12 || result == 13 || result == 32);

        return result;
    }

    /**
     * Classifies one byte. The whitespace set matches readSkipWhiteSpaceChar, the numeric set
     * matches readSkipNumericChar, and the delimiters are ( ) < > [ ] /. Every other byte is
     * OTHER.
     */
    private static int charType(char ch) {
        if (ch == 0 || ch == 9 || ch == 10 || ch == 12 || ch == 13 || ch == 32)
            return CHAR_TYPE_WHITE_SPACE;

        if (ch == '+' || ch == '-' || ch == '.' || (ch >= '0' && ch <= '9'))
            return CHAR_TYPE_NUMERIC;

        if (ch == '(' || ch == ')' || ch == '<' || ch == '>' || ch == '[' || ch == ']' || ch == '/')
            return CHAR_TYPE_DELIMITER;

        return CHAR_TYPE_OTHER;
    }

    /**
     * True for a byte that continues a name: neither whitespace nor a delimiter.
     */
    protected static boolean isNameChar(byte ch) {
        return charType((char) ch) != CHAR_TYPE_DELIMITER && charType((char) ch) != CHAR_TYPE_WHITE_SPACE;
    }

    /**
     * Entered just past '('; offset is that '(' and offsetEnd is the closing ')'. Bytes are copied
     * as they are, apart from backslash escapes. The first unescaped ')' ends the string, so a ')'
     * inside must be escaped to be kept. Running off the end of the file throws EOFException.
     */
    protected static PdfObjString getStringObject(RandomAccessFile file) throws IOException {
        long offset = file.getFilePointer() - 1;
        long offsetEnd;
        ByteArrayOutputStream sBuffer = new ByteArrayOutputStream();

        while (true) {
            byte readch = file.readByte();

            // escape
            if (readch == '\\') {
                readch = file.readByte();

                // An octal escape always consumes the next two bytes as well, digits or not. The
                // three characters go to Base8Encode.dec, and ByteArrayOutputStream.write keeps
                // only the low eight bits of the result.
                if (readch >= '0' && readch <= '7') {
                    // octal
                    StringBuffer strOctDec = new StringBuffer(3);
                    strOctDec.append((char) readch);
                    strOctDec.append((char) file.readByte());
                    strOctDec.append((char) file.readByte());
                    sBuffer.write(Base8Encode.dec(strOctDec.toString()));
                } else if (readch == 'n') {
                    sBuffer.write(10);
                } else if (readch == 'r') {
                    sBuffer.write(13);
                } else if (readch == 't') {
                    sBuffer.write(9);
                } else if (readch == 'b') {
                    sBuffer.write(8);
                } else if (readch == 'f') {
                    sBuffer.write(12);
                } else if (readch == '\\') {
                    sBuffer.write('\\');
                } else if (readch == '(') {
                    sBuffer.write('(');
                } else if (readch == ')') {
                    sBuffer.write(')');
                }
                // A backslash followed by any other byte, a line break included, drops both bytes.
                continue;
            }

            // if not escaped, treat as string end
            if (readch == ')') {
                offsetEnd = file.getFilePointer() - 1;
                break;
            }

            sBuffer.write(readch);
        }

        return new PdfObjString(file, offset, offsetEnd, sBuffer.toByteArray(), false);
    }

    /**
     * Entered just past '<'. Every byte up to the next '>' is gathered, whitespace included, and
     * the text is passed to Base16Encode.dec. offset is the '<' and offsetEnd is the '>'. The last
     * constructor argument is true here and false in getStringObject.
     */
    protected static PdfObjString getHexStringObject(RandomAccessFile file) throws IOException {
        long offset = file.getFilePointer() - 1;
        long offsetEnd;
        StringBuffer strBuffer = new StringBuffer();

        while (true) {
            byte readch = file.readByte();

            // check end
            if (readch == '>') {
                offsetEnd = file.getFilePointer() - 1;
                break;
            }

            strBuffer.append((char) readch);
        }

        return new PdfObjString(file, offset, offsetEnd, Base16Encode.dec(strBuffer.toString()), true);
    }

    /**
     * Entered just past '/'. Collects bytes while isNameChar holds and stores them without the
     * slash. The byte that stops the loop is given back so the next token starts on it, and
     * offsetEnd is that byte's position. "/Type/Page" yields Type with the pointer on the second
     * '/'; "/ " yields an empty name.
     */
    protected static PdfObjName getNameObject(RandomAccessFile file) throws IOException {
        long offset = file.getFilePointer() - 1;
        long offsetEnd;
        StringBuffer strBuffer = new StringBuffer();

        while (true) {
            byte readch = file.readByte();

            if (!isNameChar(readch))
                break;

            strBuffer.append((char) readch);
        }

        file.seek(file.getFilePointer() - 1);
        offsetEnd = file.getFilePointer();
        return new PdfObjName(file, offset, offsetEnd, strBuffer.toString());
    }

    /**
     * Entered with the pointer on the first letter. Reads three more bytes after t/T, or four
     * after f/F, and compares them ignoring case, so TRUE and False are accepted. Anything else,
     * including a short read at end of file, throws InvalidPdfException. offsetEnd is just past
     * the last letter.
     */
    protected static PdfObjBoolean getBooleanObject(RandomAccessFile file) throws IOException, InvalidPdfException {
        long offset = file.getFilePointer();
        long offsetEnd;
        boolean data = false;
        byte readByte = file.readByte();
        byte[] cmpString;
        String str;
        if (readByte == 't' || readByte == 'T') {
            cmpString = new byte[3];
            file.read(cmpString);
            str = new String(cmpString);
            if (str.equalsIgnoreCase("rue"))
                data = true;
            else {
                throw new InvalidPdfException("invalid boolean object.");
            }
        } else if (readByte == 'f' || readByte == 'F') {
            cmpString = new byte[4];
            file.read(cmpString);
            str = new String(cmpString);
            if (str.equalsIgnoreCase("alse"))
                data = false;
            else {
                throw new InvalidPdfException("invalid boolean object.");
            }
        } else {
            throw new InvalidPdfException("invalid boolean object.");
        }

        offsetEnd = file.getFilePointer();
        return new PdfObjBoolean(file, offset, offsetEnd, data);
    }

    /**
     * Collects sign, digit and '.' bytes, gives back the byte that stopped the loop, and builds a
     * BigDecimal from the text. For example, "-3.5]" yields -3.5 with the pointer on ']'.
     * BigDecimal rejects text such as "1.2.3" or a lone "-" with NumberFormatException, and end of
     * file inside the number throws EOFException.
     */
    protected static PdfObjNumeric getNumericObject(RandomAccessFile file) throws IOException {
        long offset = file.getFilePointer();
        StringBuffer strBuffer = new StringBuffer();

        while (true) {
            byte readByte = file.readByte();

            if (charType((char) readByte) != CHAR_TYPE_NUMERIC)
                break;

            strBuffer.append((char) readByte);
        }

        BigDecimal data = new BigDecimal(strBuffer.toString());

        file.seek(file.getFilePointer() - 1);
        long offsetEnd = file.getFilePointer();
        return new PdfObjNumeric(file, offset, offsetEnd, data);
    }

    /**
     * Parses "num gen R" starting on the first digit. Integer.parseInt accepts the sign bytes the
     * loops collect but throws on '.'. The byte after each number is consumed rather than given
     * back. For "7 0 R" read from position 50, offset is 50 and offsetEnd is 55, just past 'R'.
     */
    protected static PdfObjIndirectRef getIndirectRefObject(RandomAccessFile file) throws IOException,
            InvalidPdfException {
        long offset = file.getFilePointer();
        StringBuffer strBuffer = new StringBuffer();

        // required first numeric
        while (true) {
            byte readByte = file.readByte();
            if (charType((char) readByte) != CHAR_TYPE_NUMERIC)
                break;
            strBuffer.append((char) readByte);
        }
        int objNum = Integer.parseInt(strBuffer.toString());

        // required second numeric
        strBuffer = new StringBuffer();
        byte readByte;
        while (true) {
            // Only the first read skips whitespace, so any run of whitespace may separate the two
            // numbers, but the digits of the second number must be contiguous.
            if (strBuffer.length() == 0)
                readByte = readSkipWhiteSpaceChar(file);
            else
                readByte = file.readByte();
            if (charType((char) readByte) != CHAR_TYPE_NUMERIC)
                break;
            strBuffer.append((char) readByte);
        }
        int genNum = Integer.parseInt(strBuffer.toString());

        // require 'R'
        int rToken = readSkipWhiteSpaceChar(file);
        if (rToken != 'R') {
            throw new InvalidPdfException("invalid indirect ref object.");
        }

        long offsetEnd = file.getFilePointer();
        return new PdfObjIndirectRef(file, offset, offsetEnd, objNum, genNum);
    }

    /**
     * Entered past '<<'; offset is the first '<'. Reads key/value pairs through nextPdfObject
     * until it returns null, which happens at '>>' (and also at ']' or a stream keyword).
     * offsetEnd is two bytes before the pointer, which is the first '>' when '>>' ended the loop.
     * A later duplicate key replaces the earlier value in the map.
     */
    protected static PdfObjDict getDictionaryObject(RandomAccessFile file) throws IOException, InvalidPdfException {
        long offset = file.getFilePointer() - 2;
        long offsetEnd;
        PdfObjDict objDict = new PdfObjDict(file, offset, 0);
        PdfObj objKey;
        PdfObjName objName;
        PdfObj objValue;

        while (true) {
            // dict key
            objKey = nextPdfObject(file);
            if (objKey == null)
                break;
            if (objKey.get_type() != PdfObj.TYPE_NAME)
                throw new InvalidPdfException("dictionary key should be name object.");
            objName = (PdfObjName) objKey;

            // dict value
            objValue = nextPdfObject(file);

            objDict.set_obj(objName.get_data(), objValue);
        }

        offsetEnd = file.getFilePointer() - 2;
        objDict.set_offsetEnd(offsetEnd);
        return objDict;
    }

    /**
     * Entered past "stream"; offset is its 's'. A freshly parsed dict has resolution off, so an
     * indirect /Length is still TYPE_INDIRECT_REF and takes the scanning branch.
     */
    protected static PdfObjStream getStreamObject(RandomAccessFile file, PdfObjDict objDict) throws IOException,
            InvalidPdfException {
        long offset = file.getFilePointer() - 6;
        long offsetEnd = 0;
        // The data starts at the position FileUtil.skipCRLF returns when started just after the
        // keyword.
        long dataOffset = FileUtil.skipCRLF(file, file.getFilePointer());
        long dataLength = 0;

        PdfObj objLength = null;
        if (objDict != null)
            objLength = objDict.get_obj(PdfName.Length);

        // With a direct numeric /Length, the search for endstream starts at dataOffset +
        // dataLength, so the stream bytes are not scanned. For example, data at 1000 with /Length
        // 250 starts the search at 1250.
        if (objLength != null && objLength.get_type() == PdfObj.TYPE_NUMERIC) {
            // quickly find endstream, using Length information
            dataLength = ((PdfObjNumeric) objLength).get_dataByInt();
            offsetEnd = FileUtil.find(file, "endstream".getBytes(), dataOffset + dataLength, -1);
            if (offsetEnd == -1)
                throw new InvalidPdfException("endstream not found.");
        } else {
            // find endstream at current offset
            offsetEnd = FileUtil.find(file, "endstream".getBytes(), file.getFilePointer(), -1);
            if (offsetEnd == -1)
                throw new InvalidPdfException("endstream not found.");

            // set length
            dataLength = FileUtil.skipCRLFR(file, offsetEnd - 1) - dataOffset + 1;
        }

        // new stream object
        PdfObjStream objStream = new PdfObjStream(file, offset, offsetEnd);

        objStream.set_dataOffset(dataOffset);
        objStream.set_dataLength(dataLength);
        objStream.set_dict(objDict);

        file.seek(offsetEnd + 8);
        return objStream;
    }

    /**
     * Entered past '['; offset is the '['. Elements are appended in file order until nextPdfObject
     * returns null, normally at ']'. offsetEnd is the byte before the pointer, which is the ']' in
     * that case. Nested arrays and dictionaries recurse through nextPdfObject.
     */
    protected static PdfObjArray getArrayObject(RandomAccessFile file) throws IOException, InvalidPdfException {
        long offset = file.getFilePointer() - 1;
        long offsetEnd;
        PdfObjArray objArray = new PdfObjArray(file, offset, 0);

        while (true) {
            PdfObj objData = nextPdfObject(file);
            if (objData == null)
                break;
            objArray.push_obj(objData);
        }

        offsetEnd = file.getFilePointer() - 1;
        objArray.set_offsetEnd(offsetEnd);
        return objArray;
    }

    /**
     * Expects the caller to have seeked to the object's start (resolveIndirectRef seeks to the
     * xref offset). Finds the next "obj" from there, parses the value just after it and stamps it
     * with the requested numbers; the trailing endobj is not read. If FileUtil.find reports -1,
     * InvalidPdfException is thrown.
     */
    protected static PdfObj getIndirectObject(RandomAccessFile file, int objNum, int genNum) throws IOException,
            InvalidPdfException {
        long offset = FileUtil.find(file, "obj".getBytes(), file.getFilePointer(), -1);
        if (offset == -1)
            throw new InvalidPdfException("obj of " + objNum + " is not found.");

        file.seek(offset + 3);
        PdfObj result = PdfInterpreter.nextPdfObject(file);
        result.set_objNum(objNum);
        result.set_genNum(genNum);
        return result;
    }

    /**
     * Returns null for null, reads the target of an indirect reference from the file, and returns
     * other objects unchanged. The xref list is indexed by object number, so 12 0 R uses entry 12.
     * An index outside the list or a null entry throws. The generation number is copied from the
     * reference. Nothing is cached, so each call re-reads the file and builds a new object.
     */
    protected static PdfObj resolveIndirectRef(PdfObj object, RandomAccessFile file,
            ArrayList<PdfXrefEntry> xrefEntries) throws IOException, InvalidPdfException {
        PdfObj result = object;

        if (result == null)
            return null;

        if (result.get_type() == PdfObj.TYPE_INDIRECT_REF) {
            PdfObjIndirectRef obj = (PdfObjIndirectRef) result;
            int refObjNum = obj.get_refObjNum();
            PdfXrefEntry xrefEntry = null;
            if (refObjNum >= 0 && refObjNum < xrefEntries.size())
                xrefEntry = xrefEntries.get(refObjNum);
            if (xrefEntry == null)
                throw new InvalidPdfException("obj " + obj.get_refObjNum() + "is not found in xref entries.");
            file.seek(xrefEntry.get_offset());
            result = PdfInterpreter.getIndirectObject(file, obj.get_refObjNum(), obj.get_refGenNum());
        }

        // Arrays and dictionaries, whether passed in directly or just loaded, are switched to
        // resolving mode with the same xref list. Their own get_obj calls then resolve in turn, so
        // references are followed lazily down the tree.
        switch (result.get_type()) {
            case PdfObj.TYPE_ARRAY:
                ((PdfObjArray) result).set_resolveInfo(xrefEntries);
                break;
            case PdfObj.TYPE_DICTIONARY:
                ((PdfObjDict) result).set_resolveInfo(xrefEntries);
                break;
        }

        return result;
    }
}
