import java.io.File;

import net.calmera.krpdflib.PdfFile;

/**
 * Example: prints the file IDs of an RC4-encrypted PDF, then writes it decrypted,
 * or re-encrypted under a new user password. See README.md.
 */
public class DecryptPdf {

	public static void main(String[] args) throws Exception {
		boolean removeProtectLayer = args.length > 0 && args[0].equals("--remove-protect-layer");
		int first = removeProtectLayer ? 1 : 0;
		if (args.length - first < 2) {
			System.err.println("usage: java -cp target/classes example/DecryptPdf.java [--remove-protect-layer] <in.pdf> <out.pdf> [user-password [new-user-password]]");
			System.exit(2);
		}
		File in = new File(args[first]);
		File out = new File(args[first + 1]);
		byte[] password = args.length > first + 2 ? args[first + 2].getBytes() : null;
		byte[] newPassword = args.length > first + 3 ? args[first + 3].getBytes() : null;

		PdfFile pdf = new PdfFile();
		pdf.open(in);
		String[] ids = pdf.getFileID();
		System.out.println("ID: " + ids[0] + " " + ids[1]);
		pdf.decrypt(in, out, password, newPassword, removeProtectLayer);
		System.out.println("written: " + out);
	}
}
