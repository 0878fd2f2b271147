package net.calmera.krpdflib;

import java.util.ArrayList;

public class PdfPageContentsInfoList {

	private ArrayList<PdfPageContentsInfo> _infos;

	public PdfPageContentsInfoList(){
		_infos = new ArrayList<PdfPageContentsInfo>();
	}

	public PdfPageContentsInfo get(int index){
		return _infos.get( index );
	}
	public void add( PdfPageContentsInfo info ){
		_infos.add( info );
	}
	public int size(){
		return _infos.size();
	}

	public PdfPageContentsInfo find( int objNum ){
		for( int i=0; i<_infos.size(); i++ ){
			PdfPageContentsInfo p = _infos.get(i);
			for( int n=0; n<p.get_objNums().size(); n++ ){
				if( p.get_objNums().get(n).intValue() == objNum ){
					return p;
				}
			}
		}
		return null;
	}

}
