// Stand-in for the OrangeSignal CSV 1.x library (jp.sf.orangesignal.csv), which is not served: marks a field as the CSV column at the given position.
package jp.sf.orangesignal.csv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CsvColumn {

    /** 列の位置 (0 から) */
    int position();
}
