package net.calmera.krpdflib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.FilterFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.calmera.cipher.ARCFour;
import net.calmera.cipher.RC4Cipher;
import net.calmera.util.Base16Encode;

/** Stream filters, RC4 and object encryption, and the parser rules the jobs rest on. */
class PartsTest {

	@TempDir
	File dir;

	/** Parses one object from text as PdfInterpreter reads it from a file. */
	PdfObj parse(String text) throws Exception {
		File f = File.createTempFile("obj", ".txt", dir);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return PdfInterpreter.nextPdfObject(new RandomAccessFile(f, "r"));
	}

	@ParameterizedTest
	@CsvSource({ "10,5", "11,5", "12,5", "13,5", "14,5", "15,5", "12,0" })
	void flateWithPngPredictorBothWays(int predictor, int columns) throws Exception {
		PdfObjDict dict = (PdfObjDict)parse("<</Filter /FlateDecode /DecodeParms <</Predictor " + predictor
				+ (columns > 0 ? " /Columns " + columns : "") + ">>>>");
		byte[] data = new byte[20];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)(i * 37 + 200);
		}
		byte[] encoded = PdfFilter.processFilter(true, dict, data);

		// a reader of the PDF gets the data back
		COSDictionary params = new COSDictionary();
		params.setInt(COSName.PREDICTOR, predictor);
		params.setInt(COSName.COLUMNS, Math.max(columns, 1));
		COSDictionary stream = new COSDictionary();
		stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
		stream.setItem(COSName.DECODE_PARMS, params);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		FilterFactory.INSTANCE.getFilter(COSName.FLATE_DECODE).decode(new ByteArrayInputStream(encoded), read, stream, 0);
		assertArrayEquals(data, read.toByteArray());

		assertArrayEquals(data, PdfFilter.processFilter(false, dict, encoded));
	}

	@Test
	void refusesOtherFilters() throws Exception {
		PdfObjDict dict = (PdfObjDict)parse("<</Filter [/FlateDecode /LZWDecode]>>");
		assertThrows(UnsupportedPdfException.class, () -> PdfFilter.processFilter(false, dict, new byte[0]));
	}

	@Test
	void rc4CiphersGiveStandardOutput() throws Exception {
		byte[] key = "Secret".getBytes();
		byte[] plain = "Attack at dawn".getBytes();
		byte[] expected = Base16Encode.dec("45A01F645FC35B383552544B9BF5");
		assertArrayEquals(expected, ARCFour.encrypt(plain, key));
		assertArrayEquals(expected, RC4Cipher.encrypt(plain, key));
		assertArrayEquals(plain, ARCFour.decrypt(expected, key));
		assertArrayEquals(plain, RC4Cipher.decrypt(expected, key));
	}

	@Test
	void encryptsStringsInsideDictsAndArraysInPlace() throws Exception {
		PdfObjDict dict = (PdfObjDict)parse("<</A (abc) /B [1 /N (def)]>>");
		byte[] key = "12345".getBytes();
		PdfEncrypt.encryptObj(key, PdfEncrypt.ALG_RC4_40, dict);
		assertArrayEquals(ARCFour.encrypt("abc".getBytes(), key), dict.get_objString("A").get_data());
		assertArrayEquals(ARCFour.encrypt("def".getBytes(), key), dict.get_objArray("B").get_objString(2).get_data());

		PdfEncrypt.decryptObj(key, PdfEncrypt.ALG_RC4_128, dict);
		assertEquals("abc", dict.get_objString("A").get_dataByStr());
		assertEquals("def", dict.get_objArray("B").get_objString(2).get_dataByStr());

		byte[] data = PdfEncrypt.encryptData(key, PdfEncrypt.ALG_RC4_128, "ghi".getBytes());
		assertEquals("ghi", new String(PdfEncrypt.decryptData(key, PdfEncrypt.ALG_RC4_40, data)));
		assertThrows(UnsupportedPdfException.class, () -> PdfEncrypt.encryptData(key, 99, data));
	}

	@Test
	void parsesAndWritesBackStrings() throws Exception {
		PdfObjArray arr = (PdfObjArray)parse("[<4 1\n42 4> (a\\101\\(\\)\\\\\\n)]");
		assertEquals("AB@", arr.get_objString(0).get_dataByStr());
		assertEquals("aA()\\\n", arr.get_objString(1).get_dataByStr());

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		arr.writePdfData(written);
		assertEquals("[<414240> (aA\\(\\)\\\\\\n)]", written.toString());
	}

	@Test
	void findsStreamDataWithDirectAndIndirectLength() throws Exception {
		PdfObjStream direct = (PdfObjStream)parse("<</Length 4>>stream\r\n\nabc\nendstream");
		assertEquals("\nabc", new String(direct.get_data()));

		PdfObjStream indirect = (PdfObjStream)parse("<</Length 9 0 R>>stream\n\rabc\r\nendstream");
		assertEquals("\rabc", new String(indirect.get_data()));

		// endstream across the boundary of the search buffer
		StringBuilder big = new StringBuilder();
		while (big.length() < 8189) {
			big.append('x');
		}
		PdfObjStream large = (PdfObjStream)parse("<</Length 9 0 R>>stream\n" + big + "\nendstream");
		assertEquals(8189, large.get_dataLength());
	}
}
