/*
 * Runtime field annotation naming a spreadsheet column and carrying per-field options for date
 * formatting, value conversion, value mapping and, when reading into a bean, where the value sits
 * relative to its label.
 */
package cn.zalrator.util.javaUtil.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: excel列名(写入时的标题，读取时查找的标题或标签)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcelCellName {

	String value();

	/**
	 * 日期格式，如 yyyy-MM-dd
	 */
	String dateFormart() default "";

	ExcelValParse Parse() default @ExcelValParse;

	ExcelValSwitch Switch() default @ExcelValSwitch;

	/**
	 * toBean时值相对标签的位置：1上 2下 3左 4右
	 */
	int location() default 4;
}
