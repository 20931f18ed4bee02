/*
 * Stand-in for the core SDK's event as it passes through the transformers.
 */
package io.heap.core.transform;

import io.heap.core.transform.contract.Transformable;
import java.util.Date;

/**
 * Carries a fixed timestamp and a settable properties slot that starts null.
 */
public class TransformableEvent implements Transformable {
    private final Date timestamp;
    private ContentsquareProperties contentsquareProperties;

    public TransformableEvent(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public ContentsquareProperties getContentsquareProperties() {
        return contentsquareProperties;
    }

    @Override
    public void setContentsquareProperties(ContentsquareProperties contentsquareProperties) {
        this.contentsquareProperties = contentsquareProperties;
    }
}
