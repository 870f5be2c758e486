package cn.zalrator.util.javaUtil.annotation;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;

/**
 * @Description: 自定义写入一行excel数据
 */
public interface ExcelCallBack {

	<T> void write(List<T> data, Row row);
}
