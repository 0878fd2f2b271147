package net.calmera.krpdflib;

public class PdfXrefEntry
{
  private int _objNum;
  private int _genNum;
  private long _offset;
  private int _type;

  public PdfXrefEntry(int objNum, int genNum, long offset, int type)
  {
    this._objNum = objNum;
    this._genNum = genNum;
    this._offset = offset;
    this._type = type;
  }
  public int get_objNum() {
    return _objNum;
  }
  public int get_genNum() {
    return _genNum;
  }
  public long get_offset() {
    return _offset;
  }
  public int get_type() {
    return _type;
  }
}
