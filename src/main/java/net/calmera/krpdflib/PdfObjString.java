package net.calmera.krpdflib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class PdfObjString extends PdfObj{

	private byte[] _data;
	private boolean _hex;

	private String _encode = "UTF-8";

	public PdfObjString( RandomAccessFile file, long offset, long offsetEnd, byte[] data, boolean hex ){
		super( TYPE_STRING, file, offset, offsetEnd );
		_data = data;
		_hex = hex;
	}

	public String toPdfString(){
		if( _hex ){
			return "<" + net.calmera.util.Base16Encode.enc(_data) + ">";
		}else{
			try {
				return "(" + new String( _data, _encode ) + ")";	
			} catch (UnsupportedEncodingException e) {
				return "(" + new String( _data ) + ")";
			}
		}
	}
	
	public void writePdfData(OutputStream output) throws IOException{
		if( _hex ){
			output.write( ( "<" + net.calmera.util.Base16Encode.enc(_data) + ">" ).getBytes() );
		}else{
			output.write( "(".getBytes() );
			output.write( net.calmera.krpdflib.PdfUtil.escapeStringData( _data ) );
			output.write( ")".getBytes() );
		}
	}

	public String get_dataByStr(){
		try {
			return new String( _data, _encode );
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	public byte[] get_data() {
		return _data;
	}

	public boolean is_hex() {
		return _hex;
	}

	public String get_encode() {
		return _encode;
	}

	public void set_data(byte[] _data) {
		this._data = _data;
	}

	public void set_hex(boolean _hex) {
		this._hex = _hex;
	}

	public void set_encode(String _encode) {
		this._encode = _encode;
	}

}
