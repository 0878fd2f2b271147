package net.calmera.krpdflib;

public class ProtectLayer {
	
	/**
	 * 暗号化されていないページのKRProtectLayerレイヤーの内容を空白で消す
	 * @param dict ページディクショナリ
	 * @param stream フィルタ処理後のページコンテンツ (そのまま書き換える)
	 */
	public static void remove( PdfObjDict dict, byte[] stream ) throws InvalidPdfException, java.io.IOException, java.security.NoSuchAlgorithmException, UnsupportedPdfException, net.calmera.cipher.CipherException{
		String layer = PdfPageContents.getLayerPropertyName( null, 0, dict, "KRProtectLayer" );
		PdfPageContents.removeProtectLayerData( stream, layer );
	}

}
