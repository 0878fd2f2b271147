package net.calmera.krpdflib;

public class PdfUtil {

	public static byte[] escapeStringData( byte[] data ) throws java.io.IOException{
		byte[] ret = data;
		ret = net.calmera.util.ByteUtil.replaceAll( ret, "\\".getBytes(),  "\\\\".getBytes() );
		ret = net.calmera.util.ByteUtil.replaceAll( ret, "\n".getBytes(),  "\\n".getBytes() );
		ret = net.calmera.util.ByteUtil.replaceAll( ret, "\r".getBytes(),  "\\r".getBytes() );
		ret = net.calmera.util.ByteUtil.replaceAll( ret, "\t".getBytes(),  "\\t".getBytes() );
		ret = net.calmera.util.ByteUtil.replaceAll( ret, "\b".getBytes(),  "\\b".getBytes() );
		ret = net.calmera.util.ByteUtil.replaceAll( ret, "\f".getBytes(),  "\\f".getBytes() );
		ret = net.calmera.util.ByteUtil.replaceAll( ret, "(".getBytes(),  "\\(".getBytes() );
		ret = net.calmera.util.ByteUtil.replaceAll( ret, ")".getBytes(),  "\\)".getBytes() );
		return ret;
	}

}
