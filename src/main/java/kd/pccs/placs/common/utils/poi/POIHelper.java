/*
 * Writes a list of JSON rows to an .xlsx workbook in memory and returns a download URL from the
 * temporary file cache. The first sheet holds a header row and one row per data object. A second,
 * hidden sheet holds the column keys in their order, so an import can check the file against its
 * template. stringArrayToHash gives an MD5 digest of those keys for that check.
 */
package kd.pccs.placs.common.utils.poi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;

/**
 * Excel 读写（Apache POI）
 */
public class POIHelper {

    /**
     * 存放列标识的隐藏页
     */
    public static final String KEY_SHEET = "columnkeys";

    /**
     * 列标识的摘要（MD5），用来核对导入文件是否由对应模板导出
     *
     * @param columnKeys 列标识
     * @return 摘要
     */
    public static String stringArrayToHash(String[] columnKeys) {
        try {
            // The keys are joined with commas and encoded as UTF-8 before hashing, so the digest
            // depends on both the keys and their order.
            byte[] digest = java.security.MessageDigest.getInstance("MD5")
                    .digest(String.join(",", columnKeys).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and toString(16) drops leading zeros, so the hex
            // string can be shorter than 32 characters.
            return new java.math.BigInteger(1, digest).toString(16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 导出Excel：首行为表头，每行数据按列标识取值，存为临时文件
     *
     * @param fileName         文件名（不含扩展名）
     * @param sheetName        工作表名
     * @param headers          表头，与列标识一一对应
     * @param columnKeys       列标识
     * @param mustFillColumns  必填列的表头，表头前加 *；可为 null
     * @param data             数据行，键为列标识
     * @return 文件的下载地址
     */
    public static String exportExcel(String fileName, String sheetName, String[] headers, String[] columnKeys,
            List<String> mustFillColumns, JSONArray data) {
        // Both resources close on exit, and an IOException while writing is rethrown as
        // UncheckedIOException.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row head = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                // Required columns are matched by header text, not by column key, and get a
                // leading asterisk; a null list marks none.
                boolean must = mustFillColumns != null && mustFillColumns.contains(headers[i]);
                head.createCell(i).setCellValue(must ? "*" + headers[i] : headers[i]);
            }
            for (int r = 0; r < data.size(); r++) {
                JSONObject obj = data.getJSONObject(r);
                // Data row r goes to sheet row r + 1 because row 0 is the header.
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < columnKeys.length; i++) {
                    Object value = obj.get(columnKeys[i]);
                    // Numbers become numeric cells through doubleValue, a missing or null value
                    // creates no cell, and anything else is written as its toString text.
                    if (value instanceof Number) {
                        row.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(i).setCellValue(value.toString());
                    }
                }
            }
            // 列标识存于隐藏页，导入时据此核对模板
            Row keyRow = workbook.createSheet(KEY_SHEET).createRow(0);
            for (int i = 0; i < columnKeys.length; i++) {
                keyRow.createCell(i).setCellValue(columnKeys[i]);
            }
            // Index 1 is the key sheet, since it was created second, after the data sheet.
            workbook.setSheetHidden(1, true);
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
