package unnamed;

/** Receives what TemplateParser reads from a line: the command, then each parameter. */
public interface ParserHandler {

  public void setCommand(String command);

  public void addParameter(String name, String value);
}
