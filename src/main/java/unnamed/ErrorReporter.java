package unnamed;

/** Tells the user of the gate's error codes. */
final class ErrorReporter {
  private static ErrorReporter instance = null;

  static ErrorReporter getInstance() {
    if (instance == null) {
      instance = new ErrorReporter();
    }
    return instance;
  }

  void report(byte code, String description) {
    new ErrorAlert(code, "Gate error " + code + (description.length() > 0 ? ": " + description : ""));
  }
}
