/*
 * Loads a binary .xls workbook with Apache POI's HSSF classes into plain nested lists of strings:
 * one MySheet per sheet, one MyRow per stored row after the skipped header rows, and one string
 * per cell. getValue turns each cell into text according to its type, and for formula cells it
 * uses the cached result.
 */
package fm.lizhi.push.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaError;

public class ExcelUtil {

    /**
     * Rows that are absent from a sheet are skipped without leaving a gap, so the positions in a
     * MySheet's row list need not match the row numbers in Excel.
     */
    public static List<MySheet> parseXls(String excelPath, int skipHeadRows) throws Exception {
        InputStream input = new FileInputStream(new File(excelPath));
        HSSFWorkbook workbook = new HSSFWorkbook(input);
        int sheetsCount = workbook.getNumberOfSheets();
        List<MySheet> mySheetList = new ArrayList<MySheet>(sheetsCount);
        for (int i = 0; i < sheetsCount; i++) {
            HSSFSheet sheet = workbook.getSheetAt(i);
            // A null sheet ends the loop, so sheets after it are not read.
            if (sheet == null)
                break;
            int lastRowNum = sheet.getLastRowNum();
            // getLastRowNum is a 0-based index: a sheet with rows 0 to 9 gives 9, and MySheet's +1
            // sizes its list for 10.
            MySheet mySheet = new MySheet(lastRowNum);
            for (int rowNum = 0; rowNum <= lastRowNum; rowNum++) {
                HSSFRow row = sheet.getRow(rowNum);
                if (row == null)
                    continue;
                // Same as rowNum >= skipHeadRows. With skipHeadRows 2, rows 0 and 1 are dropped;
                // with 0, every row is kept.
                if (rowNum > skipHeadRows - 1) {
                    // getLastCellNum is one past the last cell index, and POI returns -1 for a row
                    // with no cells, so the loop then runs zero times. Missing cells inside the
                    // range become empty strings, which keeps the column positions aligned.
                    int lastCellNum = row.getLastCellNum();
                    MyRow myRow = new MyRow(lastCellNum);
                    for (int cellNum = 0; cellNum < lastCellNum; cellNum++) {
                        HSSFCell cell = row.getCell(cellNum);
                        String value = cell == null ? "" : getValue(cell);
                        myRow.addCell(value);
                    }
                    mySheet.add(myRow);
                }
            }
            mySheetList.add(mySheet);
        }
        return mySheetList;
    }

    private static String getValue(HSSFCell cell) {
        // Formula cells are classified by their cached result type, so the last computed value is
        // returned and the formula is not evaluated again.
        switch (cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
            case Cell.CELL_TYPE_BOOLEAN: {
                return String.valueOf(cell.getBooleanCellValue());
            }
            case Cell.CELL_TYPE_NUMERIC: {
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    double d = cell.getNumericCellValue();
                    Date date = HSSFDateUtil.getJavaDate(d);
                    // A date-formatted number becomes epoch milliseconds as a decimal string; POI
                    // converts the serial date in the JVM's default time zone.
                    return date.getTime() + "";
                } else {
                    // Other numbers use the default locale's NumberFormat without grouping, so
                    // 1234567 stays "1234567". That format keeps at most three fraction digits
                    // (1.23456 becomes "1.235"), and its decimal separator follows the locale.
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setGroupingUsed(false);
                    return nf.format(cell.getNumericCellValue());
                }
            }
            case Cell.CELL_TYPE_ERROR: {
                // Error cells yield POI's display text for the error code, such as #DIV/0!.
                return FormulaError.forInt(cell.getErrorCellValue()).getString();
            }
            default: {
                // The remaining types, string and blank, go through getStringCellValue; a blank
                // cell gives an empty string.
                return String.valueOf(cell.getStringCellValue());
            }
        }
    }

    /**
     * The rows of one sheet in reading order; the constructor argument only sizes the list.
     */
    public static class MySheet {
        List<MyRow> rowList;

        public MySheet(int rowsCount) {
            rowList = new ArrayList<MyRow>(rowsCount + 1);
        }

        public void add(MyRow myRow) {
            rowList.add(myRow);
        }

        public List<MyRow> getRowList() {
            return rowList;
        }

        public void setRowList(List<MyRow> rowList) {
            this.rowList = rowList;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("-- MySheet:\r\n");
            // Each row's own toString begins with a line break, so the printed list shows one row
            // per line.
            builder.append("[rowList=").append(rowList).append("]\r\n");
            return builder.toString();
        }
    }

    /**
     * The cell texts of one row in column order, with empty strings standing for missing cells.
     */
    public static class MyRow {
        List<String> cellList;

        public MyRow(int cellsCount) {
            cellList = new ArrayList<String>(cellsCount + 1);
        }

        public void addCell(String cellValue) {
            cellList.add(cellValue);
        }

        public List<String> getCellList() {
            return cellList;
        }

        public void setCellList(List<String> cellList) {
            this.cellList = cellList;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("\r\nMyRow [cellList=").append(cellList).append("]");
            return builder.toString();
        }
    }

}
