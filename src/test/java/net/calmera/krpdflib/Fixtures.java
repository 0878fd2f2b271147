package net.calmera.krpdflib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.text.PDFTextStripper;

/** Test fixtures made with PDFBox, and reading results back with it. */
class Fixtures {

	static final String TITLE = "Fixture Title";
	static final String USER = "user";
	static final String XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>";

	/**
	 * Two pages with an /Info /Title and XMP metadata. Each page shows its text; each "(LAYER)" in a
	 * text puts what follows into an /OC marked content of an /OCG of that name. keyLength 40 gives R 2,
	 * 128 R 3, 0 no encryption; otherwise user password "user".
	 */
	static File make(File dir, String name, int keyLength, boolean preferAES, String... pages) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDOptionalContentProperties ocProperties = new PDOptionalContentProperties();
			doc.getDocumentCatalog().setOCProperties(ocProperties);
			for (String text : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					String[] parts = text.split("[()]");
					show(cs, parts[0], 700);
					for (int i = 1; i + 1 < parts.length; i += 2) {
						PDOptionalContentGroup layer = new PDOptionalContentGroup(parts[i]);
						ocProperties.addGroup(layer);
						cs.beginMarkedContent(COSName.OC, layer);
						show(cs, parts[i + 1], 700 - 25 * (i + 1));
						cs.endMarkedContent();
					}
				}
			}
			doc.getDocumentInformation().setTitle(TITLE);
			doc.getDocumentCatalog().setMetadata(new PDMetadata(doc, new ByteArrayInputStream(XMP.getBytes())));
			if (keyLength > 0) {
				AccessPermission ap = new AccessPermission();
				if (keyLength == 40) {
					// no revision 3 permission, so PDFBox writes R 2
					ap.setCanFillInForm(false);
					ap.setCanExtractForAccessibility(false);
					ap.setCanAssembleDocument(false);
					ap.setCanPrintFaithful(false);
				}
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", USER, ap);
				policy.setEncryptionKeyLength(keyLength);
				policy.setPreferAES(preferAES);
				doc.protect(policy);
			}
			File f = new File(dir, name);
			doc.save(f, CompressParameters.NO_COMPRESSION);
			return f;
		}
	}

	static File encrypted(File dir, String name, int keyLength) throws IOException {
		return make(dir, name, keyLength, false, "First page", "Second page");
	}

	private static void show(PDPageContentStream cs, String text, int y) throws IOException {
		cs.beginText();
		cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
		cs.newLineAtOffset(100, y);
		cs.showText(text);
		cs.endText();
	}

	/** Changes the objects' text of a file and writes its xref table and trailer /Size anew. */
	static File rewrite(File f, UnaryOperator<String> change) throws IOException {
		String pdf = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
		int xref = pdf.lastIndexOf("\nxref") + 1;
		String body = change.apply(pdf.substring(0, xref));
		String trailer = pdf.substring(pdf.indexOf("trailer", xref), pdf.lastIndexOf("startxref"));
		Matcher m = Pattern.compile("(?m)^(\\d+) 0 obj").matcher(body);
		long[] offsets = new long[1000];
		int size = 1;
		while (m.find()) {
			int num = Integer.parseInt(m.group(1));
			offsets[num] = m.start();
			size = Math.max(size, num + 1);
		}
		StringBuilder out = new StringBuilder(body).append("xref\n0 ").append(size).append("\n0000000000 65535 f \n");
		for (int i = 1; i < size; i++) {
			out.append(String.format(offsets[i] > 0 ? "%010d 00000 n \n" : "%010d 65535 f \n", offsets[i]));
		}
		out.append(trailer.replaceAll("/Size \\d+", "/Size " + size)).append("startxref\n").append(body.length()).append("\n%%EOF\n");
		Files.write(f.toPath(), out.toString().getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** Writes the /Length of each FlateDecode stream as an indirect object, numbered from 100. */
	static File indirectLengths(File f) throws IOException {
		return rewrite(f, body -> {
			Matcher m = Pattern.compile("/Length (\\d+)\n/Filter").matcher(body);
			StringBuffer out = new StringBuffer();
			StringBuilder lengths = new StringBuilder();
			for (int n = 100; m.find(); n++) {
				m.appendReplacement(out, "/Length " + n + " 0 R\n/Filter");
				lengths.append(n).append(" 0 obj\n").append(m.group(1)).append("\nendobj\n");
			}
			return m.appendTail(out).append(lengths).toString();
		});
	}

	/** Text of all pages, opened with the given password ("" for none). */
	static String text(File f, String password) throws IOException {
		try (PDDocument doc = Loader.loadPDF(f, password)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	static String title(File f, String password) throws IOException {
		try (PDDocument doc = Loader.loadPDF(f, password)) {
			return doc.getDocumentInformation().getTitle();
		}
	}
}
