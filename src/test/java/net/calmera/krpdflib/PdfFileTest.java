package net.calmera.krpdflib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.calmera.krpdflib.log.Log;

/** The jobs that start at PdfFile, run as a user of the library runs them. */
class PdfFileTest {

	@TempDir
	File dir;

	File out() {
		return new File(dir, "out.pdf");
	}

	static String raw(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** The decrypted file opens without a password and shows what the fixture holds. */
	static void assertPlain(File f, String text) throws Exception {
		try (PDDocument doc = Loader.loadPDF(f)) {
			assertFalse(doc.isEncrypted());
			assertEquals(text, new PDFTextStripper().getText(doc));
			assertEquals(Fixtures.TITLE, doc.getDocumentInformation().getTitle());
			assertEquals(Fixtures.XMP, new String(doc.getDocumentCatalog().getMetadata().toByteArray()));
		}
		String raw = raw(f);
		String trailer = raw.substring(raw.lastIndexOf("trailer"));
		assertFalse(trailer.contains("/Encrypt"));
		assertFalse(trailer.contains("/Prev"));
		// each stream's data is as long as its /Length says
		Matcher stream = Pattern.compile("/Length (\\d+)( 0 R)?[^>]*>>\nstream\n").matcher(raw);
		while (stream.find()) {
			String length = stream.group(1);
			if (stream.group(2) != null) {
				Matcher obj = Pattern.compile("\n" + length + " 0 obj\n(\\d+)\n").matcher(raw);
				assertTrue(obj.find());
				length = obj.group(1);
			}
			assertTrue(raw.startsWith("\nendstream", stream.end() + Integer.parseInt(length)), stream.group());
		}
		// each entry in use points at its object
		String[] xref = raw.substring(raw.lastIndexOf("\nxref\n") + 1).split("\n");
		for (int i = 2; !xref[i].equals("trailer"); i++) {
			if (xref[i].endsWith("n ")) {
				assertTrue(raw.startsWith((i - 2) + " 0 obj", Integer.parseInt(xref[i].substring(0, 10))), xref[i]);
			}
		}
	}

	@Test
	void inspectsWithoutDecrypting() throws Exception {
		File in = Fixtures.encrypted(dir, "in.pdf", 128);
		PdfFile pdf = new PdfFile();
		pdf.open(in);

		assertTrue(pdf.getTrailerDict().is_exist_obj("Encrypt"));
		assertEquals(3, pdf.getEncryptDict().get_objNumeric("R").get_dataByInt());
		assertEquals("Catalog", pdf.getCatalogDict().get_objName("Type").get_data());
		byte[] title = pdf.getInfoDict().get_objString("Title").get_data();
		assertEquals(Fixtures.TITLE.length(), title.length);
		assertNotEquals(Fixtures.TITLE, new String(title));
		assertEquals(Fixtures.XMP.length(), pdf.getMetaDataStream().get_data().length);
		try (PDDocument doc = Loader.loadPDF(in, Fixtures.USER)) {
			String id = ((COSString)doc.getDocument().getDocumentID().get(1)).toHexString();
			assertEquals(id.toLowerCase(), pdf.getFileID()[1].toLowerCase());
		}
	}

	@Test
	void refusesWhatItCannotRead() throws Exception {
		File text = new File(dir, "text.pdf");
		Files.write(text.toPath(), "not a PDF".getBytes());
		assertThrows(InvalidPdfException.class, () -> new PdfFile().open(text));

		File xrefStream = new File(dir, "xrefstream.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(xrefStream);
		}
		assertThrows(UnsupportedPdfException.class, () -> new PdfFile().open(xrefStream));

		File aes256 = Fixtures.make(dir, "aes256.pdf", 256, true, "First page");
		UnsupportedPdfException e = assertThrows(UnsupportedPdfException.class,
				() -> new PdfFile().decrypt(aes256, out(), Fixtures.USER.getBytes()));
		assertEquals("R >= 5 is not supported.", e.getMessage());

		File aes128 = Fixtures.make(dir, "aes128.pdf", 128, true, "First page");
		e = assertThrows(UnsupportedPdfException.class,
				() -> new PdfFile().decrypt(aes128, out(), Fixtures.USER.getBytes()));
		assertEquals("AES encryption is not supported.", e.getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "40", "128", "V4" })
	void decryptsToPlainPdf(String kind) throws Exception {
		File in;
		if (kind.equals("V4")) {
			in = Fixtures.rewrite(Fixtures.encrypted(dir, "in.pdf", 128), s -> s.replace("/V 2\n/R 3\n",
					"/V 4\n/R 4\n/CF <</StdCF <</CFM /V2 /Length 16>>>>\n/StmF /StdCF\n/StrF /StdCF\n"));
			assertTrue(Fixtures.text(in, Fixtures.USER).contains("First page"));
		}
		else {
			in = Fixtures.encrypted(dir, "in.pdf", Integer.parseInt(kind));
		}
		// an instance that opened another kind of file before
		PdfFile pdf = new PdfFile();
		File other = Fixtures.encrypted(dir, "other.pdf", kind.equals("40") ? 128 : 40);
		pdf.open(other);
		pdf.getEncryptDict();
		pdf.getCatalogDict();
		pdf.decrypt(in, out(), Fixtures.USER.getBytes());
		assertPlain(out(), "First page\nSecond page\n");
		for (File f : new File[] { other, in, out() }) {
			assertFalse(openFiles().contains(f.getCanonicalPath()), f.getName());
		}
	}

	/** The files this process holds open (Linux). */
	static String openFiles() {
		StringBuilder files = new StringBuilder();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				files.append(Files.readSymbolicLink(fd.toPath())).append('\n');
			}
			catch (java.io.IOException e) {
			}
		}
		return files.toString();
	}

	@Test
	void decryptsTheNewestObjectsOfAnIncrementalUpdate() throws Exception {
		File in = Fixtures.encrypted(dir, "in.pdf", 128);
		File updated = new File(dir, "updated.pdf");
		try (PDDocument doc = Loader.loadPDF(in, Fixtures.USER); FileOutputStream os = new FileOutputStream(updated)) {
			doc.getDocumentInformation().setTitle("Changed");
			doc.getDocumentInformation().getCOSObject().setNeedToBeUpdated(true);
			doc.saveIncremental(os);
		}
		new PdfFile().decrypt(updated, out(), Fixtures.USER.getBytes());
		assertEquals("Changed", Fixtures.title(out(), ""));
		assertFalse(raw(out()).contains("/Prev"));
	}

	@Test
	void keepsNullObjects() throws Exception {
		File in = new File(dir, "bookmark.pdf");
		try (PDDocument doc = Loader.loadPDF(Fixtures.encrypted(dir, "base.pdf", 128), Fixtures.USER)) {
			PDPageXYZDestination dest = new PDPageXYZDestination();
			dest.setPage(doc.getPage(1));
			dest.setTop(500);
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle("Second");
			item.setDestination(dest);
			doc.getDocumentCatalog().setDocumentOutline(new PDDocumentOutline());
			doc.getDocumentCatalog().getDocumentOutline().addLast(item);
			doc.protect(new StandardProtectionPolicy("owner", Fixtures.USER, new AccessPermission()));
			doc.save(in, CompressParameters.NO_COMPRESSION);
		}
		new PdfFile().decrypt(in, out(), Fixtures.USER.getBytes());
		assertTrue(raw(out()).contains("/XYZ null 500 null]"));
		try (PDDocument doc = Loader.loadPDF(out())) {
			PDOutlineItem item = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
			assertEquals(500, ((PDPageXYZDestination)item.getDestination()).getTop());
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 40, 128 })
	void changesUserPassword(int keyLength) throws Exception {
		File in = Fixtures.encrypted(dir, "in.pdf", keyLength);
		if (keyLength == 40) {
			// /Length is optional and 40 when left out
			Fixtures.rewrite(in, s -> s.replace("/Length 40\n", ""));
		}
		new PdfFile().decrypt(in, out(), Fixtures.USER.getBytes(), "new".getBytes(), false);

		assertEquals("First page\nSecond page\n", Fixtures.text(out(), "new"));
		assertEquals(Fixtures.TITLE, Fixtures.title(out(), "new"));
		File again = new File(dir, "again.pdf");
		new PdfFile().decrypt(out(), again, "new".getBytes());
		assertPlain(again, "First page\nSecond page\n");
	}

	@Test
	void blanksProtectLayerWhileDecrypting() throws Exception {
		File in = Fixtures.indirectLengths(Fixtures.make(dir, "in.pdf", 128, false,
				"BODY(Other)OTHER(KRProtectLayer)COVER", "PAGE(Other)MORE"));
		assertEquals("BODY\nOTHER\nCOVER\nPAGE\nMORE\n", Fixtures.text(in, Fixtures.USER));
		new PdfFile().decrypt(in, out(), Fixtures.USER.getBytes(), null, true);
		assertPlain(out(), "BODY\nOTHER\nPAGE\nMORE\n");

		Fixtures.rewrite(in, s -> s.replace("/FlateDecode", "/LZWDecode"));
		assertThrows(UnsupportedPdfException.class,
				() -> new PdfFile().decrypt(in, out(), Fixtures.USER.getBytes(), null, true));
	}

	@Test
	void blanksProtectLayerOfUnencryptedPage() throws Exception {
		PdfFile pdf = new PdfFile();
		pdf.open(Fixtures.make(dir, "in.pdf", 0, false, "BODY(KRProtectLayer)COVER(2)B(3)C(4)D(5)E(6)F(7)G(8)H(9)I(10)TEN",
				"PAGE(Other)MORE"));
		PdfObjArray pages = pdf.getCatalogDict().get_objDict("Pages").get_objArray("Kids");
		String[] texts = new String[2];
		for (int i = 0; i < 2; i++) {
			PdfObjDict page = pages.get_objDict(i);
			PdfObjStream contents = page.get_objStream("Contents");
			byte[] data = PdfFilter.processFilter(false, contents.get_dict(), contents.get_data());
			// marked content nested inside the layer
			data = new String(data, StandardCharsets.ISO_8859_1).replace("(COVER)", "/Span BMC EMC (COVER)")
					.getBytes(StandardCharsets.ISO_8859_1);
			ProtectLayer.remove(page, data);
			texts[i] = new String(data);
		}
		// the tenth layer, /oc10, starts with the KRProtectLayer's name /oc1
		assertTrue(texts[0].contains("(BODY)") && texts[0].contains("(TEN)"));
		assertFalse(texts[0].contains("COVER"));
		assertTrue(texts[1].contains("(PAGE)") && texts[1].contains("(MORE)"));
	}

	@Test
	void switchesKeepOutputAndLogEachStep() throws Exception {
		File in = Fixtures.encrypted(dir, "in.pdf", 40);
		File buffered = new File(dir, "buffered.pdf");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			PdfFile.enableStaticBuffer(true);
			Log.setEnable(true);
			System.setErr(new PrintStream(log, true));
			new PdfFile().decrypt(in, buffered, Fixtures.USER.getBytes());
		}
		finally {
			System.setErr(err);
			Log.setEnable(false);
			PdfFile.enableStaticBuffer(false);
		}
		new PdfFile().decrypt(in, out(), Fixtures.USER.getBytes());
		assertArrayEquals(Files.readAllBytes(out().toPath()), Files.readAllBytes(buffered.toPath()));

		String[] lines = log.toString().split("\n");
		assertTrue(lines.length > 10);
		assertTrue(lines[0].startsWith("net.calmera.krpdflib.PdfFile.decrypt: input="));
		for (String line : lines) {
			assertTrue(line.startsWith("net.calmera.krpdflib.Pdf"), line);
		}
	}

	@Test
	void exampleDecryptsAndShowsUsage() throws Exception {
		File in = Fixtures.encrypted(dir, "in.pdf", 128);
		File said = new File(dir, "said.txt");
		assertEquals(0, example(said, in.getPath(), out().getPath(), Fixtures.USER), raw(said));
		assertPlain(out(), "First page\nSecond page\n");

		assertNotEquals(0, example(said, in.getPath()));
		assertTrue(raw(said).startsWith("usage:"));
	}

	/** Runs the README's example command; what it prints goes to the file said. */
	static int example(File said, String... args) throws Exception {
		String[] command = { "java", "-cp", "target/classes", "example/DecryptPdf.java" };
		String[] all = java.util.Arrays.copyOf(command, command.length + args.length);
		System.arraycopy(args, 0, all, command.length, args.length);
		return new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(said).start().waitFor();
	}
}
