/*
 * Captures System.out while PSQLDriverVersion.main runs. It then checks for a 42.x driver banner
 * followed by a line naming the jar the Driver class was loaded from.
 */
package org.postgresql.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PSQLDriverVersionTest {

	@Test
	void printsVersionAndJar() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			PSQLDriverVersion.main(new String[0]);
		} finally {
			// Restoring in finally keeps later output on the real console even if main throws.
			System.setOut(old);
		}
		String text = out.toString();
		assertTrue(text.startsWith("PostgreSQL JDBC Driver 42."), text);
		assertTrue(text.matches("(?s).*\nFound in: jar:file:.*/postgresql-[^/]*\\.jar!/org/postgresql/Driver\\.class\\s*"), text);
	}
}
