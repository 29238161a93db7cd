/*
 * Checked exception carrying a numeric cluster error code, which the long constructor also puts
 * into the message.
 */
package chip.devicecontroller;

public class ChipClusterException extends Exception {
  private static final long serialVersionUID = 1L;

  public long errorCode;

  public ChipClusterException() {}

  // Constructor passing in errorCode
  public ChipClusterException(long errorCode) {
    super(String.format("CHIP cluster error: %d", errorCode));
    this.errorCode = errorCode;
  }
}
