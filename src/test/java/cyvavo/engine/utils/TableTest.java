/*
 * Tests for the tab-separated Table and two text helpers in Tools. Tables are built in memory from
 * lines whose first entry is the header row, then filtered, shuffled, edited and saved. One test
 * saves a file under stimuli and reloads it by bare name, which shows that load looks in that
 * directory. The tests also cover tagged instruction sections and the stripping of a UTF-7
 * byte-order mark.
 */
package cyvavo.engine.utils;

import cyvavo.engine.io.BOM;
import cyvavo.engine.io.BomInputStream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TableTest {

  static Table table(String... rows) throws Exception {
    Table table = new Table("t");
    table.load(Arrays.asList(rows));
    return table;
  }

  @Test
  void getRowsWhereSelectsByValueAndByComparison() throws Exception {
    Table table = table("word\tcount", "a\t1", "b\t2", "a\t3");
    // A bare value matches by equality; a leading operator and a space, as in "= a", "<> a", ">=
    // 2" or "< 2", select by comparison instead, e.g. count >= 2 keeps the rows with 2 and 3.
    assertEquals(Arrays.asList("a", "a"), table.getRowsWhere("word", "a").getColumn("word"));
    assertEquals(Arrays.asList("1", "3"), table.getRowsWhere("word", "= a").getColumn("count"));
    assertEquals(Arrays.asList("b"), table.getRowsWhere("word", "<> a").getColumn("word"));
    assertEquals(Arrays.asList("2", "3"), table.getRowsWhere("count", ">= 2").getColumn("count"));
    assertEquals(Arrays.asList("1"), table.getRowsWhere("count", "< 2").getColumn("count"));
    Exception error = assertThrows(Exception.class, () -> table.getRowsWhere("missing", "a"));
    assertTrue(error.getMessage().contains("Can't find header: missing"));
  }

  @Test
  void randomizeNoConsecutivesNeverLeavesNeighboursEqual() throws Exception {
    // The shuffle is random, so it is repeated; with three a and two b the only order without
    // equal neighbours is a b a b a, so every run must give exactly that.
    for (int run = 0; run < 50; run++) {
      Table table = table("letter", "a", "a", "a", "b", "b");
      table.randomizeNoConsecutives(1, "letter");
      assertEquals(Arrays.asList("a", "b", "a", "b", "a"), table.getColumn("letter"));
    }
    Table small = table("letter", "a");
    small.randomizeNoConsecutives(1, "letter");
    assertEquals(Arrays.asList("a"), small.getColumn("letter"));
    // Three a among four rows must put two a side by side, so no order exists and an exception is
    // expected.
    Table impossible = table("letter", "a", "a", "a", "b");
    Exception error = assertThrows(Exception.class, () -> impossible.randomizeNoConsecutives(1, "letter"));
    assertTrue(error.getMessage().contains("Can't find a suitable randomization."));
  }

  @Test
  void appendRowKeepColumnsAndSave() throws Exception {
    Table table = table("a\tb\tc", "1\t2\t3");
    table.appendRow(new ArrayList<>(Arrays.asList("4", "5", "6")));
    Exception error = assertThrows(Exception.class, () -> table.appendRow(new ArrayList<>(Arrays.asList("7"))));
    assertTrue(error.getMessage().contains("length of headers and input isn't equal."));
    table.keepColumns(Arrays.asList("c", "a"));
    // Headers keep the table's own order, not the order the names were passed in.
    assertEquals(Arrays.asList("a", "c"), table.getHeaders());
    Files.createDirectories(Paths.get("stimuli"));
    table.save("stimuli/saved.txt");
    List<String> lines = Files.readAllLines(Paths.get("stimuli/saved.txt"), StandardCharsets.UTF_8);
    assertEquals(Arrays.asList("a\tc", "1\t3", "4\t6"), lines);
    Table loaded = new Table("loaded");
    // The bare name finds the file saved under stimuli.
    loaded.load("saved.txt");
    assertEquals(Arrays.asList("a", "c"), loaded.getHeaders());
    // Row 1 is the second data row; the header line is not counted.
    assertEquals(Arrays.asList("4", "6"), loaded.getRow(1));
  }

  @Test
  void loadInstrReadsTaggedSections() throws Exception {
    Files.createDirectories(Paths.get("stimuli"));
    Files.write(Paths.get("stimuli/instr.txt"),
        "<!intro>\nWelcome\\nto the test\n<!/intro>\n<!end>\nBye\n<!/end>\n".getBytes(StandardCharsets.UTF_8));
    Map<String, String> sections = Tools.loadInstr("instr.txt");
    assertEquals("Welcome\nto the test", sections.get("intro"));
    assertEquals("Bye", sections.get("end"));
    assertEquals(2, sections.size());
  }

  @Test
  void anExplicitUtf7MarkIsSkippedAndTagsOfAnyLengthAreRemoved() throws Exception {
    BomInputStream in = new BomInputStream(new ByteArrayInputStream("+/v8-hello".getBytes(StandardCharsets.US_ASCII)), BOM.UTF7);
    // The UTF-7 mark "+/v8" is dropped together with its trailing "-", leaving only "hello".
    assertEquals("hello", new String(in.skipBom().readAllBytes(), StandardCharsets.US_ASCII));
    // Multi-character tags work, and each enclosed piece is returned in order of appearance.
    assertEquals(Arrays.asList("one", "two"), Tools.extractBetweenTags("<b>", "</b>", "<b>one</b> and <b>two</b>"));
  }
}
