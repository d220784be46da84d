/*
 * Checked base exception for usage errors, carrying only a message.
 */
package data.usage;

public abstract class BaseUsageException extends Exception {

    public BaseUsageException(String detailMessage) {
        super(detailMessage);
    }
}
