/*
 * Converts between annotated Java objects and Excel workbooks through Apache POI, in both
 * directions. For writing, getCellName and getCellValue turn objects into a header row and rows of
 * strings. The static createExcel methods split these into sheets and stream them out, or
 * createSheet adds them to the instance workbook that toExcel writes. For reading, readExcel loads
 * the first sheet of a stream into a flat list of ExcelBean cells and records the highest row and
 * column seen. toList and toBean then find header or label cells by their text and copy nearby
 * cell values into new instances. A read must come before toList, toBean and the get lookups,
 * which all scan that list.
 */
package cn.zalrator.util.javaUtil;

import cn.zalrator.util.javaUtil.annotation.ExcelCallBack;
import cn.zalrator.util.javaUtil.annotation.ExcelCellName;
import cn.zalrator.util.javaUtil.annotation.ExcelValParse;
import cn.zalrator.util.javaUtil.annotation.ExcelValSwitch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtil{
	private  Long test;
	/**
	 * Highest row index holding data after readExcel, used as the bound for toList(clazz) and for
	 * downward search. rowMin and cellMin start at 0 and would only drop for a negative index,
	 * which readExcel never records.
	 */
	private int rowMax;
	private int rowMin;
	private int cellMax;
	private int cellMin;

	public List<ExcelBean> getExcelBeans() {
		return excelBeans;
	}

	/**
	 * Every non-empty cell read so far, row by row within each read. Each readExcel call appends
	 * to it, so loading a second workbook mixes the cells of both.
	 */
	private List<ExcelBean> excelBeans ;
	/**
	 * Workbook in .xls form that createSheet fills and toExcel writes; toExcel closes it, so it is
	 * written once.
	 */
	private Workbook workbook=new HSSFWorkbook();
	{
		excelBeans=new ArrayList<ExcelBean>();
	}
	/**
	 * Reads the stream at once; isNewType true parses .xlsx and false parses .xls.
	 */
	public ExcelUtil(InputStream in,boolean isNewType){
		readExcel(in,isNewType);
	}
	
	public ExcelUtil(InputStream in){
		readExcel(in,false);
	}
	/**
	 * Leaves the cell list empty, for writing through createSheet or for a later loadExcel.
	 */
	public ExcelUtil(){
		
	}
	
	/**
	 * Writes every sheet added by createSheet, then closes the workbook; an IOException is
	 * rethrown as a RuntimeException.
	 */
	public void toExcel(OutputStream out){
		try {
			workbook.write(out);
			workbook.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Row 0 holds the headers and data item i goes to sheet row i+1. The sheet joins this
	 * instance's workbook, so several calls can build a multi-sheet file before toExcel.
	 */
	public ExcelUtil createSheet(List<String> headers,List<List<String>> data,String sheetName){
		Sheet sheet = workbook.createSheet(sheetName);
		Row createRow = sheet.createRow(0);
		writeRow(headers, createRow);
		for(int i=0;i<data.size();i++){
			Row row = sheet.createRow(i+1);
			writeRow(data.get(i), row);
		}
		return this;
	}
	/**
	 * Headers come from the first element's class, so an empty list throws, and the elements
	 * should share that class for the columns to line up.
	 */
	public <T> ExcelUtil createSheet(List<T> list,String sheetName){
		List<String> headers =getCellName(list.get(0));
		List<List<String>> data=new ArrayList<>();
		for(T t:list){
			data.add(getCellValue(t));
		}
		return createSheet(headers,data,sheetName);
	}
	public ExcelUtil loadExcel(InputStream in,boolean isNewType){
		return readExcel(in,isNewType);
	}
	/**
	 * Sends an .xls download with the attachment name URL-encoded as UTF-8, falling back to the
	 * raw name only if UTF-8 is reported unsupported. fileName also becomes the sheet name.
	 */
	public static <T> void createExcel(List<T> list,String fileName,HttpServletResponse response){
		// Checked before the response is reset: the headers come from the first element.
		if(StringUtil.isEmpty(response)||StringUtil.isEmpty(fileName)||StringUtil.isEmpty(list)){
			throw new NullPointerException("the parameter list, file name or HttpServletResponse must not be empty");
		}
		response.reset();
		response.setContentType("application/msexcel");
		try{
	        response.setHeader("Content-disposition","attachment;filename=" + URLEncoder.encode(fileName, "UTF-8") +".xls");
		}catch(UnsupportedEncodingException e){
			response.setHeader("Content-disposition","attachment;filename=" + fileName + ".xls");
		}
		List<String> headers =getCellName(list.get(0));
		List<List<String>> data=new ArrayList<>();
		for(T t:list){
			data.add(getCellValue(t));
		}
		try{
			ExcelUtil.createExcel(headers,data,fileName,response.getOutputStream());
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Each sheet holds the header row plus at most 60000 data rows, which stays under the
	 * 65536-row limit of the .xls format. Empty data creates no sheet.
	 */
	public static void createExcel(List<String> headers,List<List<String>> data,String sheetName,OutputStream out){
		Workbook wb = new HSSFWorkbook();
		CellStyle cellStyle = wb.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		int start=0;
		
		// split the data into sheets of at most 60000 rows each
		while(start<data.size()){
			List<List<String>> subData=null;
			if(data.size()-start>60000){
				subData=data.subList(start, start+60000);
				start+=60000;
			}else{
				subData=data.subList(start, data.size());
				start=data.size();
			}
			// The name uses start after it has moved on: 130000 rows give sheets sheetName60000,
			// sheetName120000 and sheetName130000.
			Sheet sheet = wb.createSheet(sheetName+start);
			Row createRow = sheet.createRow(0);
			writeRow(headers, createRow);
			for(int i=0;i<subData.size();i++){
				Row row = sheet.createRow(i+1);
				writeRow(subData.get(i), row);
			}
		}
		try {
			wb.write(out);
			wb.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}
	public static <T> void createExcel(List<T> list,String sheetName,OutputStream out){
		List<String> headers =getCellName(list.get(0));
		List<List<String>> data=new ArrayList<>();
		for(T t:list){
			data.add(getCellValue(t));
		}
		createExcel(headers,data,sheetName,out);
	}
	/**
	 * Header keys select which map entries are read, and header values are the column titles. The
	 * LinkedHashMap insertion order becomes the column order. A row without a key, or with a null
	 * value, gets an empty cell.
	 */
	public static void createExcel(LinkedHashMap<String,Object> headers,List<Map<String,Object>> data,String fileName,OutputStream out){
		List<String> hs=new ArrayList<>();
		List<String> hvs=new ArrayList<>();
		List<List<String>> ds=new ArrayList<>();
		Set<Map.Entry<String, Object>> set = headers.entrySet();
		Iterator<Map.Entry<String, Object>> ite = set.iterator();
		while(ite.hasNext()){
			Map.Entry<String, Object> entry = ite.next();
			// hvs keeps the map keys used to read each row and hs keeps the titles; a null title
			// throws on toString.
			hvs.add(entry.getKey());
			hs.add(entry.getValue().toString());
		}
		for(Map<String, Object> map:data){
			List<String> oneData=new ArrayList<>();
			for(String v:hvs){
				if(map.get(v)!=null){
					oneData.add(map.get(v).toString());
				}else{
					oneData.add("");
				}	
			}
			ds.add(oneData);
		}
		createExcel(hs,ds,fileName,out);	
	}
	/**
	 * Only callback index 0 is used. Every call in this class passes none, so rows always go
	 * through createHeader.
	 */
	private static <T> void writeRow(List<T> data,Row row,ExcelCallBack... callBack){
		if(callBack!=null&&callBack.length>0){
			callBack[0].write(data,row);
		}else{
			createHeader(row, data);
		}
	}
	/**
	 * Writes each element's toString into consecutive cells from column 0; a null element throws.
	 */
	private static <T> void createHeader(Row createRow,List<T> list){
		if(StringUtil.isEmpty(list)){
			return ;
		}
		for(int i=0;i<list.size();i++){
			Cell cell = createRow.createCell(i);
			cell.setCellValue(list.get(i).toString());
		}
	}
	
	
	/**
	 * Walks from obj's class up to, but not including, Object, so subclass headers come before
	 * inherited ones. An empty annotation value gives the title "unkown".
	 */
	private static <T> List<String> getCellName(T obj){
		List<String> result=new ArrayList<>();
		Class objClass =obj.getClass();
		while(!objClass.equals(Object.class)){
			Field[] fields = objClass.getDeclaredFields();
			for(Field f:fields){
				Annotation[] ans = f.getDeclaredAnnotations();
				for(Annotation a:ans){
					if(a instanceof ExcelCellName){
						ExcelCellName name=(ExcelCellName)a;
						if(name.value()!=null){
							if(name.value().equals("")){
								result.add("unkown");
							}else {
								result.add(name.value());
							}
						}			
					}
				}
			}
			objClass=objClass.getSuperclass();
		}
		return result;
	}
	/**
	 * Walks the fields the same way getCellName does, and each annotated field adds exactly one
	 * entry, so the values line up with the headers. Any exception adds the value built so far,
	 * which is "" when the field is null.
	 */
	private static <T> List<String> getCellValue(T obj){
		List<String> result=new ArrayList<>();
		Class objClass = obj.getClass();
		while(!objClass.equals(Object.class)){
			Field[] fields = objClass.getDeclaredFields();
			for(Field f:fields){
				ExcelCellName a = f.getDeclaredAnnotation(ExcelCellName.class);
				if(a==null)continue;
				String value = "";
				try{
					Object ant = ObjectUtil.getAttributeValue(obj, f.getName());
					value = ant.toString();
					// With a dateFormart, a Date is formatted directly and a Long is read as epoch
					// milliseconds; any other type keeps its toString.
					if(!StringUtil.isEmpty(a.dateFormart())){
						String dateFormart = a.dateFormart();
						SimpleDateFormat format=new SimpleDateFormat(dateFormart);
						if(ant instanceof Date){
							Date date=(Date)ant;
							value = format.format(date);
						}else if(ant instanceof Long){
							Long date=(Long)ant;
							value = format.format(date);
						}else if(ant instanceof java.sql.Date){
							java.sql.Date date=(java.sql.Date )ant;
							value = format.format(date);
						}
						result.add(value);
					}else{
						ExcelValParse parse = a.Parse();
						ExcelValSwitch aSwitch = a.Switch();
						// The parse method is looked up with the field's type, then with its boxed
						// or primitive counterpart. It is invoked on a new instance made by the
						// no-argument constructor, and its result's toString becomes the cell
						// text.
						if(parse.parseValueClass()!=Object.class&&!StringUtil.isEmpty(parse.parseValueMethod())){
							Class<?> enumClass = parse.parseValueClass();
							String enumMothed = parse.parseValueMethod();
							Method method=null;
							try{
								method= enumClass.getDeclaredMethod(enumMothed, f.getType());
							}catch(Exception e){
								method= enumClass.getDeclaredMethod(enumMothed, getReversBaseClass( f.getType()));
							}
							Object o = enumClass.newInstance();
							method.setAccessible(true);
							value=method.invoke(o, ant).toString();
							method.setAccessible(false);
							result.add(value);
						}else{
							 // Each switch entry maps a raw value to display text, so "1=Male"
							 // turns value 1 into Male. String.split treats the separator ("=" by
							 // default) as a regular expression. A value with no mapping is
							 // written unchanged.
							 if(aSwitch.switchValues().length>0){
								String split = aSwitch.switchSplitBy();
								if(StringUtil.isEmpty(split)){
									split="=";
								}
								Map<String,String> values=new HashMap<>();
								String[] vs = aSwitch.switchValues();
								for(String v:vs){
									if(!StringUtil.isEmpty(v)){
										String[] sp = v.split(split);
										if(sp!=null&&sp.length>=2){
											values.put(sp[0], sp[1]);
										}
									}
								}
								if(!values.isEmpty()){
									String v = values.get(value);
									if(!StringUtil.isEmpty(v)){
										 result.add(v);
										continue;
									}
								}
							} 
							result.add(value);
						}
					}
					
							
				}catch(Exception e){
					result.add(value);
				}
			}
			objClass=objClass.getSuperclass();
		}
		return result;	
	}
	/**
	 * Maps each wrapper class to its primitive and each primitive to its wrapper, so
	 * getDeclaredMethod can retry with the other form. Other classes come back unchanged, and null
	 * returns null.
	 */
	private static Class getReversBaseClass(Class value){
		if(value==null){
			return null;
		}else if(value.equals(Long.class)){
			return long.class;
		}else if(value.equals(long.class)){
			return Long.class;
		}else if(value.equals(Integer.class)){
			return int.class;
		}else if(value.equals(int.class)){
			return Integer.class;
		}else if(value.equals(Double.class)){
			return double.class;
		}else if(value.equals(double.class)){
			return Double.class;
		}else if(value.equals(Float.class)){
			return float.class;
		}else if(value.equals(float.class)){
			return Float.class;
		}else if(value.equals(Byte.class)){
			return byte.class;
		}else if(value.equals(byte.class)){
			return Byte.class;
		}else if(value.equals(Boolean.class)){
			return boolean.class;
		}else if(value.equals(boolean.class)){
			return Boolean.class;
		}else if(value.equals(Short.class)){
			return short.class;
		}else if(value.equals(short.class)){
			return Short.class;
		}else if(value.equals(Character.class)){
			return char.class;
		}else if(value.equals(char.class)){
			return Character.class;
		}else{
			return value;
		}
	}
	/**
	 * Only the first sheet is read; cells are stored as text and blank ones are dropped. Returns
	 * null for a null stream, a result the constructors ignore.
	 */
	public ExcelUtil readExcel(InputStream in, boolean isNewType){
		Workbook wb=null;
		if(in==null){
			return null;
		}
		try {
			if(isNewType==false){
				wb=new HSSFWorkbook(in);
			}else{
				wb=new XSSFWorkbook(in);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Sheet sheet = wb.getSheetAt(0);
		// Rows run to the last row index; a row that is not stored (left blank) has no cells.
		int rowSize = sheet.getLastRowNum()+1;
		for(int i=0;i<rowSize;i++){
			Row row=sheet.getRow(i);
			// getLastCellNum is one past the last cell index, or -1 for a row without cells, which
			// leaves the inner loop empty.
			int cellSize=row==null?0:row.getLastCellNum();
			for(int j=0;j<cellSize;j++){
				ExcelBean bean = new ExcelBean();
				Cell cell=row.getCell(j);
				String obj=getCellData(cell);
				if(!StringUtil.isEmpty(obj)){
					bean.setRowNo(i);
					bean.setCellNo(j);
					bean.setData(obj);
					excelBeans.add(bean);
				}
			}
		}
		try {
			wb.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// rowMax and cellMax become the largest row and column holding data. They start at 0, and
		// a later read can only raise them.
		for(ExcelBean ex:excelBeans){
			if(ex.getRowNo()>rowMax){
				rowMax=ex.getRowNo();
			}
			if(ex.getRowNo()<rowMin){
				rowMin=ex.getRowNo();
			}
			if(ex.getCellNo()>cellMax){
				cellMax=ex.getCellNo();
			}
			if(ex.getCellNo()<cellMin){
				cellMin=ex.getCellNo();
			}
		}
		return this;
	}
	
	private String getCellData(Cell cell){
		if(cell==null){
			return null;
		}
		// Forcing string type makes every cell, numeric or boolean included, come back as text.
		cell.setCellType(CellType.STRING);	
		return cell.getStringCellValue();
	}
	
	/**
	 * Assumes headers on row 0. With data on rows 1 to 3, rowMax is 3, so rows 1 to 3 are read.
	 */
	public <T> List<T> toList(Class<T> clazz){
		return toList(clazz,0,rowMax);
	}
	/**
	 * Returns null when nothing was read or clazz has no annotated fields. j runs from startRow to
	 * endRow-1 and reads sheet row j+1, so startRow 0 and endRow 3 read rows 1 to 3.
	 */
	public <T> List<T> toList(Class<T> clazz,int startRow,int endRow){
		if(StringUtil.isEmpty(excelBeans)){
			return null;
		}
		Map<String, ExcelCellName> map = ObjectUtil.getFieldAnnotation(clazz, ExcelCellName.class);
		if(StringUtil.isEmpty(map)){
			return null;
		}
		List<T> result=new ArrayList<>();
		String[] fields=new String[map.size()];
		ExcelBean[] anValues=new ExcelBean[map.size()];
		int i=0;
		// fields and anValues are parallel arrays. Index i holds a field name and the first cell
		// whose text equals its header; that cell's column is used for every row.
		for (String s : map.keySet()) {
			ExcelCellName an = map.get(s);
			String value = an.value();
			fields[i]=s;
			anValues[i]=get(value);
			i++;
		}
		// Each index yields a new instance, even when the row has no matching cells. A value that
		// fails to set is printed and skipped.
		for(int j=startRow;j<endRow; j++){
			T t=null;
			try {
				t = clazz.newInstance();
			}catch(Exception e){
				throw new RuntimeException(e);
			}
			for(int z=0;z<anValues.length;z++){
				// A header missing from the sheet leaves the field unset.
				Integer cellNo=anValues[z]==null?null:anValues[z].getCellNo();
				if(cellNo==null){
					continue;
				}
				// toList(clazz) expects the header cells on row 0, so j+1 walks the data rows. The
				// cell is read from this row in the header's column; an empty cell leaves the field unset.
				ExcelBean b=get(j+1, cellNo);
				if(b!=null){	
					try {
						ObjectUtil.setAttribute(t, fields[z], b.getData());
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			result.add(t);
		}
		
		return result;
	}
	
	/**
	 * Reads a label/value layout. Each annotated field finds its label cell by text, then takes
	 * the first non-empty cell beyond it in the direction given by location. Fields with an
	 * empty annotation value are skipped.
	 */
	public <T> T toBean(Class<T> clazz){
		if(StringUtil.isEmpty(excelBeans)){
			return null;
		}
		Map<String, ExcelCellName> map = ObjectUtil.getFieldAnnotation(clazz, ExcelCellName.class);
		if(StringUtil.isEmpty(map)){
			return null;
		}
		T t =null;
		try {
			t = clazz.newInstance();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		for (String s : map.keySet()) {
			ExcelCellName an = map.get(s);
			String value = an.value();
			if(value.equals("")){
				continue;
			}
			// get returns the first cell, in reading order, whose text equals the label.
			ExcelBean bean = get(value);
			if(StringUtil.isEmpty(bean)){
				continue;
			}
			Integer rowNo = bean.getRowNo();
			Integer cellNo = bean.getCellNo();
			int location = an.location();
			ExcelBean match = match(rowNo, cellNo, location);
			if(StringUtil.isEmpty(match)){
				continue;
			}
			// Each mapped field must be declared on clazz itself, because getDeclaredField does
			// not search superclasses. Any failure is rethrown as a RuntimeException, unlike in
			// toList.
			try {
				Field field = clazz.getDeclaredField(s);
				field.setAccessible(true);
				Class<?> type = field.getType();
				// Numbers go through BigDecimal, so for Integer and Long both "3.0" and "3.7" set
				// 3. Boolean is true only for "true", in any letter case.
				if(type.equals(Integer.class)){
					field.set(t,new BigDecimal(match.getData()).intValue());
				}else if(type.equals(Long.class)){
					field.set(t,new BigDecimal(match.getData()).longValue());
				}else if(type.equals(String.class)){
					field.set(t,match.getData());
				}else if(type.equals(Double.class)){
					field.set(t,new BigDecimal(match.getData()).doubleValue());
				}else if(type.equals(Boolean.class)){
					field.set(t,Boolean.valueOf(match.getData()));
				}else if(type.equals(Date.class)){
					// A date is read with the annotation's dateFormart, the form the writer gives it.
					field.set(t,new SimpleDateFormat(an.dateFormart()).parse(match.getData()));
				}else{
					// Primitive fields are converted as toList converts them.
					ObjectUtil.setAttribute(t,s,match.getData());
				}
				field.setAccessible(false);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}
		return t;
	}
	// Finds the first non-empty cell next to (row, cell), not (row, cell) itself: 1 = upwards, 2 = downwards, 3 = left, 4 = right
	private ExcelBean match(int row, int cell, int location){
		switch(location){
		case 1:
			for(int i=1;true;i++){
				if(row-i<cellMin){
					break;
				}
				ExcelBean bean = get(row-i, cell);
				if(!StringUtil.isEmpty(bean)){
					return bean;
				}
			}
			return null;
		case 2:
			for(int i=1;true;i++){
				if(row+i>rowMax){
					break;
				}
				ExcelBean bean = get(row+i, cell);
				if(!StringUtil.isEmpty(bean)){
					return bean;
				}
			}
			return null;
		case 3:
			for(int i=1;true;i++){
				if(cell-i<cellMin){
					break;
				}
				ExcelBean bean = get(row, cell-i);
				if(!StringUtil.isEmpty(bean)){
					return bean;
				}
			}
			return null;
		case 4:
			for(int i=1;true;i++){
				if(cell+i>cellMax){
					break;
				}
				ExcelBean bean = get(row, cell+i);
				if(!StringUtil.isEmpty(bean)){
					return bean;
				}
			}
			return null;
		}
		return null;
	}
	public <T> List<T> excelToList(Class<T> clazz){
		return toList(clazz);
	}
	

	/**
	 * Linear scan of the stored cells; returns the first whose text equals data, or null.
	 */
	public ExcelBean get(String data){
		if(StringUtil.isEmpty(excelBeans)){
			return null;
		}
		for(ExcelBean excelBean:excelBeans){
			if(excelBean.getData().equals(data)){
				return excelBean;
			}
		}
		return null;
	}
	/**
	 * Linear scan by position, so toList costs about rows × fields × stored cells comparisons;
	 * returns null if no cell is stored there.
	 */
	public ExcelBean get(int row,int cell){
		if(StringUtil.isEmpty(excelBeans)){
			return null;
		}
		for(ExcelBean excelBean:excelBeans){
			if(excelBean.getRowNo().equals(row)&&excelBean.getCellNo().equals(cell)){
				return excelBean;
			}
		}
		return null;
	}
	
	/**
	 * One non-empty cell: its zero-based row and column in the sheet, and its text.
	 */
	public static class ExcelBean{
		private Integer rowNo;
		private Integer cellNo;
		private String data;
		public Integer getRowNo() {
			return rowNo;
		}
		public void setRowNo(Integer rowNo) {
			this.rowNo = rowNo;
		}
		public Integer getCellNo() {
			return cellNo;
		}
		public void setCellNo(Integer cellNo) {
			this.cellNo = cellNo;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
	}
}
