package net.calmera.krpdflib;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class PdfPageContents {
	
	protected static String getLayerPropertyName( byte[] key, int algorithm, PdfObjDict pageDict, String layerName ) throws InvalidPdfException, IOException, NoSuchAlgorithmException, UnsupportedPdfException, net.calmera.cipher.CipherException{
		String ret = "";
		if( pageDict.is_exist_obj( "Resources" ) == false )
			return ret;

		PdfObjDict resources = pageDict.get_objDict( "Resources" );
		if( resources.is_exist_obj( "Properties" ) == false )
			return ret;

		PdfObjDict properties = resources.get_objDict( "Properties" );
		for( String propertyName : properties.get_all_names() ){
			if( properties.get_obj( propertyName ).get_type() != PdfObj.TYPE_DICTIONARY )
				continue;

			PdfObjDict property = properties.get_objDict( propertyName );
			if( property.is_exist_obj( "Type" ) == false || property.get_objName("Type").get_data().equalsIgnoreCase( "OCG" ) == false )
				continue;
			if( property.is_exist_obj( "Name" ) == false )
				continue;

			byte[] layerNameData = property.get_objString( "Name" ).get_data();

			if( key != null ){
				byte[] objectKey = PdfEncrypt.getObjectKey( key, algorithm, property.get_objNum(), property.get_genNum() );
				layerNameData = PdfEncrypt.decryptData( objectKey, algorithm, layerNameData);
			}
			if( new String( layerNameData ).equalsIgnoreCase(layerName) == true ){
				return "/" + propertyName;
			}
		}
		return ret;
	}
	
	protected static void getPageContentsObj( PdfObjArray kids, byte[] key, int algorithm, PdfPageContentsInfoList infos ) throws InvalidPdfException, IOException, NoSuchAlgorithmException, UnsupportedPdfException, net.calmera.cipher.CipherException{
		for( int i=0; i<kids.get_size(); i++ ){
			PdfObjDict obj = kids.get_objDict(i);
			if( obj.is_exist_obj( "Kids" ) == true ){
				//解析対象のObjectは間接オブジェクトを参照している
				PdfObjArray array = obj.get_objArray( "Kids" );
				getPageContentsObj( array, key, algorithm, infos );
			}else if( obj.is_exist_obj( "Contents" ) == true ){
				PdfPageContentsInfo info = new PdfPageContentsInfo();
				PdfObj contents = obj.get_obj( "Contents" );
				if( contents.get_type() == PdfObj.TYPE_STREAM ){
					//解析対象のObjectはストリームを参照している
					info.set_objNum( contents.get_objNum() );
					info.set_genNum( contents.get_genNum() );
				}else if( contents.get_type() == PdfObj.TYPE_ARRAY ){
					//解析対象のObjectはストリームの配列を参照している
					PdfObjArray contentsArray = (PdfObjArray)contents;
					contentsArray.set_resolveIndirectRef(false);
					for( int c=0; c<contentsArray.get_size(); c++ ){
						PdfObjIndirectRef contentsRef = (PdfObjIndirectRef)contentsArray.get_obj(c);
						info.set_objNum( contentsRef.get_refObjNum() );
						info.set_genNum( contentsRef.get_refGenNum() );
					}
				}else{
					//解析対象のObjectはストリームではない
					continue;
				}
				String layer = getLayerPropertyName( key, algorithm, obj, "KRProtectLayer" );
				info.set_layerPropName( layer );
				infos.add( info );
			}
		}
	}
	
	protected static PdfPageContentsInfoList getPageContentsObjInfo( PdfObjDict catalog, byte[] key, int algorithm ) throws InvalidPdfException, IOException, NoSuchAlgorithmException, UnsupportedPdfException, net.calmera.cipher.CipherException{
		PdfObjDict pages = catalog.get_objDict( "Pages" );
		PdfObjArray kids = pages.get_objArray( "Kids" );
		PdfPageContentsInfoList ret = new PdfPageContentsInfoList();
		getPageContentsObj( kids, key, algorithm, ret );
		return ret;
	}
	
	public static void removeProtectLayerData( byte[] stream, String protectLayerName ){
		int lastMCNum = -1;
		
		int offset = 0;
		
		while( true ){
			offset = net.calmera.util.ByteUtil.indexOfBytes( stream, "/MC".getBytes(), offset, 0 );
			
			if( offset == -1 ){
				break;
			}
			offset += 3;
			int mcNumOffset = offset;
			if( stream[offset] >= '0' && stream[offset] <= '9' ){
				int mcNumOffsetEnd = mcNumOffset;
				while( mcNumOffsetEnd < stream.length && stream[mcNumOffsetEnd] >= '0' && stream[mcNumOffsetEnd] <= '9' )
					mcNumOffsetEnd++;
				int mcNum = Integer.parseInt( new String( stream, mcNumOffset, mcNumOffsetEnd-mcNumOffset ) );

				if( lastMCNum == -1 || mcNum > lastMCNum ){
					lastMCNum = mcNum;
				}
			}
		}
		
		String mcName = "/OC";
		if( lastMCNum != -1 ){
			mcName = String.format( "/MC%d", lastMCNum );
		}
		
		int searchOffset = 0;
		while( true ){
			int mcOffset = net.calmera.util.ByteUtil.indexOfBytes( stream, mcName.getBytes(), searchOffset, 0 );
			int layerOffset = net.calmera.util.ByteUtil.indexOfBytes( stream, protectLayerName.getBytes(), searchOffset, 0 );
			// 名前が続く場合(/oc1に対する/oc10など)は別のプロパティなので次を探す
			while( layerOffset != -1 && layerOffset + protectLayerName.length() < stream.length
					&& PdfInterpreter.isNameChar( stream[layerOffset + protectLayerName.length()] ) )
				layerOffset = net.calmera.util.ByteUtil.indexOfBytes( stream, protectLayerName.getBytes(), layerOffset + 1, 0 );
			if( mcOffset == -1 || layerOffset == -1 ){
				break;
			}
			
			int bdcOffset = net.calmera.util.ByteUtil.indexOfBytes( stream, "BDC".getBytes(), layerOffset, 0 );
			
			if( bdcOffset == -1 )
				break;
				
			// 入れ子のBDC/BMC～EMCを飛ばし、このBDCに対応するEMCを探す
			int depth = 0;
			int emcOffset = -1;
			for( int i=bdcOffset+3; emcOffset == -1 && i+3 <= stream.length; i++ ){
				String op = new String( stream, i, 3 );
				if( op.equals( "EMC" ) && depth-- == 0 )
					emcOffset = i;
				else if( op.equals( "BDC" ) || op.equals( "BMC" ) )
					depth++;
			}
			
			if( emcOffset == -1 )
				break;
				
			searchOffset = emcOffset;
			
			// BDC～EMC間の内容を空白で消す（q/Qは残す）
			for( int i=bdcOffset+3; i<searchOffset; i++ ){
				if( stream[i] == 'q' || stream[i] == 'Q' ){
					continue;
				}
				stream[i] = ' ';
			}
		}
	}
	
}
