/*
 * Parses a line of the form word name(value) name(value) ... and reports it to a ParserHandler.
 * setCommand() receives the leading letters, then addParameter() receives each name and unescaped
 * value in order. Any syntax error throws a RuntimeException whose text is the pattern plus "; n="
 * and the failing position.
 */
package unnamed;

public final class TemplateParser {

	private String pattern = null;
	private ParserHandler handler = null;
	/**
	 * Never reset, so each instance parses its pattern only once.
	 */
	private int position = 0;

	public TemplateParser(String pattern, ParserHandler handler) {
		this.pattern = pattern;
		this.handler = handler;
		position = 0;
	}

	public final void parse() {
		int previousPosition = position;
		// The command may be empty: "" or a pattern starting with a space gives an empty command.
		while (!atEnd() && isLetter(pattern.charAt(position))) {
			position++;
		}
		handler.setCommand(pattern.substring(previousPosition, position));
		// A space or the end must follow the command, so "Msg(x)" throws.
		skipSpaces();
		while (!atEnd()) {
			previousPosition = position;
			// Parameter names are letters only and may be empty. E.g. "Msg to(bob) text(a\)b)"
			// yields to=bob and text="a)b", while "Msg to" throws at the end.
			while (pattern.charAt(position) != '(') {
				if (!isLetter(pattern.charAt(position))) {
					System.out.println(position);
					throw new RuntimeException(pattern + "; n=" + position);
				}
				position++;
				if (atEnd()) {
					throw new RuntimeException(pattern + "; n=" + position);
				}
			}
			String name = pattern.substring(previousPosition, position);
			expect('(');
			String value = readArgument();
			expect(')');
			handler.addParameter(name, value);

			// Parameters must be separated by at least one space, so "Msg a(1)b(2)" throws here.
			skipSpaces();
		}
	}

	private void expect(char c) {
		if (pattern.charAt(position) != c) {
			throw new RuntimeException(pattern + "; n=" + position);
		}
		position++;
	}

	private String readArgument() {
		String arg = "";

		if (atEnd()) {
			throw new RuntimeException(pattern + "; n=" + position);
		}
		// \( \) and \\ give the character itself, \l gives '|', and \n and \r give newline and
		// carriage return. Any other escape, or a value with no closing ')', throws; "()" gives an
		// empty value.
		while (pattern.charAt(position) != ')') {
			char ch = pattern.charAt(position);
			if (ch == '\\') {
				position++;
				if (atEnd()) {
					throw new RuntimeException(pattern + "; n=" + position);
				}
				switch (pattern.charAt(position)) {
					case '(':
						arg += '(';
						break;

					case ')':
						arg += ')';
						break;

					case '\\':
						arg += '\\';
						break;

					case 'l':
						arg += '|';
						break;

					case 'n':
						arg += '\n';
						break;

					case 'r':
						arg += '\r';
						break;

					default:
						throw new RuntimeException(pattern + "; n=" + position);
				}
			} else {
				arg += ch;
			}
			position++;
			if (atEnd()) {
				throw new RuntimeException(pattern + "; n=" + position);
			}
		}
		return arg;
	}

	private void skipSpaces() {
		if (!atEnd() && !isSpace(pattern.charAt(position))) {
			throw new RuntimeException(pattern + "; n=" + position);
		}
		while (!atEnd() && isSpace(pattern.charAt(position))) {
			position++;
		}
	}

	/**
	 * ASCII letters only: a digit, '_' or accented letter inside a name makes parsing throw.
	 */
	private static boolean isLetter(char ch) {
		if (((ch < 'a') || (ch > 'z')) && ((ch < 'A') || (ch > 'Z'))) {
			return false;
		} else {
			return true;
		}
	}

	private static boolean isSpace(char ch) {
		if (ch == ' ') {
			return true;
		}
		return false;
	}

	private boolean atEnd() {
		if (position >= pattern.length()) {
			return true;
		}
		return false;
	}
}
