package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class PdfObjStream extends PdfObj{

	private PdfObjDict _dict = null;
	private long _dataOffset = 0;
	private long _dataLength = 0;

	public PdfObjStream( RandomAccessFile file, long offset, long offsetEnd ){
		super( TYPE_STREAM, file, offset, offsetEnd );
	}

	public String toPdfString(){
		String ret = "";
		if( _dict != null )
			ret += _dict.toPdfString() + "\n";
		ret += "stream (" + _dataLength + " bytes binary data) endstream";
		return ret;
	}

	public void writePdfData(OutputStream output) throws IOException{
		throw new IOException( "##WARNING: This method NOT write stream data. Use method: writePdfData(OutputStream output, byte[] streamData) instead of this method." );
	}

	public void writePdfData(OutputStream output, byte[] streamData) throws IOException{
		if( _dict != null ){
			_dict.writePdfData(output);
			output.write('\n');
		}
		output.write( "stream".getBytes() );
		output.write('\n');
		output.write(streamData);
		output.write('\n');
		output.write( "endstream".getBytes() );
	}

	public byte[] get_data() throws IOException{
		long pos = _file.getFilePointer();
		try{
			byte[] ret = new byte[(int)_dataLength];
			_file.seek( _dataOffset );
			_file.read( ret );
			return ret;
		}finally{
			_file.seek( pos );
		}
	}

	public PdfObjDict get_dict() {
		return _dict;
	}

	public long get_dataOffset() {
		return _dataOffset;
	}

	public long get_dataLength() {
		return _dataLength;
	}

	public void set_dict(PdfObjDict _dict) {
		this._dict = _dict;
	}

	public void set_dataOffset(long _dataOffset) {
		this._dataOffset = _dataOffset;
	}

	public void set_dataLength(long _dataLength) {
		this._dataLength = _dataLength;
	}

}
