// Stand-in for the OrangeSignal CSV 1.x library (jp.sf.orangesignal.csv), which is not served: marks a class whose annotated fields form one CSV record.
package jp.sf.orangesignal.csv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CsvEntity {

    /** true: 先頭にヘッダ行 (各列のフィールド名) を書く */
    boolean header() default true;
}
