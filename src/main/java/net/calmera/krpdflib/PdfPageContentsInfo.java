package net.calmera.krpdflib;

import java.util.ArrayList;

public class PdfPageContentsInfo {

	private ArrayList<Integer> _objNums;
	private ArrayList<Integer> _genNums;
	private String _layerPropName;

	public PdfPageContentsInfo(){
		_objNums = new ArrayList<Integer>();
		_genNums = new ArrayList<Integer>();
		_layerPropName = "";
	}

	public ArrayList<Integer> get_objNums() {
		return _objNums;
	}
	public ArrayList<Integer> get_genNums() {
		return _genNums;
	}
	public String get_layerPropName() {
		return _layerPropName;
	}
	public void set_objNum( int objNum ){
		_objNums.add( objNum );
	}
	public void set_genNum( int genNum ){
		_genNums.add( genNum );
	}
	public void set_layerPropName(String _layerPropName) {
		this._layerPropName = _layerPropName;
	}

}
