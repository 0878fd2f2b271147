package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

public class PdfObjNumeric extends PdfObj{

	private BigDecimal _data;

	public PdfObjNumeric( RandomAccessFile file, long offset, long offsetEnd, BigDecimal data ){
		super( TYPE_NUMERIC, file, offset, offsetEnd );
		_data = data;
	}

	public String toPdfString(){
		return _data.toPlainString();
	}

	public void writePdfData(OutputStream output) throws IOException{
		output.write( this.toPdfString().getBytes() );
	}

	public BigDecimal get_data() {
		return _data;
	}
	
	public int get_dataByInt(){
		return _data.intValue();
	}

	public void set_data( int data ){
		this._data = new BigDecimal( data );
	}

}
