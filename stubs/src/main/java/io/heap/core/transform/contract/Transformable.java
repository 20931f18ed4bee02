/*
 * Stand-in for the core SDK's view of an event that transformers may change.
 */
package io.heap.core.transform.contract;

import io.heap.core.transform.ContentsquareProperties;
import java.util.Date;

public interface Transformable {
    Date getTimestamp();

    ContentsquareProperties getContentsquareProperties();

    void setContentsquareProperties(ContentsquareProperties contentsquareProperties);
}
