/*
 * Annotation used as a member of ExcelCellName; its default instance carries Object.class and an
 * empty method name.
 */
package cn.zalrator.util.javaUtil.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @Description: 写入excel前用parseValueClass新实例的parseValueMethod方法转换属性值
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcelValParse {

	Class<?> parseValueClass() default Object.class;

	String parseValueMethod() default "";
}
