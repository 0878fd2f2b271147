package net.calmera.krpdflib;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.calmera.cipher.ARCFour;
import net.calmera.cipher.CipherException;
import net.calmera.util.Base16Encode;
import net.calmera.util.ByteUtil;
import net.calmera.util.Hash;

public class PdfEncrypt {
	
	public static final int ALG_RC4_40 = 1;
	public static final int ALG_RC4_128 = 2;
	public static final int ALG_AES_128 = 3;
	public static final int ALG_AES_256 = 4;
	
	private static byte[] _pad_data = {  (byte)0x28, (byte)0xbf, (byte)0x4e, (byte)0x5e,
										 (byte)0x4e, (byte)0x75, (byte)0x8a, (byte)0x41,
										 (byte)0x64, (byte)0x00, (byte)0x4e, (byte)0x56,
										 (byte)0xff, (byte)0xfa, (byte)0x01, (byte)0x08,
										 (byte)0x2e, (byte)0x2e, (byte)0x00, (byte)0xb6,
										 (byte)0xd0, (byte)0x68, (byte)0x3e, (byte)0x80,
										 (byte)0x2f, (byte)0x0c, (byte)0xa9, (byte)0xfe,
										 (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7a};
	
	
    /**
     * 暗号化アルゴリズムを取得
     * @param data
     * @return
     * @throws IOException
     * @throws InvalidPdfException
     */
    protected static int getEncryptAlgorithm(PdfObjDict data) throws IOException, InvalidPdfException {
        int ret = ALG_RC4_40;

        // /Length
        PdfObjNumeric length = data.get_objNumeric("Length");
        if (length != null && length.get_dataByInt() == 128) {
            ret = ALG_RC4_128;
        }
        // /CF
        if (data.is_exist_obj("CF")) {
            PdfObjDict cf = data.get_objDict("CF").get_objDict("StdCF");

            if (cf.is_exist_obj("CFM")) {
                String algName = cf.get_objName("CFM").get_data();
                if (algName.equalsIgnoreCase("AESV2")) {
                    ret = ALG_AES_128;
                }
                else if (algName.equalsIgnoreCase("AESV3")) {
                    ret = ALG_AES_256;
                }
            }
        }

        return ret;
    }

    /**
     * /EncryptMetadata取得
     * @param data
     * @return EncryptMetadata値
     * @throws IOException
     * @throws InvalidPdfException
     */
    protected static boolean isEncryptMetaData(PdfObjDict data) throws IOException, InvalidPdfException {
        boolean ret = true;
        if (data.is_exist_obj("EncryptMetadata")) {
            ret = data.get_objBoolean("EncryptMetadata").get_data();
        }
        return ret;
    }
    
	
	/**
	 * オブジェクトを暗号化する。ディクショナリ・配列・文字列のみ処理を行う。<br>
	 * ストリームはlength値はドキュメントにより変わる可能性があるため、
	 * ストリームの暗号化は呼び出し元によるデータの処理後に行っている。
	 * @param file_key
	 * @param algorithm
	 * @param obj
	 * @throws InvalidPdfException
	 * @throws IOException
	 * @throws CipherException
	 * @throws UnsupportedPdfException
	 */
	public static void encryptObj(byte[] file_key, int algorithm, PdfObj obj) throws InvalidPdfException, IOException, CipherException, UnsupportedPdfException {
		encryptDecryptObj(true, file_key, algorithm, obj);
	}
	
	
	/**
	 * オブジェクトを復号する。ディクショナリ・配列・文字列のみ処理を行う。<br>
	 * ストリームはlength値はドキュメントにより変わる可能性があるため、
	 * ストリームの復号は呼び出し元によるデータの処理後に行っている。
	 * @param file_key
	 * @param algorithm
	 * @param obj
	 * @throws InvalidPdfException
	 * @throws IOException
	 * @throws CipherException
	 * @throws UnsupportedPdfException
	 */
	public static void decryptObj(byte[] file_key, int algorithm, PdfObj obj) throws InvalidPdfException, IOException, CipherException, UnsupportedPdfException {
		encryptDecryptObj(false, file_key, algorithm, obj);
	}

	
	/**
	 * オブジェクトを暗号化/復号する内部メソッド
	 * @param bEncrypt
	 * @param file_key
	 * @param algorithm
	 * @param obj
	 * @throws InvalidPdfException
	 * @throws IOException
	 * @throws CipherException
	 * @throws UnsupportedPdfException
	 */
	private static void encryptDecryptObj(boolean bEncrypt, byte[] file_key, int algorithm, PdfObj obj) throws InvalidPdfException, IOException, CipherException, UnsupportedPdfException {
		// ディクショナリ
		if (obj.get_type() == PdfObj.TYPE_DICTIONARY) {
			PdfObjDict dic = (PdfObjDict)obj;
			for (String name : dic.get_all_names()) {
				// 再帰的にオブジェクトを暗号化
				encryptDecryptObj(bEncrypt, file_key, algorithm, dic.get_obj(name));
			}
		}
		// 配列
		else if (obj.get_type() == PdfObj.TYPE_ARRAY) {
			PdfObjArray arr = (PdfObjArray)obj;
			for (int i=0; i<arr.get_size(); i++) {
				// 再帰的にオブジェクトを暗号化
				encryptDecryptObj(bEncrypt, file_key, algorithm, arr.get_obj(i));
			}
		}
		// 文字列
		else if (obj.get_type() == PdfObj.TYPE_STRING) {
			PdfObjString str = (PdfObjString)obj;
			str.set_data(encryptDecryptData(bEncrypt, file_key, algorithm, str.get_data()));
		}
	}
	
	
	/**
	 * 暗号化
	 * @param file_key
	 * @param algorithm
	 * @param data
	 * @return
	 * @throws UnsupportedPdfException
	 * @throws CipherException
	 */
	public static byte[] encryptData(byte[] file_key, int algorithm, byte[] data) throws UnsupportedPdfException, CipherException {
		return encryptDecryptData(true, file_key, algorithm, data);
	}

	
	/**
	 * 復号
	 * @param file_key
	 * @param algorithm
	 * @param data
	 * @return
	 * @throws UnsupportedPdfException
	 * @throws CipherException
	 */
	public static byte[] decryptData(byte[] file_key, int algorithm, byte[] data) throws UnsupportedPdfException, CipherException {
		return encryptDecryptData(false, file_key, algorithm, data);
	}

	
	/**
	 * 暗号化/復号を行う内部メソッド
	 * @param bEncrypt
	 * @param file_key
	 * @param algorithm
	 * @param data
	 * @return
	 * @throws UnsupportedPdfException
	 * @throws CipherException
	 */
	private static byte[] encryptDecryptData(boolean bEncrypt, byte[] file_key, int algorithm, byte[] data) throws UnsupportedPdfException, CipherException {
		byte[] ret = null;

		switch(algorithm) {
		case ALG_RC4_40:
		case ALG_RC4_128:
			if (bEncrypt) {
				ret = ARCFour.encryptOverWrite(data, file_key);
			}
			else {
				ret = ARCFour.decryptOverWrite(data, file_key);
			}

			break;

        case ALG_AES_128:
            throw new UnsupportedPdfException("AES encryption is not supported.");

        case ALG_AES_256:
            throw new UnsupportedPdfException("AES encryption is not supported.");

		default:
			throw new UnsupportedPdfException(algorithm + " is unknown encryption algorithm.");
		}

		return ret;
	}

    /**
     * /Length値を取得 (省略時は40)
     * @param data
     * @return
     * @throws IOException
     * @throws InvalidPdfException
     */
    protected static int getLength(PdfObjDict data) throws IOException, InvalidPdfException {
        return data.is_exist_obj("Length") ? data.get_objNumeric("Length").get_dataByInt() : 40;
    }

    /**
     * ファイルキーを取得
     * @param pwd
     * @param data
     * @param file_id
     * @return
     * @throws IOException
     * @throws InvalidPdfException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedPdfException
     */
	protected static byte[] getFileKey(byte[] pwd, PdfObjDict data, byte[] file_id) throws IOException, InvalidPdfException, NoSuchAlgorithmException, UnsupportedPdfException {
		// /O
		byte[] o_key = data.get_objString("O").get_data();

		// /P
		int p = data.get_objNumeric("P").get_dataByInt();

		// /R
		int r = data.get_objNumeric("R").get_dataByInt();

		// /Length
		int length = getLength(data);

		// EncryptMetadata
		boolean bEncryptMetadata = true;
		if (data.is_exist_obj("EncryptMetadata")) {
			bEncryptMetadata = data.get_objBoolean("EncryptMetadata").get_data();
		}

		byte[] ret = null;
		
		if (r < 5) {
			ret = generateFileKeyForRevision4(pwd, o_key, p, r, length, file_id, bEncryptMetadata);
		}
		else {
			throw new UnsupportedPdfException("R >= 5 is not supported.");
		}

		return ret;
	}

	
    /**
     * オブジェクトキーを取得する
     * @param file_key
     * @param algorithm
     * @param objNum
     * @param genNum
     * @return
     * @throws NoSuchAlgorithmException
     */
    protected static byte[] getObjectKey(byte[] file_key, int algorithm, int objNum, int genNum) throws NoSuchAlgorithmException {

		if (algorithm == ALG_AES_256) {
			return file_key;
		}

		int len = Math.min(file_key.length+5, 16);
		
		byte[] obj = ByteUtil.intToByteArray(objNum);
		byte[] gen = ByteUtil.intToByteArray(genNum);
		
		MessageDigest md = MessageDigest.getInstance("MD5");

		md.update(file_key);
		md.update(ByteUtil.subByteArray(obj, 0, 3));
		md.update(ByteUtil.subByteArray(gen, 0, 2));
		
		if (algorithm == ALG_AES_128) {
			// sAlT を付加
			md.update(new byte[] {(byte)0x73, (byte)0x41, (byte)0x6c, (byte)0x54});
		}

		byte[] digest = md.digest();
		
		return ByteUtil.subByteArray(digest, 0, len);
	}

	
	/**
	 * Algorithm2で指定されたMD5のファイルキーを返す
	 * R <= 4の仕様
	 * @param pwd 暗号化するデータ(ユーザパスワード or オーナパスワード)
	 * @param o_key O値
	 * @param p P値
	 * @param r R値
	 * @param length Length値
	 * @param file_id ID値
	 * @param bEncryptMetadata 
	 * @return
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 */
	protected static byte[] generateFileKeyForRevision4(byte[] pwd, byte[] o_key, int p, int r, int length, byte[] file_id, boolean bEncryptMetadata) throws NoSuchAlgorithmException, IOException {
		// 0. ユーザパスワードにパディングする
		byte[] user_pwd = paddingPassword(pwd);

		// 1.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(user_pwd);
		md.update(o_key);
		md.update(ByteUtil.intToByteArray(p));
		md.update(file_id);

		// 5.
		if (r >= 4 && bEncryptMetadata == false) {
			md.update(Base16Encode.dec("ffffffff"));
		}

		byte[] mda = md.digest();

		if (r >= 3) {
			// 6. R >= 3の場合はmdaを50回MD5ダイジェストする
			for (int i = 0; i < 50; i++) {
				mda = Hash.getMD5(ByteUtil.subByteArray(mda, 0, length / 8));
			}
		}

		// 7.
		byte[] file_key = null;
		if (r == 2) {
			file_key = ByteUtil.subByteArray(mda, 0, 5);
		}
		else {
			file_key = ByteUtil.subByteArray(mda, 0, length / 8);
		}

		return file_key;
	}


	/**
	 * Algorithm3で指定されたRC4ベースのO値を返す (R <= 4の仕様)
	 * @param ou_pwd オーナ/ユーザパスワード
	 * @param user_pwd ユーザパスワード
	 * @param r R値
	 * @param length Length値
	 * @return
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 */
	protected static byte[] generateEncryptDictO(
			byte[] ou_pwd, byte[] user_pwd,
			int r,
			int length) throws NoSuchAlgorithmException, IOException, CipherException {
		// 0. オーナ/ユーザパスワードにパディングする
		byte[] padded_ou_pwd = paddingPassword(ou_pwd.length > 0 ? ou_pwd : user_pwd);

		byte[] data = Hash.getMD5(padded_ou_pwd);
		if (r >= 3) {
			for (int i = 0; i < 50; i++) {
				data = Hash.getMD5(data);
			}
		}

		byte[] key;
		if (r < 3) {
			key = ByteUtil.subByteArray(data, 0, 5);
		}
		else {
			key = ByteUtil.subByteArray(data, 0, length/8);
		}

		byte[] enc_data = ARCFour.encrypt(paddingPassword(user_pwd), key);

		if (r >= 3) {
			for (int i = 0; i < 19; i++) {
				byte[] tmpkey = ByteUtil.copyByteArray(key);
				for (int j = 0; j < tmpkey.length; j++) {
					tmpkey[j] ^= (i+1);
				}

				enc_data = ARCFour.encrypt(enc_data, tmpkey);
			}
		}

		return enc_data;
	}

	
    /**
     * RC4ベースのU値を返す (R >= 3の仕様)
     * @param user_pwd
     * @param o_key
     * @param p
     * @param r
     * @param length
     * @param id0
     * @param bEncryptMetadata
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    protected static byte[] generateEncryptDictU(byte[] user_pwd, byte[] o_key, int p, int r, int length, byte[] id0, boolean bEncryptMetadata) throws IOException, NoSuchAlgorithmException {
        byte[] f_key = generateFileKeyForRevision4(user_pwd, o_key, p, r, length, id0, bEncryptMetadata);

        MessageDigest md = MessageDigest.getInstance("MD5");

        // a,b
        md.update(_pad_data);
        md.update(id0);

        // c
        byte[] c = md.digest();

        // d
        byte[] enc_data = ARCFour.encrypt(c, f_key);

        // e
        for (int i=0; i<19; i++) {

            byte[] tmpkey = ByteUtil.copyByteArray(f_key);

            for (int j=0; j<tmpkey.length; j++) {
                 tmpkey[j] ^= (i+1);
            }

            enc_data = ARCFour.encrypt(enc_data, tmpkey);
        }

        // f
        byte[] pada = Base16Encode.dec("00000000000000000000000000000000");

        return ByteUtil.concatByteArray(enc_data, pada);
    }





	/**
	 * パスワードのパディング処理
	 * @param plain_pwd
	 * @return 32バイト長のパディング済みパスワード
	 */
	protected static byte[] paddingPassword(byte[] plain_pwd) {
		byte[] ret = new byte[32];

		int j = 0;
		for (int i = 0; i < ret.length; i++) {
			if (i < plain_pwd.length) {
				ret[i] = plain_pwd[i];
			}
			else {
				ret[i] = _pad_data[j++];
			}
		}

		return ret;

	}


}
