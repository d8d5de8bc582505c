/*
 * Reformats Java source text as it passes through to an underlying writer. Characters from the
 * write methods are split by a small state machine into code, comment, string, char and newline
 * segments queued in lines. Only code segments are re-spaced by process and its helpers, so
 * spacing inside literals and comments is kept, apart from tabs, which write turns into spaces
 * everywhere. Once more than 15 segments are waiting at a line break, writePending emits up to ten
 * of them with four-space indentation from brace depth and blank lines only where isClassLine or
 * insertLine call for them. flush or close must be called to push the last partial segment and
 * everything still queued.
 */
package com.calrovio.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class JavaSourceWriter extends FilterWriter {

    /**
     * Kind of each queued segment; writePending uses it to choose spacing between segments, and
     * only CODE segments are reformatted or counted for braces.
     */
    private enum LineType {
        CODE,
        COMMENT,
        SLASHCOMMENT,
        STRING,
        CHAR,
        NEWLINE
    };

    /**
     * One queued segment; once next hands its builder over, the Line owns it, and next may still
     * append " {" to an unwritten CODE line.
     */
    class Line {
        public LineType type;
        public StringBuilder line;

        public Line(LineType type, StringBuilder line) {
            this.type = type;
            this.line = line;
        }

        public String toString() {
            return type + ": [" + line + "]";
        }
    }

    /**
     * Segments in order, created on the first write; the first written entries are already output
     * and kept only as context for writePending.
     */
    private Vector<Line> lines = null;
    /**
     * Segment currently being collected; next moves it into lines and starts a fresh builder.
     */
    private StringBuilder line = new StringBuilder();

    /**
     * Lexer state: at most one of string, character, comment and slashComment is set at a time,
     * because each is only entered from plain code.
     */
    private boolean string = false;
    private boolean character = false;
    private boolean comment = false;
    private boolean slashComment = false;
    /**
     * Set by a carriage return; the next character other than a line feed first acts as if a line
     * feed arrived, so CRLF ends a line once and a lone CR still ends it.
     */
    private boolean newLineExpected = false;
    /**
     * Carried across insertLine calls: whether the last line starting an output line was an
     * annotation, so annotations stay next to the declaration they precede.
     */
    private boolean annotation = false;

    /**
     * Number of leading entries in lines that have already been output.
     */
    private int written = 0;
    /**
     * Brace depth used as the indent count; changed only by braces in CODE segments.
     */
    private int level = 0;

    public JavaSourceWriter(Writer out) {
        super(IO.get(out));
    }

    /**
     * Removes only spaces; tabs have already become spaces when it runs.
     */
    private void trim() {
        while (line.length() > 0 && line.charAt(0) == ' ')
            line.deleteCharAt(0);
        while (line.length() > 0 && line.charAt(line.length() - 1) == ' ')
            line.deleteCharAt(line.length() - 1);
    }

    private void process() {

        int i;

        // replace tabulations
        while ((i = line.indexOf("\t")) >= 0)
            line.replace(i, i + 1, " ");

        // remove leading and trailing empty chars
        trim();

        // replace multiple spaces with one space
        while ((i = line.indexOf("  ")) >= 0)
            line.deleteCharAt(i);

        // do nothing if empty or a lone {
        if (line.length() == 0 || (line.length() == 1 && line.charAt(0) == '{'))
            return;

        // insert space around { if not present
        i = 0;
        // After each '{' make sure a space follows; a '{' at the end gets a trailing space that
        // the final trim removes. Example: "{x" becomes "{ x".
        while ((i = line.indexOf("{", i)) >= 0) {
            if (i == line.length() - 1) {
                line.append(' ');
                break;
            }
            i++;
            int c = line.charAt(i);
            if (c != ' ') {
                line.insert(i, ' ');
                i++;
            }
        }
        i = 0;
        // Before each '{' make sure a space precedes, even at index 0, where the added space is
        // trimmed later.
        while ((i = line.indexOf("{", i)) >= 0) {
            if (i > 0) {
                int c = line.charAt(i - 1);
                if (c == ' ') {
                    i++;
                    continue;
                }
            }
            line.insert(i, ' ');
            i += 2;
        }

        // insert space around } if not present
        i = 0;
        // Same for '}', except it may be followed directly by ';' or ',', as in "};".
        while ((i = line.indexOf("}", i)) >= 0) {
            if (i == line.length() - 1) {
                line.append(' ');
                break;
            }
            i++;
            int c = line.charAt(i);
            if (c != ' ' && c != ';' && c != ',') {
                line.insert(i, ' ');
                i++;
            }
        }
        i = 0;
        while ((i = line.indexOf("}", i)) >= 0) {
            if (i > 0) {
                int c = line.charAt(i - 1);
                if (c == ' ') {
                    i++;
                    continue;
                }
            }
            line.insert(i, ' ');
            i += 2;
        }

        // insert space around :
        processColon();

        // remove space before , or ; and add space after , or ;
        processComma(',');
        processComma(';');

        // remove space after (
        processOpenPar('(');

        // remove space before )
        processClosePar(')');

        // remove space after [
        processOpenPar('[');

        // remove space before ]
        processClosePar(']');

        // add space around operators
        i = 0;
        // Each operator character gets a space on a side whose neighbour is not a space, bracket,
        // separator or another operator, so runs like += stay joined. Example: "a+=b" becomes "a
        // += b", and "i++" becomes "i ++" until processRepeat rejoins it.
        while (i < line.length()) {
            int c = line.charAt(i);
            if (!isOp(c)) {
                i++;
                continue;
            }
            if (i > 0) {
                c = line.charAt(i - 1);
                if (c != ' ' && c != '(' && c != '[' && !isOp(c)) {
                    line.insert(i, ' ');
                    i++;
                }
            }
            if (i == line.length() - 1)
                break;
            i++;
            c = line.charAt(i);
            if (c != ' ' && c != ',' && c != ';' && c != ')' && c != ']'
                    && !isOp(c)) {
                line.insert(i, ' ');
                i++;
            }
        }

        // remove space before and after ++ or --
        processRepeat("--");
        processRepeat("++");

        // remove space after unary - or +
        processUnary('-');
        processUnary('+');

        // remove space after . or !
        while ((i = line.indexOf(". ")) >= 0)
            line.deleteCharAt(i + 1);
        while ((i = line.indexOf("! ")) >= 0)
            line.deleteCharAt(i + 1);

        // if starts with an operator, be sure to join with the prev line
        trim();
        if (line.length() > 0) {
            int c = line.charAt(0);
            // A fragment starting with an operator, ':' or '}' right after a string literal gets a
            // leading space, since writePending adds no separator before a code segment; after a
            // char literal the same holds except for ':', so "case 'a':" stays joined. After other
            // segment types nothing is added.
            if ((isOp(c) || c == ':' || c == '}') && lines.size() > 0) {
                switch (lines.lastElement().type) {
                case STRING:
                    break;
                case CHAR:
                    if (c == ':')
                        return;
                    break;
                default:
                    return;
                }
                line.insert(0, ' ');
            }
        }
    }

    /**
     * Puts a space on both sides of each single ':' except one at index 0, which gets only the
     * space after; "::" is masked with backticks first so method references are not split, then
     * restored. Example: "a?b:c" becomes "a?b : c" here.
     */
    private void processColon() {
        String s = ":";
        String ss = "::";
        char r = '`';
        int i;
        for (i = 0; (i = line.indexOf(ss, i)) >= 0; i++) {
            line.setCharAt(i, r);
            line.setCharAt(++i, r);
        }
        for (i = 0; (i = line.indexOf(s, i)) > 0; i++) {
            if (line.charAt(i - 1) != ' ') {
                line.insert(i, ' ');
                i++;
            }
        }
        i = 0;
        while ((i = line.indexOf(s, i)) >= 0) {
            if (i == line.length() - 1) {
                line.append(' ');
                break;
            }
            i++;
            char c = line.charAt(i);
            if (c == ' ')
                i++;
            else {
                line.insert(i, ' ');
                i++;
            }
        }
        String rr = r + "" + r;
        for (i = 0; (i = line.indexOf(rr, i)) >= 0; i++) {
            line.setCharAt(i, s.charAt(0));
            line.setCharAt(++i, s.charAt(0));
        }
    }

    /**
     * Deletes every space directly before ch, then makes sure a space follows each ch, appending
     * one at the line end. Example with ',': "f(a ,b)" becomes "f(a, b)".
     */
    private void processComma(char ch) {
        String s = " " + ch;
        int i;
        while ((i = line.indexOf(s)) >= 0)
            line.deleteCharAt(i);
        i = 0;
        s = "" + ch;
        while ((i = line.indexOf(s, i)) >= 0) {
            if (i == line.length() - 1) {
                line.append(' ');
                break;
            }
            i++;
            char c = line.charAt(i);
            if (c == ' ')
                i++;
            else {
                line.insert(i, ' ');
                i++;
            }
        }
    }

    /**
     * Drops spaces after ch, drops a space before ch when an identifier character precedes it, so
     * "if (x)" becomes "if(x)", and inserts a space before ch after anything but a space, bracket
     * or identifier character, as in "a+(b)" to "a+ (b)".
     */
    private void processOpenPar(char ch) {
        String s = ch + " ";
        int i;
        while ((i = line.indexOf(s)) >= 0)
            line.deleteCharAt(i + 1);
        s = " " + ch;
        i = 0;
        while ((i = line.indexOf(s, i)) >= 0) {
            if (Character.isJavaIdentifierPart(line.charAt(i - 1)))
                line.deleteCharAt(i);
            i++;
        }
        s = "" + ch;
        i = 1;
        while ((i = line.indexOf(s, i)) >= 0) {
            int c = line.charAt(i - 1);
            if (c == ' ' || c == '(' || c == '[' || Character
                    .isJavaIdentifierPart(c))
                i++;
            else {
                line.insert(i, ' ');
                i += 2;
            }
        }
    }

    /**
     * Drops spaces before ch and adds one after it unless a space, '.', closing bracket, ';' or
     * ',' follows. Example: "(int)y" becomes "(int) y", while "f(a).g()" is unchanged.
     */
    private void processClosePar(char ch) {
        String s = " " + ch;
        int i;
        while ((i = line.indexOf(s)) >= 0)
            line.deleteCharAt(i);
        s = "" + ch;
        i = 0;
        while ((i = line.indexOf(s, i)) >= 0) {
            if (i == line.length() - 1)
                break;
            i++;
            int c = line.charAt(i);
            if (c != ' ' && c != '.' && c != ')' && c != ']' && c != ';'
                    && c != ',') {
                line.insert(i, ' ');
                i++;
            }
        }
    }

    /**
     * Rejoins ++ or -- with its operand after the operator pass split them: the space after r goes
     * when an identifier start follows, the space before r when an identifier character precedes.
     * Example: "i ++" becomes "i++", "++ i" becomes "++i".
     */
    private void processRepeat(String r) {
        String p = r + " ";
        int i;
        for (i = 0; (i = line.indexOf(p, i)) >= 0; i += 2)
            if (i + 3 >= line.length())
                break;
            else if (Character.isJavaIdentifierStart(line.charAt(i + 3)))
                line.deleteCharAt(i + 2);

        p = " " + r;
        i = 0;
        while ((i = line.indexOf(p, i)) >= 0) {
            if (i - 1 < 0)
                i += 2;
            else {
                if (Character.isJavaIdentifierPart(line.charAt(i - 1)))
                    line.deleteCharAt(i);
                i += 2;
            }
        }
    }

    /**
     * Treats a '-' or '+' between spaces that follows an operator as a sign and removes the space
     * after it. Example: "a = - b" becomes "a = -b"; "a - b" is kept since 'a' is not an operator.
     */
    private void processUnary(char u) {
        String unary = " " + u + " ";
        for (int i = 0; (i = line.indexOf(unary, i)) > 0; i += 2)
            if (isOp(line.charAt(i - 1)))
                line.deleteCharAt(i + 2);
    }

    /**
     * ":" is left out on purpose; processColon handles it.
     */
    private static boolean isOp(int c) {
        switch (c) {
        case '+':
        case '-':
        case '*':
        case '/':
        case '=':
        case '<':
        case '>':
        case '^':
        case '|':
        case '&':
        case '!':
        case '%':
        case '?':
            return true;
        }
        return false;
    }

    /**
     * Feeds one character into the segmenter. A line feed closes a // comment, becomes backslash-n
     * inside an open literal, stays as text inside a block comment, and otherwise ends the code
     * segment and queues a NEWLINE; other characters are appended and may switch the lexer state.
     */
    public void write(int c) throws IOException {

        // Tabs count as plain spaces everywhere, inside literals and comments too.
        if (c == '\t') {
            write(' ');
            return;
        }

        if (lines == null)
            lines = new Vector<Line>();

        switch (c) {
        case '\r':
            newLineExpected = true;
            return;
        case '\n':

            newLineExpected = false;

            if (slashComment) {
                slashComment = false;
                next(LineType.SLASHCOMMENT);
            } else if (string || character) {
                // The break is stored as a backslash followed by n, so the literal stays on one
                // output line.
                line.append("\\n");
                return;
            } else if (comment)
                break;

            newLine();

            // Keeping output behind input lets next still move a following lone '{' onto an
            // unwritten declaration line; writePending then emits up to ten segments.
            if (lines.size() - written > 15)
                writePending();
            return;
        }

        // A pending carriage return ends the line before this character is taken.
        if (newLineExpected)
            write('\n');

        line.append((char) c);

        // comment
        if (comment) {
            if (c == '/' && prevChar() == '*') {
                comment = false;
                next(LineType.COMMENT);
            }
            return;
        }

        // slash comment
        if (slashComment)
            return;

        // string
        if (string) {
            // A quote closes the string only if matched finds it unescaped.
            if (c == '\"' && matched()) {
                string = false;
                next(LineType.STRING);
            }
            return;
        }

        // character
        if (character) {
            if (c == '\'' && matched()) {
                character = false;
                next(LineType.CHAR);
            }
            return;
        }

        // code

        // check for slash comment
        if (c == '/' && prevChar() == '/') {
            slashComment = true;
            if (line.length() > 2) {
                line.delete(line.length() - 2, line.length());
                next(LineType.CODE);
                line.append("//");
            }
            return;
        }

        // check for comment
        if (c == '*' && prevChar() == '/') {
            comment = true;
            if (line.length() > 2) {
                line.delete(line.length() - 2, line.length());
                next(LineType.CODE);
                line.append("/*");
            }
            return;
        }

        // check for string or character
        if (c == '\"') {
            string = true;
            line.deleteCharAt(line.length() - 1);
            next(LineType.CODE);
            line.append('\"');
        } else if (c == '\'') {
            character = true;
            line.deleteCharAt(line.length() - 1);
            next(LineType.CODE);
            line.append('\'');
        } else
            return;
    }

    /**
     * Whether the last character closes the literal: it must equal the opening quote and not be
     * escaped. A backslash sets c to -1 so the next character is taken as escaped; c ends as -1
     * only if the last one was. Example: quote, a, backslash, quote gives false; quote, a, two
     * backslashes, quote gives true.
     */
    private boolean matched() {
        int n = line.length();
        int c = line.charAt(0);
        if (c != line.charAt(n - 1))
            return false;
        for (int i = 1; i < n; i++)
            if (c == '\\')
                c = -1;
            else
                c = line.charAt(i);
        if (c != -1)
            return true;
        return false;
    }

    /**
     * Character before the one just appended, or -1 when the segment holds fewer than two.
     */
    private int prevChar() {
        if (line.length() < 2)
            return -1;
        return line.charAt(line.length() - 2);
    }

    /**
     * Closes the current segment as type: code is normalized first, empty segments are dropped,
     * and a code segment that is just '{' is appended as " {" to the last unwritten non-newline
     * segment when that is code, so a brace on its own line moves up to its declaration.
     */
    private void next(LineType type) {

        if (type == LineType.CODE)
            process();

        if (line.length() == 0)
            return;

        if (type == LineType.CODE && line.length() == 1
                && line.charAt(0) == '{' && lines.size() > written) {
            int i = lines.size();
            Line prev = null;
            while (i > written) {
                prev = lines.get(--i);
                if (prev.type != LineType.NEWLINE)
                    break;
            }
            if (prev.type == LineType.CODE) {
                // Drops the NEWLINE entries after prev.
                lines.setSize(i + 1);
                prev.line.append(" {");
                line.deleteCharAt(0);
                return;
            }
        }

        lines.add(new Line(type, line));
        line = new StringBuilder();
    }

    /**
     * Ends the current code segment and queues a line break marker.
     */
    private void newLine() {
        newLineExpected = false;
        next(LineType.CODE);
        lines.add(new Line(LineType.NEWLINE, new StringBuilder("\n")));
    }

    public void write(char[] buf, int offset, int length) throws IOException {
        // Turns length into an end index.
        length += offset;
        for (; offset < length; offset++)
            write(buf[offset]);
    }

    public void write(String buf, int offset, int length) throws IOException {
        write(buf.toCharArray(), offset, length);
    }

    public void write(String buf) throws IOException {
        write(buf.toCharArray(), 0, buf.length());
    }

    /**
     * Emits at most ten unwritten segments and returns whether any remain. Already-written entries
     * are replayed only to restore prevLine and addNewLine. NEWLINE entries after the first in a
     * row are skipped, so input blank lines are dropped and blank lines come only from addNewLine
     * or insertLine.
     */
    private boolean writePending() throws IOException {

        if (lines == null)
            return false;

        boolean addNewLine = false;
        int count = 0;
        int countNow = 0;

        // Pushes the partly collected code so it is queued in order.
        next(LineType.CODE);

        Line prevLine = null;

        for (Line line : lines) {

            count++;

            if (count <= written) {
                prevLine = line;
                if (line.type == LineType.CODE)
                    addNewLine = isClassLine(line);
                continue;
            }
            // count-- leaves count at the number of entries handled, so written stops before the
            // one not output.
            if (++countNow > 10) {
                count--;
                break;
            }
            if (prevLine != null && prevLine.type == LineType.NEWLINE) {
                if (line.type == LineType.NEWLINE)
                    continue;
                if (addNewLine || insertLine(line)) {
                    addNewLine = false;
                    writeOut("\n");
                }
                // Depth 2 gives eight spaces, or four before a line starting with "}".
                int lev = level;
                if (line.type == LineType.CODE && line.line.indexOf("}") == 0)
                    lev--;
                while (lev-- > 0)
                    writeOut("    ");
            }
            if (line.type == LineType.CODE) {
                addNewLine = isClassLine(line);
            } else if (prevLine != null && prevLine.type != LineType.NEWLINE) {
                if (line.type == LineType.COMMENT
                        || line.type == LineType.SLASHCOMMENT)
                    writeOut(" ");
                else if (line.type == LineType.STRING
                        || line.type == LineType.CHAR) {
                	// prevLine is never empty, because next never queues an empty segment.
                	char c = prevLine.line.charAt(prevLine.line.length() - 1);
                    if (c != ' ' && c != '(' && c != '[')
                        writeOut(" ");
                }
            }
            writeOut(line.line);
            if (line.type == LineType.CODE) {
                // Braces inside literals and comments sit in other segment types and leave the
                // depth unchanged.
                for (int i = 0; i < line.line.length(); i++)
                    switch (line.line.charAt(i)) {
                    case '{':
                        level++;
                        break;
                    case '}':
                        level--;
                        break;
                    }
            }
            prevLine = line;
        }
        written = count;
        // At most ten output entries are kept as context; older ones leave the front and written
        // shrinks to match.
        while (written > 10) {
            written--;
            lines.remove(0);
        }
        if (written < lines.size())
            return true;
        return false;
    }

    /**
     * Goes through FilterWriter.write(int) to the wrapped writer, bypassing the overridden write
     * methods that would reformat the text again.
     */
    private void writeOut(CharSequence s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            super.write(s.charAt(i));
    }

    /**
     * True for code starting with "class ", "final class " or "package", or containing " class ";
     * the next line that starts an output line gets a blank line before it.
     */
    private boolean isClassLine(Line line) {
        if (line.type != LineType.CODE)
            return false;
        StringBuilder s = line.line;
        if (s.indexOf(" class ") >= 0 || s.indexOf("class ") == 0
                || s.indexOf("final class ") == 0 || s.indexOf("package") == 0)
            return true;
        return false;
    }

    /**
     * Whether a blank line goes before a line starting an output line. Non-code resets the
     * annotation flag; an annotation run gets one before its first line and none before the
     * declaration after it; private, public or protected lines get one when '(' precedes ')' and
     * no '=' comes first. Example: "public void run() {" true, "private int x = f(1);" false.
     */
    private boolean insertLine(Line line) {
        if (line.type != LineType.CODE) {
            annotation = false;
            return false;
        }
        if (isClassLine(line)) {
            if (annotation) {
                annotation = false;
                return false;
            }
            return true;
        }
        StringBuilder s = line.line;
        if (s.indexOf("@") == 0) {
            if (annotation)
                return false;
            annotation = true;
            return true;
        }
        if (annotation) {
            annotation = false;
            return false;
        }
        if (s.indexOf("private ") == 0 || s.indexOf("public ") == 0
                || s.indexOf("protected") == 0) {
            int equal = s.indexOf("=");
            int left = s.indexOf("(");
            int right = s.indexOf(")");
            // A '=' before the first '(' marks a field initializer, not a method.
            if (equal > 0 && equal < left)
                return false;
            if (left < right)
                return true;
        }
        return false;
    }

    /**
     * Flushes so queued segments reach the wrapped writer before it is closed.
     */
    public void close() throws IOException {
        flush();
        super.close();
    }

    /**
     * Ends an open construct as its own segment, adding the closing quote to an unterminated
     * literal, then drains the queue ten segments at a time before flushing the wrapped writer.
     */
    public void flush() throws IOException {
        if (slashComment)
            next(LineType.SLASHCOMMENT);
        else if (comment) {
            comment = false;
            next(LineType.COMMENT);
        } else if (string) {
            string = false;
            line.append("\"");
            next(LineType.STRING);
        } else if (character) {
            character = false;
            line.append("'");
            next(LineType.CHAR);
        } else
            next(LineType.CODE);
        while (writePending())
            ;
        super.flush();
    }

    /**
     * Recurses into directories and rewrites each .java file in place: formatted text goes to
     * name.new, the original is renamed to name.old, replacing an existing one, and name.new takes
     * the original name. An exception is printed and stops the renames where they are.
     */
    private static void formatFile(File file) {
        if (file.isDirectory()) {
            for (File f : file.listFiles())
                formatFile(f);
            return;
        }
        if (!file.getName().endsWith(".java"))
            return;
        try {
            String originalName = file.getCanonicalPath();
            BufferedReader r = IO.getReader(file);
            File newFile = new File(originalName + ".new");
            Writer w = new JavaSourceWriter(IO.getWriter(newFile));
            IO.copy(r, w);
            File oldFile = new File(originalName + ".old");
            if (oldFile.exists())
                oldFile.delete();
            file.renameTo(oldFile);
            newFile.renameTo(new File(originalName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each argument may name a file or a directory.
     */
    public static void main(String[] files) {
        for (String f : files)
            formatFile(new File(f));
    }
}
