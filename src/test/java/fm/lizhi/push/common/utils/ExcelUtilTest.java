package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsCellsAsStringsSkippingHeadRows() throws Exception {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the date read back equals day exactly.
        // The date is in the local time zone.
        calendar.clear();
        calendar.set(2020, Calendar.JANUARY, 2, 10, 30);
        Date day = calendar.getTime();

        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet();
        HSSFRow head = sheet.createRow(0);
        head.createCell(0).setCellValue("name");
        HSSFRow row = sheet.createRow(1);
        row.createCell(0).setCellValue("push");
        // A whole number comes back as "1234567", without a ".0".
        row.createCell(1).setCellValue(1234567);
        row.createCell(2).setCellValue(true);
        HSSFCellStyle dateStyle = workbook.createCellStyle();
        // The date format makes the cell read as a date. parseXls answers a date as epoch
        // milliseconds, not as formatted text.
        dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
        row.createCell(3).setCellValue(day);
        row.getCell(3).setCellStyle(dateStyle);
        File xls = folder.newFile("push.xls");
        FileOutputStream output = new FileOutputStream(xls);
        workbook.write(output);
        output.close();

        // The 1 skips the head row, leaving one data row.
        List<ExcelUtil.MySheet> sheets = ExcelUtil.parseXls(xls.getPath(), 1);
        assertEquals(1, sheets.size());
        assertEquals(1, sheets.get(0).getRowList().size());
        assertEquals(Arrays.asList("push", "1234567", "true", String.valueOf(day.getTime())),
                sheets.get(0).getRowList().get(0).getCellList());
    }

    @Test
    public void keepsRowsAfterAnEmptyRowAndCellsAfterAnEmptyCell() throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("a");
        // Row 1 is never created and row 2 has no cell 0. The missing row is skipped, but the
        // missing cell becomes "".
        HSSFRow row = sheet.createRow(2);
        row.createCell(1).setCellValue("b");
        row.createCell(2).setCellFormula("1+2");
        row.createCell(3).setCellFormula("1/0");
        row.createCell(4).setCellErrorValue(FormulaError.NA.getCode());
        // Formulas are evaluated before saving, so the file holds their results.
        workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
        File xls = folder.newFile("gaps.xls");
        FileOutputStream output = new FileOutputStream(xls);
        workbook.write(output);
        output.close();

        List<ExcelUtil.MyRow> rows = ExcelUtil.parseXls(xls.getPath(), 0).get(0).getRowList();
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("a"), rows.get(0).getCellList());
        // A formula cell gives its result, and an error cell gives its Excel error text.
        assertEquals(Arrays.asList("", "b", "3", "#DIV/0!", "#N/A"), rows.get(1).getCellList());
    }
}
