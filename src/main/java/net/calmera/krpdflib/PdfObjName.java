package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class PdfObjName extends PdfObj{

	private String _data;

	public PdfObjName( RandomAccessFile file, long offset, long offsetEnd, String data ){
		super( TYPE_NAME, file, offset, offsetEnd );
		_data = data;
	}

	public String toPdfString(){
		return "/" + _data;
	}

	public void writePdfData(OutputStream output) throws IOException{
		output.write( this.toPdfString().getBytes() );
	}

	public String get_data() {
		return _data;
	}

	public void set_data(String _data) {
		this._data = _data;
	}

}
