// Stand-in for the OrangeSignal CSV 1.x library (jp.sf.orangesignal.csv), which is not served: writes a list of @CsvEntity objects, one record each, columns ordered by @CsvColumn position.
package jp.sf.orangesignal.csv.handlers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.sf.orangesignal.csv.CsvWriter;
import jp.sf.orangesignal.csv.annotation.CsvColumn;
import jp.sf.orangesignal.csv.annotation.CsvEntity;

public class CsvEntityListHandler<T> {

    private final Class<T> entityClass;

    public CsvEntityListHandler(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public void save(List<T> entities, CsvWriter writer) throws IOException {
        List<Field> columns = new ArrayList<Field>();
        for (Field field : entityClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(CsvColumn.class)) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
        Collections.sort(columns, new Comparator<Field>() {
            @Override
            public int compare(Field lhs, Field rhs) {
                return Integer.compare(lhs.getAnnotation(CsvColumn.class).position(),
                        rhs.getAnnotation(CsvColumn.class).position());
            }
        });

        CsvEntity entity = entityClass.getAnnotation(CsvEntity.class);
        if (entity == null || entity.header()) {
            List<String> header = new ArrayList<String>();
            for (Field field : columns) {
                header.add(field.getName());
            }
            writer.writeValues(header);
        }

        for (T item : entities) {
            List<String> values = new ArrayList<String>();
            for (Field field : columns) {
                try {
                    Object value = field.get(item);
                    values.add(value == null ? null : value.toString());
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
            writer.writeValues(values);
        }
        writer.flush();
    }
}
