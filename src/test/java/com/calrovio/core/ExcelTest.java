/*
 * Builds workbooks from query results with Excel and checks them through Apache POI. addCells can
 * write a header row of column names, then one row per result, keeping numbers, booleans and dates
 * as such. It moves to a new sheet when the row index reaches MAX_ROWS. Excel keeps a cursor of
 * sheet, row and cell, which addCells leaves on the last cell written and the goTo, next and
 * previous methods move. Other tests check cached cell styles, saving, reading back from a file, a
 * stored FileData or a file name, and failure on a stream that cannot be written.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workbooks filled from a query, cursor, styles, saved, read and produced as content.
 */
class ExcelTest {

	static final Timestamp OPENED = Timestamp.valueOf("2024-03-01 09:30:00");

	@BeforeAll
	static void start() throws Exception {
		DB.start(StreamData.class, FileData.class);
		// Sorted by Name the rows come out Ann, Bob, Cy, Di, with one column each of text,
		// decimal, bit and datetime.
		DB.sql("IF EXISTS(SELECT 1 FROM sysobjects WHERE name='ExcelRows' AND type='U') DROP TABLE ExcelRows",
			"CREATE TABLE ExcelRows(Name varchar(20) NOT NULL, Amount decimal(10,2) NOT NULL, Active bit NOT NULL, Opened datetime NOT NULL)",
			"INSERT INTO ExcelRows VALUES('Ann', 12.50, 1, '2024-03-01 09:30:00')",
			"INSERT INTO ExcelRows VALUES('Bob', 7, 0, '2024-03-02 10:00:00')",
			"INSERT INTO ExcelRows VALUES('Cy', 3, 1, '2024-03-03 11:00:00')",
			"INSERT INTO ExcelRows VALUES('Di', 4, 0, '2024-03-04 12:00:00')");
	}

	static Query query() {
		// Each call runs a new query, which the caller closes after addCells.
		RawSQL sql = new RawSQL("SELECT Name,Amount,Active,Opened FROM ExcelRows ORDER BY Name");
		sql.execute();
		return new Query(sql);
	}

	static Cell cell(Workbook w, int sheet, int row, int cell) {
		return w.getSheetAt(sheet).getRow(row).getCell(cell);
	}

	@Test
	void fillSaveAndRead() throws Exception {
		Excel excel = new Excel();
		Query q = query();
		excel.addCells(q);
		q.close();
		File file = File.createTempFile("excel", ".xls");
		file.deleteOnExit();
		excel.save(file.getPath());

		Workbook w;
		try (InputStream in = new FileInputStream(file)) {
			w = new Excel(in).workbook;
		}
		// Row 0 holds the column names, so data starts at row 1, and the last row number 4 is the
		// header plus four rows.
		assertEquals("Amount", cell(w, 0, 0, 1).getStringCellValue());
		assertEquals("Ann", cell(w, 0, 1, 0).getStringCellValue());
		assertEquals(CellType.NUMERIC, cell(w, 0, 1, 1).getCellType());
		assertEquals(12.5, cell(w, 0, 1, 1).getNumericCellValue());
		assertEquals(CellType.BOOLEAN, cell(w, 0, 1, 2).getCellType());
		assertTrue(cell(w, 0, 1, 2).getBooleanCellValue());
		assertFalse(cell(w, 0, 2, 2).getBooleanCellValue());
		assertEquals(OPENED.getTime(), cell(w, 0, 1, 3).getDateCellValue().getTime());
		assertEquals(4, w.getSheetAt(0).getLastRowNum());
		// 600 zero bytes are not a workbook, so the constructor throws SORuntimeException.
		assertThrows(SORuntimeException.class, () -> new Excel(new java.io.ByteArrayInputStream(new byte[600])));
	}

	@Test
	void nullLeavesItsCellEmpty() {
		RawSQL sql = new RawSQL();
		// Each column holds a NULL in one of the two rows, so both a text and a numeric column get
		// an empty cell.
		sql.execute("SELECT 'first' AS Name, NULL AS Note, 2 AS Visits UNION ALL SELECT 'second', 'fine', NULL");
		Excel excel = new Excel();
		excel.addCells(new Query(sql));
		sql.close();
		assertEquals("", cell(excel.workbook, 0, 1, 1).getStringCellValue());
		assertEquals(2, cell(excel.workbook, 0, 1, 2).getNumericCellValue());
		assertEquals("fine", cell(excel.workbook, 0, 2, 1).getStringCellValue());
		assertEquals("", cell(excel.workbook, 0, 2, 2).getStringCellValue());
	}

	@Test
	void positionsRollOverAndCursor() throws Exception {
		Excel excel = new Excel(), late = new Excel();
		// MAX_ROWS is static, so finally resets it before any assertion can fail and leave 3 for
		// other tests.
		Excel.MAX_ROWS = 3;
		try {
			Query q = query();
			// With MAX_ROWS 3 and a start at sheet 1, row 1, cell 1, the header goes on row 1 and
			// Ann on row 2. Row 3 reaches the limit, so Bob, Cy and Di take rows 0 to 2 of sheet
			// 2, and sheet 0 stays empty, giving 3 sheets.
			excel.addCells(q, true, 1, 1, 1);
			q.close();
			q = query();
			// Starting at sheet 0, row 3, the header is already at the limit, so it goes to sheet
			// 1 row 0. Ann and Bob follow on rows 1 and 2, and Cy starts sheet 2.
			late.addCells(q, true, 0, 3);
			q.close();
		} finally {
			Excel.MAX_ROWS = 65536;
		}
		// a header that starts at MAX_ROWS goes to the next sheet
		assertEquals("Name", cell(late.workbook, 1, 0, 0).getStringCellValue());
		assertEquals("Cy", cell(late.workbook, 2, 0, 0).getStringCellValue());
		Workbook w = excel.workbook;
		assertEquals(3, w.getNumberOfSheets());
		assertNull(w.getSheetAt(0).getRow(0));
		assertEquals("Name", cell(w, 1, 1, 1).getStringCellValue());
		assertEquals("Ann", cell(w, 1, 2, 1).getStringCellValue());
		assertEquals("Bob", cell(w, 2, 0, 1).getStringCellValue());
		assertEquals("Di", cell(w, 2, 2, 1).getStringCellValue());
		// the cursor is on the last cell written; negative starts continue from it
		assertEquals(4, excel.getCellIndex());
		assertEquals(2, excel.getRowIndex());
		assertEquals(2, excel.getSheetIndex());
		Query q = query();
		// With -1 for sheet, row and cell, writing resumes at the cursor cell itself, sheet 2 row
		// 2 cell 4. Ann lands on Di's last cell and Bob's Amount on row 3 cell 5; there is no
		// header since the flag is false.
		excel.addCells(q, false, -1, -1, -1);
		q.close();
		assertEquals("Ann", cell(w, 2, 2, 4).getStringCellValue());
		assertEquals(7, cell(w, 2, 3, 5).getNumericCellValue());

		// cursor moves
		excel.goToCell(0, 0, 0);
		assertNull(excel.getPreviousCell());
		assertNull(excel.getPreviousRow());
		assertNull(excel.getPreviousSheet());
		assertEquals(1, excel.getNextCell().getColumnIndex());
		assertEquals(1, excel.getNextRow().getRowNum());
		assertEquals(0, excel.getNextCell().getColumnIndex());
		assertEquals(1, excel.getNextCell().getRowIndex());
		assertEquals(0, excel.getPreviousCell().getColumnIndex());
		assertEquals(0, excel.getPreviousRow().getRowNum());
		assertEquals(1, w.getSheetIndex(excel.getNextSheet()));
		assertEquals(0, w.getSheetIndex(excel.getPreviousSheet()));
	}

	@Test
	void styles() {
		Excel excel = new Excel();
		// Styles are made once and reused, so repeated calls return the same object.
		assertEquals("d-mmm-yy", excel.getDateStyle().getDataFormatString());
		assertSame(excel.getDateStyle(), excel.getDateStyle());
		assertEquals("[h]:mm", excel.getHourStyle().getDataFormatString());
		assertEquals("0%", excel.getPercentageStyle().getDataFormatString());
		assertEquals("0.00%", excel.getPercentage2Style().getDataFormatString());
		// As these cases show, the comma grouping appears with more than four integer digits, and
		// a third argument of false drops it.
		assertEquals("#,##0.00", excel.getNumericStyle(8, 2).getDataFormatString());
		assertSame(excel.getNumericStyle(8, 2), excel.getNumericStyle(8, 2, true));
		assertEquals("#,###", excel.getNumericStyle(5, 0).getDataFormatString());
		assertEquals("###", excel.getNumericStyle(4, 0).getDataFormatString());
		assertEquals("###0.0", excel.getNumericStyle(6, 1, false).getDataFormatString());
	}

	@Test
	void storedFileAndContent() throws Exception {
		Excel excel = new Excel();
		Query q = query();
		// false writes no header, so Ann is row 0 and Bob row 1.
		excel.addCells(q, false);
		q.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		excel.save(bytes);
		Transaction t = DB.transaction();
		StreamData data = new StreamData();
		data.setContentType(excel.getContentType());
		data.setContent(bytes.toByteArray());
		data.save(t);
		FileData file = new FileData();
		file.setName("rows.xls");
		file.setFile(data.getId());
		file.save(t);
		t.commit();

		assertEquals("Bob", cell(new Excel(StoredObject.get(FileData.class, file.getId())).workbook, 0, 1, 0).getStringCellValue());
		// Opening by file name finds the FileData saved above; the edit lands on row 4, column 0
		// of sheet 0, just below Di.
		Excel stored = new Excel("rows.xls");
		stored.goToCell(0, 4);
		stored.getCell().setCellValue("Total");

		assertEquals("application/vnd.ms-excel", stored.getContentType());
		assertEquals("xls", stored.getFileExtension());
		// The name is Excel.xls, not the rows.xls the workbook was read from.
		assertEquals("Excel.xls", stored.getFileName());
		// getContent includes the unsaved edit, readable by POI.
		try (Workbook w = new HSSFWorkbook(stored.getContent())) {
			assertEquals("Ann", cell(w, 0, 0, 0).getStringCellValue());
			assertEquals("Total", cell(w, 0, 4, 0).getStringCellValue());
		}
		// a stream that can't be written fails the content
		OutputStream full = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		// The IOException from the stream surfaces at close as SORuntimeException.
		assertThrows(SORuntimeException.class, () -> new Excel(full).close());
	}
}
