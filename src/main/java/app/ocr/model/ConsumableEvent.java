/*
 * Carries a message with a flag recording that it was handled.
 */
package app.ocr.model;

public final class ConsumableEvent {
    public boolean consumed = false;
    public final Object value;

    public ConsumableEvent(String value) {
        this.value = value;
    }
}
