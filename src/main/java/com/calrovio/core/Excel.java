/*
 * Builds or edits a legacy binary Excel workbook through Apache POI's HSSF model and streams it as
 * content with an xls extension. A cursor of sheet, row and cell indices, each -1 until first
 * used, lets callers walk the grid with the next and previous methods, while the indexed getters
 * create any missing sheet, row or cell on demand. addCells copies a query's headers and rows into
 * the grid, wrapping to a new sheet at MAX_ROWS. Date, hour, percentage and numeric-pattern cell
 * styles are created lazily and cached on the instance, so each is made once per workbook.
 */
package com.calrovio.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class Excel extends StreamContentProducer {
  /**
   * Row count at which addCells wraps to row 0 of the next sheet; it is a public mutable static,
   * so changing it affects every instance.
   */
  public static int MAX_ROWS = 65536;

  protected Workbook workbook = null;

  /**
   * Cursor indices where -1 means not yet positioned; the index getters report -1 as 0, and getRow
   * and getCell also store 0 back into any -1 field they read.
   */
  private int sheet = -1;
  private int row   = -1;
  private int cell  = -1;

  private CellStyle styleDATE;
  private CellStyle styleHOUR;
  private CellStyle stylePERCENTAGE;
  private CellStyle stylePERCENTAGE2;
  private Hashtable<String, CellStyle> numericStyles;

  public Excel() {
    this((InputStream)null, null);
  }

  public Excel(OutputStream out) {
    this((InputStream)null, out);
  }

  public Excel(InputStream in) {
    this(in, null);
  }

  public Excel(String databaseFileName) {
    this(FileData.get(databaseFileName));
  }

  public Excel(FileData fileData) {
    this(fileData.getFile().getContent(), null);
  }

  /**
   * A null stream starts an empty workbook. If reading fails, an SORuntimeException is thrown.
   */
  public Excel(InputStream in, OutputStream out) {
    if (in == null) workbook = new HSSFWorkbook();
    else {
      try {
        workbook = new HSSFWorkbook(in);
      }
      catch(IOException e) {
        throw new SORuntimeException("Not an Excel workbook", e);
      }
    }
    this.out = out;
  }

  /**
   * Closes the given stream even when writing fails, so callers must not reuse it afterwards.
   */
  public void save(OutputStream out) throws IOException {
    try {
      workbook.write(out);
    }
    finally {
      out.close();
    }
  }

  public final void save(String fileName) throws IOException {
    save(new FileOutputStream(fileName));
  }

  public int getSheetIndex() {
    return sheet == -1 ? 0 : sheet;
  }

  public Sheet getSheet() {
    return getSheet(sheet);
  }

  /**
   * Creates sheets one at a time until the requested index exists, so asking for index 3 in a
   * one-sheet workbook adds sheets 1, 2 and 3. Any error from getSheetAt is taken to mean the
   * sheet is absent.
   */
  public Sheet getSheet(int sheet) {
    if (sheet == -1) sheet = 0;
    Sheet s = null;
    while (s == null) {
      try {
        s = workbook.getSheetAt(sheet);
      }
      catch(Throwable e) {
      }
      if (s == null) workbook.createSheet();
    }
    return s;
  }

  public Sheet getNextSheet() {
    sheet++;
    return getSheet();
  }

  public Sheet getPreviousSheet() {
    if (sheet <= 0) return null;
    sheet--;
    return getSheet();
  }

  public int getRowIndex() {
    return row == -1 ? 0 : row;
  }

  public Row getRow() {
    if (row == -1) row++;
    if (sheet == -1) sheet++;
    return getRow(row, sheet);
  }

  public Row getRow(int row) {
    return getRow(row, sheet);
  }

  public Row getRow(int row, int sheet) {
    Sheet s = getSheet(sheet);
    Row   r = s.getRow(row);
    if (r == null) r = s.createRow(row);
    return r;
  }

  /**
   * Resets the cell cursor so the following getNextCell lands on column 0; on a fresh instance,
   * getNextRow then getNextCell give row 0, cell 0.
   */
  public Row getNextRow() {
    row++;
    cell = -1;
    return getRow();
  }

  public Row getPreviousRow() {
    if (row <= 0) return null;
    row--;
    cell = -1;
    return getRow();
  }

  public int getCellIndex() {
    return cell == -1 ? 0 : cell;
  }

  public Cell getCell() {
    if (cell == -1) cell++;
    if (row == -1) row++;
    if (sheet == -1) sheet++;
    return getCell(cell, row, sheet);
  }

  public Cell getCell(int cell, int row) {
    return getCell(cell, row, sheet);
  }

  public Cell getCell(int cell, int row, int sheet) {
    Row  r = getRow(row, sheet);
    Cell c = r.getCell(cell);
    if (c == null) c = r.createCell(cell);
    return c;
  }

  public Cell getNextCell() {
    cell++;
    return getCell();
  }

  public Cell getPreviousCell() {
    if (cell <= 0) return null;
    cell--;
    return getCell();
  }

  public void goToCell(int cell, int row, int sheet) {
    this.cell  = cell;
    this.row   = row;
    this.sheet = sheet;
  }

  public void goToCell(int cell, int row) {
    this.cell = cell;
    this.row  = row;
  }

  public void goToCell(int cell) {
    this.cell = cell;
  }

  public void addCells(EQuery sql) {
    addCells(sql, true, 0, 0, 0);
  }

  public void addCells(EQuery sql, boolean header) {
    addCells(sql, header, 0, 0, 0);
  }

  public void addCells(EQuery sql, boolean header, int startCell) {
    addCells(sql, header, startCell, 0, 0);
  }

  public void addCells(EQuery sql, boolean header, int startCell, int startRow) {
    addCells(sql, header, startCell, startRow, 0);
  }

  /**
   * Negative start positions continue from the current cursor. Each cell is written by moving the
   * cursor to it, so afterwards the cursor rests on the last written cell. Numbers are stored as
   * doubles and any value that is not a number, boolean or date is stored as its toString text.
   */
  public void addCells(EQuery sql, boolean header, int startCell, int startRow, int startSheet) {
    if (sql.getResultSet() == null) return;

    String[] h = sql.getHeaders();
    if (h.length == 0) return;

    if (startCell  < 0) startCell  = getCellIndex();
    if (startRow   < 0) startRow   = getRowIndex();
    if (startSheet < 0) startSheet = getSheetIndex();

    if (header) {
      for (int i=0; i<h.length; i++) {
        // The wrap check runs before each header cell, so a header begun on the last allowed row
        // can be split across two sheets.
        if (startRow == MAX_ROWS) {
          startRow = 0;
          startSheet++;
        }
        goToCell(startCell + i, startRow, startSheet);
        Cell cell = getCell();

        cell.setCellValue(h[i]);
      }
      startRow++;
    }

    while (sql.hasNext()) {
      sql.next();

      Object[] values = sql.getValues();
      // Data rows wrap whole: the check runs once per row, before any of its cells are written.
      if (startRow == MAX_ROWS) {
        startRow = 0;
        startSheet++;
      }
      for (int i=0; i<values.length; i++) {
        goToCell(startCell + i, startRow, startSheet);
        Cell cell = getCell();

        if      (values[i] instanceof Number)   cell.setCellValue(((Number)values[i]).doubleValue());
        else if (values[i] instanceof Boolean)  cell.setCellValue(((Boolean)values[i]).booleanValue());
        else if (values[i] instanceof Date)     cell.setCellValue((Date)values[i]);
        else if (values[i] instanceof Calendar) cell.setCellValue((Calendar)values[i]);
        else cell.setCellValue(values[i].toString());
      }
      startRow++;
    }
  }

  @Override
  public String getContentType() {
    return "application/vnd.ms-excel";
  }

  @Override
  public String getFileExtension() {
    return "xls";
  }

  /**
   * Writes the workbook to the constructor's stream, throwing on a write error, then lets the
   * parent close.
   */
  @Override
  public void close() {
    try {
      workbook.write(out);
    }
    catch(Exception e) {
      throw new SORuntimeException(e);
    }
    finally {
      super.close();
    }
  }

  @Override
  public void generateContent() throws Exception {
  }

  /**
   * The built-in format is selected by index, and the style is cached so repeated calls return the
   * same object.
   */
  public CellStyle getDateStyle() {
    if (styleDATE == null) {
      styleDATE = workbook.createCellStyle();
      styleDATE.setDataFormat((short)15);
    }
    return styleDATE;
  }

  public CellStyle getHourStyle() {
    if (styleHOUR == null) {
      styleHOUR = workbook.createCellStyle();
      DataFormat df = workbook.createDataFormat();
      // The [h] pattern shows total elapsed hours instead of wrapping at 24.
      styleHOUR.setDataFormat(df.getFormat("[h]:mm"));
    }
    return styleHOUR;
  }

  public CellStyle getPercentageStyle() {
    if (stylePERCENTAGE == null) {
      stylePERCENTAGE = workbook.createCellStyle();
      stylePERCENTAGE.setDataFormat((short)9);
    }
    return stylePERCENTAGE;
  }

  public CellStyle getPercentage2Style() {
    if (stylePERCENTAGE2 == null) {
      stylePERCENTAGE2 = workbook.createCellStyle();
      stylePERCENTAGE2.setDataFormat((short)10);
    }
    return stylePERCENTAGE2;
  }

  public CellStyle getNumericStyle(int width, int decimals) {
    return getNumericStyle(width, decimals, true);
  }

  /**
   * Builds a pattern exactly width characters long, counting digits, grouping commas and the
   * decimal point, and caches it under a width/decimals/separated key. For width 8, decimals 2,
   * separated: the fraction gives "0.00" with hash at 1 for its integer 0; the four remaining
   * slots add "#", "#", then "," once hash passes 3, then "#", giving "#,##0.00".
   */
  public CellStyle getNumericStyle(int width, int decimals, boolean separated) {
    if (numericStyles == null) numericStyles = new Hashtable<>();

    String key = width + "/" + decimals + "/" + (separated ? "1" : "0");

    CellStyle s = numericStyles.get(key);
    if (s == null) {
      int hash = 0;
      String f = "";
      if (decimals > 0) {
        hash = 1;
        f = "0.0";
        while(--decimals > 0) f = f + "0";
      }

      for (width -= f.length(); width-- > 0;)
        if (separated && ++hash > 3) {
          f = "," + f;
          hash = 0;
        } else {
          f = "#" + f;
        }
      // A comma landing in the leftmost slot would lead the pattern, so it is dropped; width 4
      // with no decimals builds ",###" and keeps "###".
      if (f.startsWith(",")) f = f.substring(1);

      DataFormat df = workbook.createDataFormat();
      short format = df.getFormat(f);
      s = workbook.createCellStyle();
      s.setDataFormat(format);
      numericStyles.put(key, s);
      return s;
    }
    return s;
  }
}
