package core;

/** A contact group of the roster. */
public class Group {
  private final String name;

  public Group(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
