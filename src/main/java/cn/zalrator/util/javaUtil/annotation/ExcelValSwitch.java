/*
 * Annotation used as a member of ExcelCellName; each entry of switchValues is split on
 * switchSplitBy.
 */
package cn.zalrator.util.javaUtil.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @Description: 写入excel前按映射替换属性值，如 "1=是"
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcelValSwitch {

	String[] switchValues() default {};

	String switchSplitBy() default "=";
}
