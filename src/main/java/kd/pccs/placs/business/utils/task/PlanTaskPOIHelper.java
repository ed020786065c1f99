/*
 * Reads an uploaded task workbook from the temporary file cache into JSON rows for import. A
 * hidden key sheet's first row holds the column keys. Its hash must equal the caller's template
 * hash, otherwise the method returns null. Data rows are then read from the first sheet, cell by
 * cell in key order.
 */
package kd.pccs.placs.business.utils.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.pccs.placs.common.utils.poi.POIHelper;

/**
 * 计划任务 Excel 导入
 */
public class PlanTaskPOIHelper {

    /**
     * 读取上传的任务Excel：隐藏页的列标识与模板不符时返回 null；
     * 每个数据行为一个数组，元素为 {"columnKey": 列标识, "cellValue": 值}，数值为 BigDecimal，空行略过
     *
     * @param url           上传文件的地址
     * @param columnKeyHash 模板列标识的摘要
     * @return 数据行
     */
    public JSONArray newInputExcelForTask(String url, String columnKeyHash) {
        // Both the stream and the workbook are closed on every path, including the early null
        // returns.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook workbook = new XSSFWorkbook(in)) {
            Sheet keySheet = workbook.getSheet(POIHelper.KEY_SHEET);
            if (keySheet == null || keySheet.getRow(0) == null) {
                return null;
            }
            Row keyRow = keySheet.getRow(0);
            // getLastCellNum is one past the last cell index, so it equals the number of keys.
            String[] keys = new String[keyRow.getLastCellNum()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = keyRow.getCell(i).getStringCellValue();
            }
            // A file whose key row differs from the template in any key, or in key order, is
            // rejected with null rather than partly read.
            if (!POIHelper.stringArrayToHash(keys).equals(columnKeyHash)) {
                return null;
            }
            JSONArray rows = new JSONArray();
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 of the data sheet holds the headers and is skipped; a missing row is read as
            // all nulls.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONArray cells = new JSONArray();
                boolean empty = true;
                for (int i = 0; i < keys.length; i++) {
                    Object value = row == null ? null : cellValue(row.getCell(i));
                    empty = empty && value == null;
                    JSONObject cell = new JSONObject();
                    cell.put("columnKey", keys[i]);
                    cell.put("cellValue", value);
                    cells.add(cell);
                }
                // A row whose cells are all null is dropped, so blank lines inside the sheet do
                // not become tasks.
                if (!empty) {
                    rows.add(cells);
                }
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object cellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        // Numeric cells, including dates, which POI reports as numeric, become BigDecimal values.
        if (cell.getCellType() == CellType.NUMERIC) {
            return BigDecimal.valueOf(cell.getNumericCellValue());
        }
        // Text is trimmed, and blank text or any other cell type becomes null.
        String text = cell.getCellType() == CellType.STRING ? cell.getStringCellValue().trim() : null;
        return text == null || text.isEmpty() ? null : text;
    }
}
