/*
 * Tests that JavaSourceWriter reformats Java text as it is written: braces are joined, indents
 * become four spaces and operators are spaced. String, char and comment text stays as written. Run
 * on a folder, it rewrites every .java file below it and keeps each original beside it with an
 * .old suffix.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaSourceWriterTest {

	/**
	 * Closing the writer flushes any pending line, so the text is read only after the try block.
	 */
	private static String format(String source) throws Exception {
		StringWriter out = new StringWriter();
		try (Writer w = new JavaSourceWriter(out)) {
			w.write(source);
		}
		return out.toString();
	}

	@Test
	void formatsJavaFilesOfAFolderAndKeepsTheOld(@TempDir Path dir) throws Exception {
		// Irregular spacing, plus braces hidden inside a string, a char literal, a line comment
		// and a block comment.
		String source = "package  x;\n\npublic class A\n{\n\tprivate int a=1,b ;\n\tint f( int x )\n\t{\n"
			+ "\t\tString s = \"a  {b}=c\" ;  // keep  {  this\n\t\tchar c='{';\n\t\t/* block   {comment} */\n"
			+ "\t\tif(x>=2&&a!=b){return x+1;}\n\t\tlist.forEach(System.out::println);\n\t\treturn a?b:c ;\n\t}\n}\n";
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/A.java"), source);
		Files.writeString(dir.resolve("notes.txt"), "not   java {\n");
		// Walks into sub and rewrites only A.java, saving the input as A.java.old; notes.txt is
		// left alone and gets no .old file.
		JavaSourceWriter.main(new String[] { dir.toString() });
		// The spaces inside the string and comments survive, "if(" keeps its missing space, and
		// the method reference is not split.
		assertEquals("package x;\n\npublic class A {\n\n    private int a = 1, b;\n    int f(int x) {\n"
			+ "        String s = \"a  {b}=c\"; // keep  {  this\n        char c = '{';\n        /* block   {comment} */\n"
			+ "        if(x >= 2 && a != b) { return x + 1; }\n        list.forEach(System.out::println);\n"
			+ "        return a ? b : c;\n    }\n}\n", Files.readString(dir.resolve("sub/A.java")));
		assertEquals(source, Files.readString(dir.resolve("sub/A.java.old")));
		assertEquals("not   java {\n", Files.readString(dir.resolve("notes.txt")));
		assertFalse(Files.exists(dir.resolve("notes.txt.old")));
	}

	@Test
	void loneBraceJoinsOnlyAPendingCodeLine() throws Exception {
		// Blank lines between the class line and a lone brace are dropped and the brace joins it.
		// A comment line between g() and its brace keeps the brace on its own line.
		assertEquals("class C {\n\n}\n", format("class C\n\n\n{\n}\n"));
		assertEquals("class D {\n\n    void g()\n    // c\n    {\n    }\n}\n", format("class D {\nvoid g()\n// c\n{\n}\n}\n"));
		// After many blank lines the class line is already written: the brace gets its own line.
		assertEquals("class E\n{\n    int a;\n}\n", format("class E\n" + "\n".repeat(25) + "{\nint a;\n}\n"));
	}

	@Test
	void lineEndsAndUnterminatedLiterals() throws Exception {
		// Both "\r\n" and a lone "\r" end a line. An unterminated string or comment is written as
		// it stands, with no newline added.
		assertEquals("a = 1;\nb = 2;\nc = \"x {\"", format("a=1;\r\nb=2;\rc=\"x {"));
		assertEquals("i++; /* open", format("i ++;/* open"));
	}
}
