package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class PdfObjIndirectRef extends PdfObj{

	 /* 間接オブジェクトの参照 */
	private int _refObjNum;
	private int _refGenNum;

	public PdfObjIndirectRef( RandomAccessFile file, long offset, long offsetEnd, int refObjNum, int refGenNum ){
		super( TYPE_INDIRECT_REF, file, offset, offsetEnd );
		_refObjNum = refObjNum;
		_refGenNum = refGenNum;
	}
	
	public String toPdfString(){
		return _refObjNum + " " + _refGenNum + " R";
	}
	
	public void writePdfData(OutputStream output) throws IOException{
		output.write( this.toPdfString().getBytes() );
	}
	
	public int get_refObjNum() {
		return _refObjNum;
	}
	public int get_refGenNum() {
		return _refGenNum;
	}
	public void set_refObjNum(int _refObjNum) {
		this._refObjNum = _refObjNum;
	}
	public void set_refGenNum(int _refGenNum) {
		this._refGenNum = _refGenNum;
	}
	
}
