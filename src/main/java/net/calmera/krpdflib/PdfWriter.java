package net.calmera.krpdflib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

public class PdfWriter {
	
	protected static void writePdfHeader( OutputStream output, String version ) throws IOException{
		if( net.calmera.krpdflib.log.Log.isEnable() == true )
			net.calmera.krpdflib.log.Log.i( "" );

		output.write("%PDF-".getBytes());
		output.write(version.getBytes());
		output.write('\n');
		byte binaryComment[] = new byte[]{ (byte)0xE2, (byte)0xE3, (byte)0xCF, (byte)0xD3 };
		output.write("%".getBytes());
		output.write(binaryComment);
		output.write('\n');
	}

	protected static void writeObject( RandomAccessFile file, OutputStream output, long srcOffset, int objNum, int genNum ) throws IOException, InvalidPdfException, NoSuchAlgorithmException, net.calmera.cipher.CipherException, UnsupportedPdfException{
		if( net.calmera.krpdflib.log.Log.isEnable() == true )
			net.calmera.krpdflib.log.Log.i( "" );

		long offset = net.calmera.util.FileUtil.find( file, "obj".getBytes(), srcOffset, -1 );

		if( offset == -1 )
			throw new InvalidPdfException( "obj of " + objNum + " is not found." );
		else
			offset += 3;

		long endOffset = net.calmera.util.FileUtil.find( file, "endobj".getBytes(), offset, -1 );

		if( endOffset == -1 )
			throw new InvalidPdfException( "endobj of " + objNum + " is not found." );

		output.write( String.format( "%d %d obj", objNum, genNum ).getBytes() );
		
		output.write( net.calmera.util.FileUtil.readBytes( file, offset, endOffset-offset ) );
		output.write('\n');
		output.write( "endobj".getBytes() );
		output.write('\n');
	}

	protected static void writeObjectFromPdfObj( PdfObj obj, OutputStream output, int objNum, int genNum ) throws IOException, InvalidPdfException, NoSuchAlgorithmException, net.calmera.cipher.CipherException, UnsupportedPdfException{
		if( net.calmera.krpdflib.log.Log.isEnable() == true )
			net.calmera.krpdflib.log.Log.i( "" );

		output.write( String.format( "%d %d obj", objNum, genNum ).getBytes() );
		output.write('\n');
		obj.writePdfData( output );
		output.write('\n');
		output.write( "endobj".getBytes() );
		output.write('\n');
	}

	protected static void writeObjectWithDecrypt( RandomAccessFile file, OutputStream output, long srcOffset, int objNum, int genNum, byte[] key, byte[] newKey, int algorithm, ArrayList<PdfXrefEntry> xrefList, PdfPageContentsInfo protectLayerInfo
	) throws IOException, InvalidPdfException, NoSuchAlgorithmException, net.calmera.cipher.CipherException, UnsupportedPdfException, DataFormatException{
		long offset = net.calmera.util.FileUtil.find( file, "obj".getBytes(), srcOffset, -1 );

		if( offset == -1 )
			throw new InvalidPdfException( "obj of " + objNum + " is not found." );

		file.seek( offset+3 );

		PdfObj obj = PdfInterpreter.nextPdfObject( file );

		writeObjectWithDecryptFromPdfObj( file, obj, output, objNum, genNum, key, newKey, algorithm, xrefList, protectLayerInfo );
	}

	protected static void writeObjectWithDecryptFromPdfObj( RandomAccessFile file, PdfObj obj, OutputStream output, int objNum, int genNum, byte[] key, byte[] newKey, int algorithm, ArrayList<PdfXrefEntry> xrefList, PdfPageContentsInfo protectLayerInfo
	) throws IOException, InvalidPdfException, NoSuchAlgorithmException, net.calmera.cipher.CipherException, UnsupportedPdfException, DataFormatException{
		if( net.calmera.krpdflib.log.Log.isEnable() == true )
			net.calmera.krpdflib.log.Log.i( "" );

		byte[] objectKey = null;
		byte[] newObjectKey = null;
		byte[] streamData = null;

		objectKey = PdfEncrypt.getObjectKey( key, algorithm, objNum, genNum );
		newObjectKey = (newKey==null)?null:PdfEncrypt.getObjectKey( newKey, algorithm, objNum, genNum );

		if( obj.get_type() == PdfObj.TYPE_STREAM ){
			PdfObjStream streamObj = (PdfObjStream)obj;
			PdfObjDict dict = streamObj.get_dict();

			//key,valueの暗号通信を復号する
			dict.set_resolveInfo( xrefList );
			PdfEncrypt.decryptObj( objectKey, algorithm, dict );
			if( newObjectKey != null )
				PdfEncrypt.encryptObj( newObjectKey, algorithm, dict );

			//このオブジェクトのストリームを暗号化から復号する
			streamData = PdfEncrypt.decryptData( objectKey, algorithm, net.calmera.util.FileUtil.readBytes( file, streamObj.get_dataOffset(), streamObj.get_dataLength() ) );


			if( protectLayerInfo != null ){
				//保護レイヤーのオブジェクトの場合
				streamData = PdfFilter.processFilter( false, dict, streamData );
				PdfPageContents.removeProtectLayerData( streamData, protectLayerInfo.get_layerPropName() );
				streamData = PdfFilter.processFilter( true, dict, streamData );
			}
			//オブジェクト再暗号化
			if( newObjectKey != null )
				streamData = PdfEncrypt.encryptData( newObjectKey, algorithm, streamData );

			//Lengthが間接参照でもこのストリームに新しい長さを直接書く
			dict.set_obj( "Length", new PdfObjNumeric( file, 0, 0, new java.math.BigDecimal( streamData.length ) ) );

			output.write( String.format( "%d %d obj", objNum, genNum ).getBytes() );
			output.write('\n');

			streamObj.writePdfData( output, streamData );
		}else{
			//一般のオブジェクトの復号
			PdfEncrypt.decryptObj( objectKey, algorithm, obj );
			if( newObjectKey != null )
				PdfEncrypt.encryptObj( newObjectKey, algorithm, obj );

			output.write( String.format( "%d %d obj", objNum, genNum ).getBytes() );
			output.write('\n');
			obj.writePdfData( output );
		}

		output.write('\n');
		output.write( "endobj".getBytes() );
		output.write('\n');
	}
	
	protected static void writeXrefTableAndTrailer( FileOutputStream output, ArrayList<PdfXrefEntry> xref, PdfObjDict trailer) throws IOException{
		if( net.calmera.krpdflib.log.Log.isEnable() == true )
			net.calmera.krpdflib.log.Log.i( "" );
		
		long xrefStartOffset = output.getChannel().position();

		output.write( "xref".getBytes() );
		output.write('\n');
		
		output.write( ("0 " + xref.size()).getBytes() );
		output.write('\n');
		
		for( int i=0; i<xref.size(); i++ ){
			PdfXrefEntry e = xref.get(i);
			// type 1: free entry
			output.write( String.format( "%010d %05d %c ", e.get_offset(), e.get_genNum(), e.get_type()==1?'f':'n' ).getBytes() );
			output.write('\n');
		}
		output.write( "trailer".getBytes() );
		output.write('\n');
		
		trailer.writePdfData( output );
		output.write('\n');
		
		output.write( "startxref".getBytes() );
		output.write('\n');
		output.write( String.format( "%d", xrefStartOffset ).getBytes() );
		output.write('\n');
		
		output.write( "%%EOF".getBytes() );
		output.write('\n');
	}

}
