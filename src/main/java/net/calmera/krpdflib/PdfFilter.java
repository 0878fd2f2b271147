package net.calmera.krpdflib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import net.calmera.util.Deflate;
import net.calmera.util.PngPredictor;

public class PdfFilter {

    /**
     * ディクショナリオブジェクトからFilterを取得する
     * @param data
     * @return filter名の配列
     * @throws IOException
     * @throws InvalidPdfException
     */
    protected static ArrayList<String> getFilterNames(PdfObjDict data) throws IOException, InvalidPdfException {

        ArrayList<String> ret = new ArrayList<String>();

        if (data.is_exist_obj("Filter")) {

            PdfObj filter_obj = data.get_obj("Filter");
            
            if (filter_obj.get_type() == PdfObj.TYPE_NAME) {
                // フィルタが名前で1つ指定されている場合
                ret.add(((PdfObjName)filter_obj).get_data());
            }
            else if (filter_obj.get_type() == PdfObj.TYPE_ARRAY) {
                // フィルタが配列で指定されている場合
                PdfObjArray arr = (PdfObjArray)filter_obj;
                for (int i=0; i<arr.get_size(); i++) {
                    ret.add(arr.get_objName(i).get_data());
                }
            }
        }

        return ret;
    }

    /**
     * Flateフィルタ処理を行う
     * @param encode trueで圧縮、falseで解凍
     * @param dic
     * @param data
     * @return
     * @throws UnsupportedPdfException
     * @throws IOException
     * @throws InvalidPdfException 
     * @throws DataFormatException 
     */
    public static byte[] processFilter(boolean encode, PdfObjDict dic, byte[] data) throws UnsupportedPdfException, IOException, InvalidPdfException, DataFormatException {

        // フィルタ名取得
        ArrayList<String> filters = getFilterNames(dic);

        byte[] ret = data;

        // 複数フィルタを順番に処理していく
        for (int fidx = 0; fidx < filters.size(); fidx++) {
            String name = filters.get(fidx);

            if (!name.equalsIgnoreCase("FlateDecode")) {
                throw new UnsupportedPdfException("filter /" + name + " is not supported.");
            }

            int p_predictor = 0;
            int p_columns = 0;

            // パラメータを取得
            if (dic.is_exist_obj("DecodeParms")) {
                PdfObjDict params = dic.get_objDict("DecodeParms");
                if (params.is_exist_obj("Columns")) {
                    p_columns = params.get_objNumeric("Columns").get_dataByInt();
                }
                if (params.is_exist_obj("Predictor")) {
                    p_predictor = params.get_objNumeric("Predictor").get_dataByInt();
                }
            }

            if (p_predictor > 0 && encode) {
                // Flate処理前に、PNG予測処理を行う
                ret = PngPredictor.process(true, ret, p_predictor, p_columns);
            }

            // 解凍、または圧縮
            ret = encode ? Deflate.deflate(ret) : Deflate.inflate(ret);

            if (p_predictor > 0 && !encode) {
                // Flate処理後に、PNG予測処理を行う
                ret = PngPredictor.process(false, ret, p_predictor, p_columns);
            }
        }
        
        return ret;

    }
	
}
