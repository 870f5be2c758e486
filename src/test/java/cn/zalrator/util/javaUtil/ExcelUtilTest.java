/*
 * Tests ExcelUtil's round trips between Java data and .xls or .xlsx workbooks. Writing takes
 * header and row lists, beans whose fields carry @ExcelCellName, or maps ordered by a
 * LinkedHashMap header. It produces string cells, split into sheets of at most 60000 data rows
 * named by the base name and the rows written so far. Reading maps columns to annotated fields by
 * header; toBean instead finds each label and takes the first non-empty cell in the direction its
 * location gives. The servlet form writes the same workbook to a reset response as a named
 * attachment.
 */
package cn.zalrator.util.javaUtil;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import cn.zalrator.util.javaUtil.annotation.*;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.servlet.http.*;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.*;
import org.junit.jupiter.api.Test;

class ExcelUtilTest {
	/**
	 * Target of Item.level's parse hook: ExcelUtil calls name(2) and writes L2.
	 */
	public static class Lv { public String name(int v) { return "L" + v; } }
	/**
	 * Covers each write feature: date formats on both a Date and a Long, a parse hook, and a value
	 * switch whose unmapped value 3 is written as is. It also has a blank header, which comes out
	 * as "unkown", and an unannotated field, which is not written at all.
	 */
	public static class Item {
		@ExcelCellName("Name") String name;
		@ExcelCellName(value = "Day", dateFormart = "yyyy-MM-dd") Date day;
		@ExcelCellName(value = "At", dateFormart = "yyyy-MM-dd") Long at;
		@ExcelCellName(value = "Level", Parse = @ExcelValParse(parseValueClass = Lv.class, parseValueMethod = "name")) Integer level;
		@ExcelCellName(value = "State", Switch = @ExcelValSwitch(switchValues = {"1=Yes", "0=No"})) Integer state;
		@ExcelCellName("") String blank;
		String plain = "p";
	}
	/**
	 * toString joins name and number, so a list prints as [A1.0, Bnull].
	 */
	public static class Rec {
		@ExcelCellName("Name") String name;
		@ExcelCellName("Num") Double num;
		public String toString() { return name + num; }
	}
	/**
	 * location picks where toBean looks from each label: 1 above, 2 below, 3 left, and right when
	 * it is absent.
	 */
	public static class Card {
		@ExcelCellName(value = "up", location = 1) Integer up;
		@ExcelCellName(value = "down", location = 2) Long down;
		@ExcelCellName(value = "left", location = 3) Double left;
		@ExcelCellName("right") String right;
		@ExcelCellName("edge") String edge;
		@ExcelCellName("absent") String absent;
	}

	/**
	 * staff is a primitive int, so a numeric cell holding 12.0 must convert to it; since applies
	 * its date format to a text cell.
	 */
	public static class Deal {
		@ExcelCellName("Customer") String customer;
		@ExcelCellName("Rate") Double rate;
		@ExcelCellName("Staff") int staff;
		@ExcelCellName(value = "Since", dateFormart = "yyyy-MM-dd") Date since;
	}
	/**
	 * The test sheet has no Email column, so email stays null.
	 */
	public static class Person {
		@ExcelCellName("Name") String name;
		@ExcelCellName("Age") Integer age;
		@ExcelCellName("Email") String email;
		public String toString() { return name + age + email; }
	}

	/**
	 * A fresh stream over the same bytes lets one written workbook be read several times.
	 */
	static InputStream in(ByteArrayOutputStream o) { return new ByteArrayInputStream(o.toByteArray()); }

	/**
	 * Reads every cell with getStringCellValue, which POI refuses for numeric cells, so a passing
	 * dump also shows the writer stored strings. Rows are joined with '/' and cells with ','.
	 */
	static String dump(Sheet s) {
		StringJoiner rs = new StringJoiner("/");
		for (Row r : s) {
			StringJoiner cs = new StringJoiner(",");
			for (Cell c : r) cs.add(c.getStringCellValue());
			rs.add(cs.toString());
		}
		return rs.toString();
	}

	/**
	 * Item a fills every field; b sets only state 3, which the switch does not map, and leaves its
	 * other cells empty.
	 */
	static List<Item> items() throws Exception {
		Date d = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-06");
		Item a = new Item(), b = new Item();
		a.name = "A"; a.day = d; a.at = d.getTime(); a.level = 2; a.state = 1;
		b.state = 3;
		return asList(a, b);
	}

	/**
	 * The header row comes first, then row a with both dates formatted and the switch applied,
	 * then row b with five blank cells and 3 written raw.
	 */
	static final String ITEMS = "Name,Day,At,Level,State,unkown/A,2024-05-06,2024-05-06,L2,Yes,/,,,,3,";

	@Test
	void headersAndRowsReadBackKeepingEmptyCells() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Plain lists write the header row and then each row. On reading, empty or non-numeric
		// text in the Double column becomes null instead of failing, and "1" reads as 1.0.
		ExcelUtil.createExcel(asList("Name", "Num"), asList(asList("A", "1"), asList("B", ""), asList("C", "3"), asList("D", "x")), "s", o);
		assertEquals("[A1.0, Bnull, C3.0, Dnull]", new ExcelUtil(in(o)).toList(Rec.class).toString());
		assertEquals("[A1.0, Bnull, C3.0, Dnull]", new ExcelUtil().readExcel(in(o), false).excelToList(Rec.class).toString());
		// A class with no annotated fields, or an instance that never read a workbook, yields null
		// rather than an empty list.
		assertNull(new ExcelUtil(in(o)).toList(Object.class));
		assertNull(new ExcelUtil().toList(Rec.class));
	}

	@Test
	void beansWithDateFormatParseAndSwitch() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ExcelUtil.createExcel(items(), "b", o);
		try (HSSFWorkbook wb = new HSSFWorkbook(in(o))) {
			// The sheet name is the base plus the data-row count, b2 for two items.
			assertEquals("b2", wb.getSheetAt(0).getSheetName());
			assertEquals(ITEMS, dump(wb.getSheetAt(0)));
		}
	}

	@Test
	void linkedHashMapHeadersPickAndOrderColumns() throws IOException {
		LinkedHashMap<String, Object> h = new LinkedHashMap<>();
		// Header keys, in insertion order, choose the columns: b comes before a and c is dropped.
		// A null value is left blank, and 1 is written as the text "1".
		h.put("b", "B");
		h.put("a", "A");
		Map<String, Object> r1 = new HashMap<>(), r2 = new HashMap<>();
		r1.put("a", 1); r1.put("b", "x"); r1.put("c", "y");
		r2.put("a", 2); r2.put("b", null);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ExcelUtil.createExcel(h, asList(r1, r2), "m", o);
		try (HSSFWorkbook wb = new HSSFWorkbook(in(o))) {
			assertEquals("m2", wb.getSheetAt(0).getSheetName());
			assertEquals("B,A/x,1/,2", dump(wb.getSheetAt(0)));
		}
	}

	@Test
	void splitsIntoSheetsOf60000Rows() throws IOException {
		List<List<String>> d = new ArrayList<>();
		// 60001 rows force a second sheet.
		for (int i = 0; i < 60001; i++) d.add(singletonList("" + i));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ExcelUtil.createExcel(singletonList("H"), d, "s", o);
		try (HSSFWorkbook wb = new HSSFWorkbook(in(o))) {
			assertEquals(2, wb.getNumberOfSheets());
			Sheet a = wb.getSheetAt(0);
			assertEquals("s60000", a.getSheetName());
			assertEquals("s60001", wb.getSheetAt(1).getSheetName());
			// The first sheet holds the header plus rows 0 to 59999, so its last row index is
			// 60000. The second sheet repeats the header above row 60000, and the sheet names
			// carry the running totals 60000 and 60001.
			assertEquals(60000, a.getLastRowNum());
			assertEquals("H", a.getRow(0).getCell(0).getStringCellValue());
			assertEquals("59999", a.getRow(60000).getCell(0).getStringCellValue());
			assertEquals("H/60000", dump(wb.getSheetAt(1)));
		}
	}

	@Test
	void toBeanTakesFirstNonEmptyCellBeyondLabel() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Row 0 holds the given header list. From each label, up reads 7 above it, down skips the
		// empty row to 8, left skips a blank cell to 2.5 and right skips one to R. edge has
		// nothing to its right, and absent has no label.
		new ExcelUtil().createSheet(asList("", "7", "", "down", "edge"), asList(asList("", "", "", "", ""),
				asList("", "up", "", "8", ""), asList("2.5", "", "left", "", ""), asList("right", "", "R", "", "")), "t").toExcel(o);
		Card c = new ExcelUtil(in(o)).toBean(Card.class);
		assertArrayEquals(new Object[] {7, 8L, 2.5, "R", null, null}, new Object[] {c.up, c.down, c.left, c.right, c.edge, c.absent});
	}

	@Test
	void readsXlsx() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Row r = wb.createSheet().createRow(0);
			r.createCell(0).setCellValue("Name");
			r.createCell(1).setCellValue("Note");
			r.createCell(2).setCellValue("Num");
			r = wb.getSheetAt(0).createRow(1);
			r.createCell(0).setCellValue("A");
			r.createCell(2).setCellValue(5.5);
			wb.write(o);
		}
		// true selects the .xlsx reader. The unmapped Note column and the cell never created in it
		// are skipped.
		assertEquals("[A5.5]", new ExcelUtil(in(o), true).toList(Rec.class).toString());
	}

	@Test
	void blankRowMissingColumnAndWholeNumbersFromXlsx() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			// Row 1 is never created, and each label sits in column 0 or beside another value;
			// Staff and Rate are numeric cells. toBean must therefore skip gaps and convert 12.0
			// to int.
			Sheet s = wb.createSheet();
			Row r = s.createRow(0);
			r.createCell(0).setCellValue("Customer");
			r.createCell(1).setCellValue("Blue Inc");
			r = s.createRow(2);
			r.createCell(0).setCellValue("Rate");
			r.createCell(1).setCellValue(1.5);
			r = s.createRow(3);
			r.createCell(0).setCellValue("Staff");
			r.createCell(1).setCellValue(12);
			r.createCell(2).setCellValue("Since");
			r.createCell(3).setCellValue("2024-05-06");
			wb.write(o);
		}
		Deal d = new ExcelUtil(in(o)).toBean(Deal.class);
		assertArrayEquals(new Object[] {"Blue Inc", 1.5, 12, new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-06")},
				new Object[] {d.customer, d.rate, d.staff, d.since});
		o.reset();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet s = wb.createSheet();
			for (int i = 0; i < 3; i++) {
				Row r = s.createRow(i);
				r.createCell(0).setCellValue(i == 0 ? "Name" : "P" + i);
				if (i == 0) r.createCell(1).setCellValue("Age");
				else r.createCell(1).setCellValue(33 + i);
			}
			wb.write(o);
		}
		// Whole numbers from the numeric Age cells reach Integer without a fraction, giving 34 and
		// 35, and the missing Email column leaves null.
		assertEquals("[P134null, P235null]", new ExcelUtil(in(o), true).toList(Person.class).toString());
	}

	@Test
	void downloadsThroughServletContainer() throws Exception {
		// Port 0 lets Jetty pick a free port, which is read back from the connector after start.
		Server srv = new Server(0);
		ServletContextHandler h = new ServletContextHandler();
		h.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest q, HttpServletResponse r) {
				// This header is set before createExcel and is absent from the reply, which shows
				// the response is reset first.
				r.setHeader("X-Old", "1");
				try {
					ExcelUtil.createExcel(items(), "报表", r);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}), "/x");
		srv.setHandler(h);
		srv.start();
		try {
			int port = ((ServerConnector) srv.getConnectors()[0]).getLocalPort();
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/x").openConnection();
			assertEquals(200, c.getResponseCode());
			assertEquals("application/msexcel", c.getContentType());
			// The content type marks an Excel file, and the UTF-8 percent-encoded file name gets
			// .xls appended. The sheets take the file name as their base, giving 报表2.
			assertEquals("attachment;filename=%E6%8A%A5%E8%A1%A8.xls", c.getHeaderField("Content-disposition"));
			assertNull(c.getHeaderField("X-Old"));
			try (InputStream in = c.getInputStream(); HSSFWorkbook wb = new HSSFWorkbook(in)) {
				assertEquals("报表2", wb.getSheetAt(0).getSheetName());
				assertEquals(ITEMS, dump(wb.getSheetAt(0)));
			}
		} finally {
			// Stopped in finally, so a failed assertion leaves no server running.
			srv.stop();
		}
	}

	@Test
	void downloadWithoutFileNameOrRowsThrowsBeforeTouchingTheResponse() throws Exception {
		List<String> calls = new ArrayList<>();
		// The proxy records each method called on the response and returns null for every one of
		// them.
		HttpServletResponse r = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
					calls.add(m.getName());
					return null;
				});
		// A null file name or an empty list throws NullPointerException before any response method
		// has been called, as the empty record shows.
		assertThrows(NullPointerException.class, () -> ExcelUtil.createExcel(items(), null, r));
		assertThrows(NullPointerException.class, () -> ExcelUtil.createExcel(new ArrayList<Item>(), "empty", r));
		assertEquals("[]", calls.toString());
	}
}
