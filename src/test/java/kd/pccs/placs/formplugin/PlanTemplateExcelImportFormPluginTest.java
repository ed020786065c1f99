/*
 * Tests the Excel import dialog opened for project kind 10. Confirm without an upload gives a tip.
 * Confirm after an upload returns the temp file address and closes. The downloaded template's
 * first validation lists the specialty types the kind may use.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import standin.Host;

/**
 * 计划模板Excel导入：上传、确定带回文件地址、下载导入模板
 */
class PlanTemplateExcelImportFormPluginTest {

    private final Host host = new Host();

    @BeforeEach
    void open() {
        // Types 41 (group 10) and 42 (group 0) fit kind 10. Type 43 is in group 12 and 44 has plan
        // type 1, so neither should reach the list.
        host.data("{\"placs_majortype\": [{\"id\": 41, \"name\": \"土建\", \"plantype\": \"2\", \"group\": 10},"
            + " {\"id\": 42, \"name\": \"通用\", \"plantype\": \"2\", \"group\": 0}, {\"id\": 43, \"name\": \"装修\", \"plantype\": \"2\", \"group\": 12},"
            + " {\"id\": 44, \"name\": \"主项\", \"plantype\": \"1\", \"group\": 0}]}");
        host.exec("open placs_plantemplateimport param.projectKindId=10");
    }

    @Test
    void confirmReturnsUploadedFileUrl() throws Exception {
        assertEquals("done: confirm\ntip: 未上传文件", host.exec("op confirm"));
        Path file = Files.createTempFile("tasks", ".xlsx");
        host.exec("upload attachmentpanel " + file);
        String out = host.exec("op confirm");
        // The address is tempfile/, then digits, then the uploaded name with whatever digits the
        // temp file name carried.
        assertTrue(out.matches("done: confirm\nreturnData: tempfile/\\d+/tasks\\d*\\.xlsx\nclose: placs_plantemplateimport\ndone: close"), out);
    }

    @Test
    void downloadedTemplateOffersTheKindsSpecialtyTypes() throws Exception {
        String out = host.exec("op downloadtemplate");
        assertTrue(out.endsWith("success: 下载成功。已保存至浏览器下载目录。"), out);
        // The second output line carries the download address.
        String url = out.split("\n")[1].substring("download: ".length());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            assertEquals("*任务名称", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            DataValidation spectype = workbook.getSheetAt(0).getDataValidations().get(0);
            // Only 土建 and 通用 appear, in that order.
            assertEquals("[土建, 通用]", java.util.Arrays.toString(spectype.getValidationConstraint().getExplicitListValues()));
        }
    }
}
