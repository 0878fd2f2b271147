package net.calmera.krpdflib;

public class ProtectLayer {
	
	public static void remove( PdfObjDict dict, byte[] stream ){
	}

}
