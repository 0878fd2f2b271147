package net.calmera.krpdflib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;

public class PdfXrefReader
{
  private ArrayList<PdfXrefEntry> _xrefList = null;
  private PdfObjDict _trailerDict = null;

  public PdfXrefReader()
  {
  }

  public ArrayList<PdfXrefEntry> get_xrefList()
  {
    return this._xrefList;
  }

  public PdfObjDict get_trailerDict()
  {
    return this._trailerDict;
  }

  public ArrayList<PdfXrefEntry> getAllXrefEntries(RandomAccessFile raf)
    throws IOException, InvalidPdfException, UnsupportedPdfException
  {
    this._xrefList = new ArrayList<PdfXrefEntry>();
    long len = raf.length();
    long startxrefOffset = net.calmera.util.FileUtil.findR(raf, "startxref".getBytes(), len - 1024L, len);
    if (startxrefOffset == -1L) {
      throw new InvalidPdfException("\"startxref\" is not found.");
    }
    raf.seek(startxrefOffset);

    raf.readLine();

    int xrefOffset = Integer.parseInt(raf.readLine().trim());
    this._trailerDict = getOneXrefAndTrailerDict(raf, xrefOffset, _xrefList);

    HashSet<Long> readOffsets = new HashSet<Long>();
    readOffsets.add(Long.valueOf(xrefOffset));
    PdfObj prev = this._trailerDict.get_obj("Prev");
    while (prev != null) {
      if (prev.get_type() != PdfObj.TYPE_NUMERIC)
        break;
      int prevOffset = ((PdfObjNumeric)prev).get_dataByInt();
      if (!readOffsets.add(Long.valueOf(prevOffset)))
        break;
      prev = getOneXrefAndTrailerDict(raf, prevOffset, _xrefList).get_obj("Prev");
    }

    this._trailerDict.set_resolveInfo(this._xrefList);

    return this._xrefList;
  }

  protected PdfObjDict getOneXrefAndTrailerDict(RandomAccessFile raf, long offset, ArrayList<PdfXrefEntry> xrefList)
    throws IOException, InvalidPdfException, UnsupportedPdfException
  {
    raf.seek(offset);
    if (raf.readLine().trim().equalsIgnoreCase("xref") == true) {
      // trailerまでのすべてのサブセクションを読む
      long lineOffset = raf.getFilePointer();
      String line;
      while ((line = raf.readLine()) != null && !line.trim().startsWith("trailer")) {
        String[] xrefTableRange = line.trim().split(" ");
        int start = Integer.parseInt(xrefTableRange[0]);
        int count = Integer.parseInt(xrefTableRange[1]);

        if (start < 0 || count < 0 || (long)start + count > raf.length()) {
          throw new InvalidPdfException("invalid xref subsection: " + start + " " + count);
        }

        if (start + count > xrefList.size()) {
          int addSize = start + count - xrefList.size();
          for (int i = 0; i < addSize; i++) {
            xrefList.add(null);
          }
        }

        for (int i = 0; i < count; i++)
        {
          int index = start + i;
          String[] str = raf.readLine().trim().split(" ");
          long off = Integer.parseInt(str[0]);
          int genNumber = Integer.parseInt(str[1]);
          // 2: in use ("n"), 1: free ("f")
          int type = str[2].equalsIgnoreCase("n") ? 2 : 1;
          // 先に読んだ新しいセクションの項目を残す
          if (xrefList.get(index) == null) {
            xrefList.set(index, new PdfXrefEntry(index, genNumber, off, type));
          }
        }
        lineOffset = raf.getFilePointer();
      }
      raf.seek(lineOffset);

      long trailerOffset = net.calmera.util.FileUtil.find(raf, "trailer".getBytes(), raf.getFilePointer(), -1L);
      if (trailerOffset == -1L) {
        throw new InvalidPdfException("trailer not found.");
      }

      raf.seek(trailerOffset + "trailer".length());
      return (PdfObjDict)PdfInterpreter.nextPdfObject(raf);
    }

    throw new UnsupportedPdfException("xref stream is not supported.");
  }
}
