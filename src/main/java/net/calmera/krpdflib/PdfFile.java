package net.calmera.krpdflib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import net.calmera.cipher.CipherException;
import net.calmera.krpdflib.log.Log;
import net.calmera.util.Base16Encode;
import net.calmera.util.FileUtil;

public class PdfFile {

	private RandomAccessFile _inputFile = null;
	private ArrayList<PdfXrefEntry> _xrefLists = null;
	private PdfObjDict _trailerDict = null;

	private PdfObjDict _catalogDict = null;
	private PdfObjDict _encryptDict = null;
	private PdfObjDict _infoDict = null;
	
	
	/**
	 * ファイルバッファを有効にする場合はtrueを指定する
	 * @param enabled
	 */
	public static void enableStaticBuffer(boolean enabled) {
		FileUtil.setStaticBuffer(enabled);
	}

	
	/**
	 * 暗号化PDFファイルを開く。復号は行わない。
	 * @param inputFile 入力暗号化PDFファイル
	 * @throws FileNotFoundException 
	 * @throws InvalidPdfException 
	 * @throws UnsupportedPdfException 
	 * @throws IOException 
	 */
	public void open(File inputFile) throws FileNotFoundException, InvalidPdfException, UnsupportedPdfException, IOException {
		// 前に開いたファイルを閉じ、そのディクショナリを捨てる
		if (_inputFile != null) {
			_inputFile.close();
		}
		_catalogDict = null;
		_encryptDict = null;
		_infoDict = null;

		// 入力ファイルオープン
		_inputFile = new RandomAccessFile(inputFile, "r");
		
		// xrefテーブルからxrefリストを取得
		PdfXrefReader xref_reader = new PdfXrefReader();
		_xrefLists = xref_reader.getAllXrefEntries(_inputFile);
		
		// trailerディクショナリを取得
		_trailerDict = xref_reader.get_trailerDict();
	}
	
	
	/**
	 * PDFファイルを復号し、出力する。
	 * @param inputFile
	 * @param outputFile
	 * @param user_pwd
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidPdfException
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedPdfException
	 * @throws CipherException
	 * @throws DataFormatException
	 */
	public void decrypt(File inputFile, File outputFile, byte[] user_pwd) throws FileNotFoundException, IOException, InvalidPdfException, NoSuchAlgorithmException, UnsupportedPdfException, CipherException, DataFormatException {
		try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
			decrypt(inputFile, outputStream, user_pwd, null, false);
		}
	}
	
	public void decrypt(File inputFile, File outputFile, byte[] user_pwd, byte[] new_user_pwd, boolean bPageContents) throws FileNotFoundException, IOException, InvalidPdfException, NoSuchAlgorithmException, UnsupportedPdfException, CipherException, DataFormatException {
		try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
			decrypt(inputFile, outputStream, user_pwd, new_user_pwd, bPageContents);
		}
	}
	
	
	/**
	 * PDFファイルを復号する。
	 * @param inputFile 暗号化PDFファイル
	 * @param outputStream 復号済みPDFのストリーム
	 * @param user_pwd ユーザーパスワード
	 * @param new_user_pwd 設定する新しいユーザーパスワード (nullの場合は暗号化情報を削除)
	 * @param bPageContents trueを指定するとページコンテンツ情報を使用して出力する
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidPdfException
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedPdfException
	 * @throws CipherException
	 * @throws DataFormatException
	 */
	public void decrypt(File inputFile, FileOutputStream outputStream, byte[] user_pwd, byte[] new_user_pwd, boolean bPageContents) throws FileNotFoundException, IOException, InvalidPdfException, NoSuchAlgorithmException, UnsupportedPdfException, CipherException, DataFormatException {

		if (Log.isEnable()) {
			Log.i("input=" + inputFile);
			Log.i("output=" + outputStream);
		}
		
		if (user_pwd == null) {
			user_pwd = "".getBytes();
		}
		
		try {
			// 入力ファイルを開く
			open(inputFile);

			// Encryptディクショナリを読み込み
			PdfObjDict catalog = getCatalogDict();
			PdfObjDict encrypt_dict = getEncryptDict();
		
			// 暗号化アルゴリズムを取得
			int algorithm = PdfEncrypt.getEncryptAlgorithm(encrypt_dict);

			// ファイルキーを取得
			byte[] id0 = getFileID1(_trailerDict);
			byte[] file_key = PdfEncrypt.getFileKey(user_pwd, encrypt_dict, id0);
		
			// /Metadataのオブジェクト番号取得
			int meta_objnum = -1;
			if (catalog.is_exist_obj("Metadata")) {
				meta_objnum = catalog.get_objIndirectRef("Metadata").get_refObjNum();
			}
		
			// /EncryptMetadataの値取得
			boolean bEncryptMetaData = PdfEncrypt.isEncryptMetaData(encrypt_dict);
		
			// ページコンテンツ情報(オブジェクト番号、KRProtectLayerのプロパティ名)一覧取得
			PdfPageContentsInfoList pc_info = null;
			if (bPageContents) {
				pc_info = PdfPageContents.getPageContentsObjInfo(catalog, file_key, algorithm);
			}
		
			byte[] new_file_key = null;
			if (new_user_pwd != null) {
	            // 暗号化辞書を更新しつつ、新ファイルキーを生成
	            new_file_key = getNewEncKeyAndUpdateEncryptDict(new_user_pwd, encrypt_dict, id0, bEncryptMetaData);
			}
		
			ArrayList<PdfXrefEntry> xref_new = new ArrayList<PdfXrefEntry>(_xrefLists.size());
		
			// ヘッダーを出力 (R 4の暗号化を残す場合は1.5)
			String version = (new_user_pwd != null && encrypt_dict.get_objNumeric("R").get_dataByInt() >= 4) ? "1.5" : "1.4";
			PdfWriter.writePdfHeader(outputStream, version);
		
			// すべてのxrefテーブル項目に対し、
			for (int i = 0; i < _xrefLists.size(); i++) {
				PdfXrefEntry xref = _xrefLists.get(i);
			
				xref_new.add(xref);
			
				if (Log.isEnable()) {
					Log.i(String.format("object=%d, offset=%d", xref.get_objNum(), xref.get_offset()));
				}

				// タイプ1の項目は出力しない
				if (xref.get_type() == 1) {
					continue;
				}

				boolean bEncrypt = true;
			
				// 暗号化辞書(Encryptディクショナリ)は復号後に出力しない
				if (xref.get_objNum() == encrypt_dict.get_objNum()) {
					if (new_user_pwd == null) {
						// 新しいユーザーパスワード指定がない場合は未使用項目として次のオブジェクトへ
						xref_new.set(i, new PdfXrefEntry(xref.get_objNum(), xref.get_genNum(), 0, 1));
						continue;
					}
				
					bEncrypt = false;
				}

				// /Metadata指定ストリーム(XMPメタデータ)は復号しない
				if (xref.get_objNum() == meta_objnum && bEncryptMetaData == false) {
					bEncrypt = false;
				}

				// オブジェクトの位置を更新
				long offset = outputStream.getChannel().position();
				xref_new.set(i, new PdfXrefEntry(xref.get_objNum(), xref.get_genNum(), offset, xref.get_type()));
			
				PdfPageContentsInfo content_info = null;
				if (bPageContents) {
					// このオブジェクトがページコンテンツストリームであるかを見る(KRProtectLayerの内容を消すため)
					content_info = pc_info.find(xref.get_objNum());
				}
			
				if (bEncrypt) {
					// 復号してるオブジェクトを出力
					// bEncryptMetaDataがfalseの場合は、XMPメタデータは暗号化されたまま
					PdfWriter.writeObjectWithDecrypt(_inputFile, outputStream, xref.get_offset(), xref.get_objNum(), xref.get_genNum(), file_key, new_file_key, algorithm, _xrefLists, content_info);
				}
				else if (xref.get_objNum() == encrypt_dict.get_objNum()) {
					// 暗号化辞書を出力
					PdfWriter.writeObjectFromPdfObj(encrypt_dict, outputStream, xref.get_objNum(), xref.get_genNum());
				}
				else {
					// 復号せずにそのまま出力
					PdfWriter.writeObject(_inputFile, outputStream, xref.get_offset(), xref.get_objNum(), xref.get_genNum());
				}
			}

			if (new_user_pwd == null) {
				// Encryptディクショナリ項目を削除
				_trailerDict.remove_obj("Encrypt");
			}
		
	        // 次節に続く旧xrefセクションのオフセットを削除
	        if (_trailerDict.is_exist_obj("Prev")) {
	            _trailerDict.remove_obj("Prev");
	        }
        
			// xrefテーブルとtrailerディクショナリを出力
	        PdfWriter.writeXrefTableAndTrailer(outputStream, xref_new, _trailerDict);
		}
		finally {
			// 入力ファイルを閉じる
			if (_inputFile != null) {
				_inputFile.close();
			}
		}
	}


    /**
     * trailerディクショナリを取得
     * @return
     */
    public PdfObjDict getTrailerDict() {
        return _trailerDict;
    }
	
	
	/**
	 * Encryptディクショナリを取得
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public PdfObjDict getEncryptDict() throws InvalidPdfException, IOException {
		if (_encryptDict != null) {
			return _encryptDict;
		}
		_encryptDict = _trailerDict.get_objDict("Encrypt");
		return _encryptDict;
	}

	
	/**
	 * Catalogディクショナリを取得
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public PdfObjDict getCatalogDict() throws InvalidPdfException, IOException {
		if (_catalogDict != null) {
			return _catalogDict;
		}
		_catalogDict = _trailerDict.get_objDict("Root");
		return _catalogDict;
	}


	/**
	 * Infoディクショナリを取得
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public PdfObjDict getInfoDict() throws InvalidPdfException, IOException {
		if (_infoDict != null) {
			return _infoDict;
		}
		_infoDict = _trailerDict.get_objDict("Info");
		return _infoDict;
	}

	
	/**
	 * メタデータ(XMP)を取得
	 * @return
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public PdfObjStream getMetaDataStream() throws InvalidPdfException, IOException {
		PdfObjDict catalog = getCatalogDict();
        if (catalog.is_exist_obj("Metadata")) {
            return catalog.get_objStream("Metadata");
        }
        return null;
	}
	
	
	/**
	 * trailerディクショナリからID値を16進数文字列で取得する
	 * @return 2つのID値
	 * @throws InvalidPdfException
	 * @throws IOException
	 */
	public String[] getFileID() throws InvalidPdfException, IOException {
		PdfObjArray id = _trailerDict.get_objArray("ID");
		return new String[] {
				Base16Encode.enc(id.get_objString(0).get_data()),
				Base16Encode.enc(id.get_objString(1).get_data()), };
	}


	/**
	 * ファイルIDの1つ目を取得
	 * @param trailer
	 * @return
	 * @throws IOException
	 * @throws InvalidPdfException
	 */
	protected static byte[] getFileID1(PdfObjDict trailer) throws IOException, InvalidPdfException {
		return trailer.get_objArray("ID").get_objString(0).get_data();
	}

	
	/**
	 * 暗号化辞書のR値とU値を新しいパスワードで更新し、新しいファイルキーを返す
	 * @param new_user_pwd
	 * @param encrypt_dict
	 * @param id0
	 * @param bEncryptMetadata
	 * @return 新しいファイルキー
	 * @throws InvalidPdfException
	 * @throws IOException
	 * @throws UnsupportedPdfException 
	 */
	protected static byte[] getNewEncKeyAndUpdateEncryptDict(byte[] new_user_pwd, PdfObjDict encrypt_dict, byte[] id0, boolean bEncryptMetadata) throws InvalidPdfException, IOException, NoSuchAlgorithmException, UnsupportedPdfException {
		// U値を生成 (R値は入力のまま、ただしU値の生成はR >= 3の仕様のため2は3にする)
		int r = Math.max(encrypt_dict.get_objNumeric("R").get_dataByInt(), 3);
		encrypt_dict.get_objNumeric("R").set_data(r);
		
		byte[] u = PdfEncrypt.generateEncryptDictU(new_user_pwd, encrypt_dict.get_objString("O").get_data(), encrypt_dict.get_objNumeric("P").get_dataByInt(), r, PdfEncrypt.getLength(encrypt_dict), id0, bEncryptMetadata);
		
		encrypt_dict.get_objString("U").set_data(u);
		
		// ファイルキーを取得
		return PdfEncrypt.getFileKey(new_user_pwd, encrypt_dict, id0);
	}
	
}
