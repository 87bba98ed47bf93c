/*
 * Holds a two-dimensional table of strings: a header list plus rows of cells that line up with the
 * headers by position. Rows come from delimited text lines through load, whose first line becomes
 * the headers, or from header-keyed maps through addContent, setContent and appendRow; save writes
 * headers and rows out with the delimiter field. Column operations keep headers and every row in
 * step by inserting or removing at the same index, and name lookups go through
 * getColIndexFromHeader. Query helpers such as getRowsWhere and subList build new Table objects
 * that share row lists with the source, while clone copies them. Many methods rethrow failures as
 * an Exception whose message starts with the table name.
 */
package cyvavo.engine.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

public class Table {

    /**
     * Separator between cells. getValue serves both as the text written between cells in save and
     * as the start of the split regex in load.
     */
    public enum Delimiter {
        CSV(","),
        TAB("\t");

        private final String delimiter;

        Delimiter(String delimiter) {
            this.delimiter = delimiter;
        }

        public String getValue() {
            return delimiter;
        }
    }

    /**
     * Used by the load and save overloads that take no delimiter. load(lines, delimiter) leaves
     * this field unchanged, so a table read as CSV through that overload still saves with this
     * value.
     */
    Delimiter delimiter = Delimiter.TAB;
    /**
     * Set by load(String, Delimiter) to the name as passed, without the stimuli/ prefix, and used
     * by save() as the target path and in load error messages.
     */
    String path;
    String name;
    /**
     * Upper limit on lines read by load, counted including the header line; -1 means no limit.
     * With 3 and a ten-line input, the header and the next two lines are read.
     */
    int truncateListValue = -1;

    public Table(String name) {
        this.name = name;
    }

    public Table() {
    }

    public Table(
            Delimiter delimiter
    ) {
        this.delimiter = delimiter;
    }

    public Table(
            String name,
            Delimiter delimiter
    ) {
        this.name = name;
        this.delimiter = delimiter;
    }

    /**
     * The given list itself becomes the header list, so column changes on this table also change
     * the caller's list.
     */
    public Table(List<String> headers) {
        this.headers = headers;
    }

    public Table(List<String> headers, Delimiter delimiter) {
        this.headers = headers;
        this.delimiter = delimiter;
    }

    public void setTruncateListValue(int value) {
        truncateListValue = value;
    }


    /**
     * Rows of cells; cell i of a row belongs to headers.get(i). Column methods keep that true by
     * editing every row at the same index as the header.
     */
    public List<List<String>> table = new ArrayList<>();
    public List<String> headers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<List<String>> getTable() {
        return table;
    }

    public void setDelimiter(Delimiter delimiter) {
        this.delimiter = delimiter;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    /**
     * Headers are appended in the set's sorted order after any existing ones, with no check for
     * names already present.
     */
    public void addHeaders(SortedSet<String> headers) {
        this.headers.addAll(new ArrayList<>(headers));
    }

    /**
     * Each map becomes one row laid out by the current headers, so headers must be set before the
     * call. Keys with no header are dropped and headers with no key get an empty cell. Existing
     * rows are kept.
     */
    public void addContent(List<TreeMap<String, String>> results) {

        for (int i = 0; i < results.size(); i++) {
            TreeMap<String, String> tm = results.get(i);
            ArrayList<String> rows = new ArrayList<>();
            for (String header : headers) {
                if (tm.containsKey(header)) {
                    rows.add(tm.get(header));
                } else {
                    rows.add("");
                }
            }
            table.add(rows);
        }
    }

    /**
     * Unlike addContent, this clears existing rows and takes headers from the first map's key
     * order. The header list is not cleared, so those keys are appended after any headers already
     * present. Keys that appear only in later maps are dropped.
     */
    public void setContent(List<LinkedHashMap<String, String>> data) throws Exception {
        if (data.size() == 0) {
            throw new Exception("setContent:\n" + "Data is empty.");
        }
        table.clear();
        // Headers
        for (String header : data.get(0).keySet()) {
            headers.add(header);
        }

        for (int i = 0; i < data.size(); i++) {
            LinkedHashMap<String, String> tm = data.get(i);
            ArrayList<String> rows = new ArrayList<>();

            for (String header : headers) {
                if (tm.containsKey(header)) {
                    rows.add(tm.get(header));
                } else {
                    rows.add("");
                }
            }

            table.add(rows);
        }
    }


    /**
     * Copies every row into a new list, so adding, removing or setting cells in the result leaves
     * this table unchanged.
     */
    public List<List<String>> getList() {

        List<List<String>> list = new ArrayList<List<String>>();

        for (int i = 0; i < table.size(); i++) {
            list.add(new ArrayList<>(table.get(i)));
        }

        return list;
    }

    public boolean headersContains(String header) {

        if (headers.indexOf(header) > -1) {
            return true;
        }

        return false;
    }

    public int getColIndexFromHeader(String header) {

        return headers.indexOf(header);
    }

    /**
     * Compares whole cell values with equals and stops at the first match; an empty table gives
     * false.
     */
    public boolean columnContains(String column, String value) {
        int colIndex = getColIndexFromHeader(column);

        for (int row = 0; row < table.size(); row++) {
            if (table.get(row).get(colIndex).equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the absolute path of a stimuli folder under the process working directory, which new
     * File("").getAbsolutePath() resolves to.
     */
    public static String getStimuliPath() {
        return new File("").getAbsolutePath() + "/stimuli";
    }

    public void load(List<String> lines) throws Exception {

        load(lines, delimiter);
    }

    /**
     * The first line read replaces the header list; each later line becomes a row unless all its
     * cells are empty. Rows keep as many cells as their line splits into. Any failure is rethrown
     * with the table name and the stored path, without the original message.
     */
    public void load(List<String> lines, Delimiter delimiter) throws Exception {
        try {
            table.clear();
            int maxItems = lines.size();

            if (truncateListValue > -1) {
                maxItems = Math.min(truncateListValue, lines.size());
            }

            // The split limit -1 keeps trailing empty cells, so a,, gives three cells. A quoted
            // part keeps its quotes, so a,"b,c",d read as CSV gives a, "b,c" and d.
            for (int i = 0; i < maxItems; i++) {

                // Split on the delimiter only where it lies outside double quotes
                String[] items = lines.get(i).split(delimiter.getValue() + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                // Cleans each cell: an empty one stays empty, one starting with a backtick loses
                // only that character and keeps its spaces, and any other is trimmed. So "` x "
                // becomes " x " while " x " becomes "x". Each index is computed on its own, so
                // running in parallel does not change the result.
                Arrays.parallelSetAll(items, (x) -> {
                    return items[x].length() > 0 ? items[x].substring(0, 1).equals("`") ? items[x].substring(1) : items[x].trim() : "";
                });

                if (i > 0) {
                    Boolean containValue = Arrays.stream(items).anyMatch(x -> {
                        return x.length() != 0;
                    });
                    if (containValue) {
                        table.add(new ArrayList<>(Arrays.asList(items)));
                    }
                } else {
                    headers = new ArrayList<>(Arrays.asList(items));
                }
            }
        } catch (Exception ex) {
            throw new Exception("Table.load: " + getName() + "\n" + "Can't read file:\n" + path);
        }
    }

    public void load(String path) throws Exception {
        load(path, delimiter);
    }

    /**
     * The field keeps the path as given while the local variable gets the stimuli/ prefix, so
     * files are read from a stimuli folder but save() writes to the unprefixed path. The error
     * message shows the prefixed path and the cause's message.
     */
    public void load(String path, Delimiter delimiter) throws Exception {
        this.path = path;

        try {

            path = "stimuli/" + path;

            List<String> lines = Tools.loadListBOM(path);

            load(lines, delimiter);

        } catch (Exception ex) {
            throw new Exception(
                    "Table.load: "
                            + getName()
                            + "\n"
                            + "Can't read file:\n"
                            + path
                            + "\n"
                            + ex.getMessage()
            );
        }
    }

    public void save() throws Exception {

        save(path);
    }

    /**
     * Writes the header line, then one line per row, each ended by the platform line separator, in
     * UTF-8; an existing file is overwritten. A failure while writing is rethrown with the path
     * but without its cause, and the writer is still closed in finally.
     */
    public void save(String path) throws Exception {

        if (path.length() == 0) {
            throw new Exception("Path is empty.");
        }

        Writer writer = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path), "utf-8"));

            // headers
            for (int col = 0; col < headers.size(); col++) {
                // The delimiter stands between headers and between cells, so a saved table loads
                // back with the same columns. With CSV, headers a and b are written as "a,b".
                // Nothing is quoted, so a cell containing the delimiter does not read back as one
                // cell.
                writer.write((col > 0 ? delimiter.getValue() : "") + headers.get(col));
            }

            writer.write(System.lineSeparator());

            // table
            for (int row = 0; row < table.size(); row++) {

                // Each row writes its own cell count, so rows of differing length are written as
                // they stand.
                for (int col = 0; col < table.get(row).size(); col++) {

                    writer.write((col > 0 ? delimiter.getValue() : "") + table.get(row).get(col));
                }

                writer.write(System.lineSeparator());
            }

        } catch (Exception ex) {
            throw new Exception(
                    "Table.save: "
                            + getName()
                            + "\n"
                            + "Can't save file:\n"
                            + path
            );
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

    }

    @Override
    public Table clone() {
        try {

            // Only headers and rows are copied; name, path, delimiter and truncation revert to
            // defaults. Throws when a row's length differs from the header count, because
            // appendRow rejects it.
            Table curTable = new Table(new ArrayList<>(headers));

            for (int i = 0; i < table.size(); i++) {
                List<String> l = this.getRow(i);
                // Copying each row keeps later edits on the clone from reaching this table's rows,
                // since getRow returns the live row list.
                curTable.appendRow(new ArrayList<>(l));
            }

            return curTable;
        } catch (Exception ex) {
            throw new RuntimeException("Table.clone: " + getName() + "\n" + ex.getMessage());
        }
    }

    /**
     * Shuffles the row order in place; headers and each row's cells stay as they are.
     */
    public void randomize() {
        Collections.shuffle(table);
    }

    /**
     * An unknown field gives index -1, which fails on the first cell lookup and ends in the
     * wrapped exception below. With a count of 0 the inner check has nothing to compare, so any
     * non-empty table is rejected on every try and the method throws once the tries run out.
     */
    public void randomizeNoConsecutives(int count, String field) throws Exception {

        try {
            Table list = this.clone();
            boolean wrong = true;
            int colIndex = this.getColIndexFromHeader(field);
            // Upper bound on shuffles; each try counts down, and a failed try at zero throws.
            int tries = 1000000;
            // Shuffles a copy until no row has the same value in the field as each of the next
            // count rows. With count 2, rows whose values run A, A, A are rejected, but A, A, B
            // passes. Windows start at i from 0 up to size - count - 1.
            while (wrong) {
                tries--;
                // A table with no window of count + 1 rows passes as it is.
                wrong = false;
                list.randomize();
                for (int i = 0; i < list.size() - count; i++) {
                    // Assume the window starting at row i is a run of equal values until a row
                    // among the next count rows differs.
                    wrong = true;
                    for (int j = 0; j < count; j++) {
                        if (!list.table.get(i).get(colIndex).equals(list.table.get(i + 1 + j).get(colIndex))) {
                            wrong = false;
                            break;
                        }
                    }
                    if (wrong) {
                        break;
                    }
                }
                if (!wrong) {
                    // The accepted shuffle replaces the row list wholesale with the clone's list,
                    // so a list obtained earlier through getTable no longer tracks this table.
                    table = list.table;
                } else {
                    if (tries == 0) {
                        throw new Exception("Can't find a suitable randomization.");
                    }
                }
            }
        } catch (Exception ex) {
            // The table name is added to the message only when it is set and non-empty.
            if (getName() != null && getName().length() > 0) {
                throw new Exception(
                        "Table: " + getName() + "\n"
                                + "RandomizeNoConsecutives: "
                                + ex.getMessage());
            } else {
                throw new Exception(
                        "Table:\n"
                                + "RandomizeNoConsecutives: "
                                + ex.getMessage());
            }
        }
    }

    /**
     * Index of the last row, or -1 for an empty table.
     */
    public int getLastRow() {
        return size() - 1;
    }

    public List<String> getEmptyRow() {
        List<String> cols = new ArrayList<>();

        for (int col = 0; col < headers.size(); col++) {
            cols.add("");
        }

        return cols;
    }

    /**
     * Rejects a row whose length differs from the header count. An index at or past the end
     * appends; a negative index makes the insert throw, which is rethrown with the table name. The
     * given list is stored itself, not copied.
     */
    public void addRow(int index, List<String> row) throws Exception {

        try {
            if (headers.size() != row.size()) {
                throw new Exception("addRow:\n" + "length of headers and input isn't equal.");
            }

            if (index < size()) {
                table.add(index, row);
            } else {
                table.add(row);
            }

        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }

    }

    /**
     * Inserts a blank row with one empty cell per header, using the same index rule as addRow(int,
     * List): at or beyond the end it appends.
     */
    public void addRow(int index) throws Exception {

        try {

            if (index < size()) {
                table.add(index, getEmptyRow());
            } else {
                table.add(getEmptyRow());
            }

        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }

    }

    /**
     * Same length check as addRow, always at the end. The list is stored itself, which is why
     * clone passes copies.
     */
    public void appendRow(List<String> row) throws Exception {

        try {
            if (headers.size() != row.size()) {
                throw new Exception("addRow:\n" + "length of headers and input isn't equal.");
            }

            table.add(row);
        } catch (Exception ex) {
            throw new Exception(
                    "Table: " + getName() + "\n"
                            + ex.getMessage()
            );
        }
    }

    public void appendRow() throws Exception {

        try {
            table.add(getEmptyRow());
        } catch (Exception ex) {
            throw new Exception(
                    "Table: " + getName() + "\n"
                            + ex.getMessage()
            );
        }
    }

    /**
     * Adds a blank row, then a column for each key not yet among the headers, then sets each value
     * by key in that last row. New columns give every earlier row an empty cell. With headers [a]
     * and the map {b=1, a=2}, headers become [a, b] and the new row is [2, 1]. On failure the
     * blank row stays in the table.
     */
    public void appendRow(LinkedHashMap<String, String> row) throws Exception {

        try {
            appendRow();

            for (String header : row.keySet()) {

                if (!headersContains(header)) {
                    appendColumn(header);
                }
            }

            for (Map.Entry<String, String> entry : row.entrySet()) {

                setItem(size() - 1, entry.getKey(), entry.getValue());
            }

        } catch (Exception ex) {
            throw new Exception(
                    "Table: " + getName() + "\n"
                            + ex.getMessage()
            );
        }
    }

    public void addColumn(int index, String column) throws Exception {

        addColumn(index, column, "");
    }

    /**
     * Refuses a header already present. The header goes to index, or to the end when index is at
     * or past the header count, and every row gets value at the same position. The second check
     * runs against the enlarged header list and still sends each row to the matching slot: with
     * three headers and index 10, the header lands at position 3 and each row's value is appended.
     * A negative index makes the insert throw.
     */
    public void addColumn(int index, String column, String value) throws Exception {

        try {
            if (headers.indexOf(column) > -1) {
                throw new Exception(
                        "Table.addColumn: "
                                + getName()
                                + "\n"
                                + "Column already exists: " + column);
            }

            if (index < headers.size()) {
                headers.add(index, column);
            } else {
                headers.add(column);
            }

            for (int i = 0; i < table.size(); i++) {
                if (index < headers.size()) {
                    table.get(i).add(index, value);
                } else {
                    table.get(i).add(value);
                }
            }

        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * Shortcut for adding at the end, since addColumn places any index at or past the header count
     * there.
     */
    public void appendColumn(String column, String value) throws Exception {
        addColumn(headers.size(), column, value);
    }

    public void appendColumn(String column) throws Exception {
        addColumn(headers.size(), column, "");
    }

    public void addContentOverAllRows(LinkedHashMap<String, String> content) throws Exception {

        addContentOverAllRows(0, content);
    }


    /**
     * Adds one column per map entry, in the map's order, starting at index and moving one slot
     * right each time, with the entry's value in every row. With headers [a, b], index 1 and {x=1,
     * y=2}, headers become [a, x, y, b]. A duplicate name stops the loop with the earlier columns
     * already added.
     */
    public void addContentOverAllRows(int index, LinkedHashMap<String, String> content) throws Exception {
        try {

            for (Map.Entry<String, String> entry : content.entrySet()) {

                addColumn(index++, entry.getKey(), entry.getValue());
            }
        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * Inserts the new columns just before the named header; an unknown header gives -1, which the
     * first insert rejects.
     */
    public void addContentOverAllRows(String header, LinkedHashMap<String, String> content) throws Exception {

        int colIndex = getColIndexFromHeader(header);

        addContentOverAllRows(colIndex, content);
    }

    /**
     * Copies the first non-empty value found in the column into every row, overwriting the rest. A
     * column holding "", "x", "y" ends as "x", "x", "x". A column with no non-empty value,
     * including one in an empty table, throws.
     */
    public void extendContentOverAllRows(String colName) throws Exception {

        try {

            String value = "";

            int colIndex = getColIndexFromHeader(colName);

            if (colIndex == -1) {
                throw new Exception("extendContentOverAllRows:\n" + "Can't find column: " + colName);
            }

            for (int row = 0; row < table.size(); row++) {

                if (table.get(row).get(colIndex).length() > 0) {
                    value = table.get(row).get(colIndex);
                    break;
                }
            }

            if (value.length() == 0) {
                throw new Exception("extendContentOverAllRows:\n" + "Can't find value in column: " + colName);
            }

            for (int row = 0; row < table.size(); row++) {
                table.get(row).set(colIndex, value);
            }

        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * For every row whose source cell is non-empty, sets the target cell to value; rows with an
     * empty source cell keep their target unchanged. Both headers are checked before any row
     * changes.
     */
    public void populateColumnBasedOn(String srcHeader, String targetHeader, String value) throws Exception {

        int colSrcIndex = getColIndexFromHeader(srcHeader);
        int colTargetIndex = getColIndexFromHeader(targetHeader);

        if (colSrcIndex == -1) {
            throw new Exception("populateColumnBasedOn:\n" + "Can't find column: " + srcHeader);
        }

        if (colTargetIndex == -1) {
            throw new Exception("populateColumnBasedOn:\n" + "Can't find column: " + targetHeader);
        }

        for (int row = 0; row < table.size(); row++) {

            if (!table.get(row).get(colSrcIndex).isEmpty()) {
                table.get(row).set(colTargetIndex, value);
            }

        }
    }

    /**
     * A row counts as empty when every cell outside skipItems is an empty string; skipped columns
     * are not looked at. Skipping id, a row with id 5 and all other cells empty is removed.
     * Walking from the last row down keeps the indexes of rows not yet visited valid after a
     * removal. With null skipItems every column counts.
     */
    public void removeEmptyRows(List<String> skipItems) throws Exception {
        for (int row = table.size() - 1; row >= 0; row--) {
            boolean empty = true;
            for (int col = 0; col < headers.size(); col++) {
                if (skipItems == null || !skipItems.contains(headers.get(col))) {
                    if (!table.get(row).get(col).isEmpty()) {
                        empty = false;
                        break;
                    }
                }
            }
            if (empty) {
                removeRow(row);
            }
        }
    }

    public void removeEmptyRows() throws Exception {
        removeEmptyRows(null);
    }

    /**
     * Accepts 0 to size() - 1; anything else throws with the table name.
     */
    public void removeRow(int index) throws Exception {

        try {
            if (index < 0 || index >= table.size()) {
                throw new Exception(
                        "Table.deleteRow: "
                                + getName()
                                + "\n"
                                + "Index exceeds boundaries."
                );
            }

            table.remove(index);
        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * Cells are removed from every row before the header, so rows and headers stay aligned.
     * Indexes at or past the header count are rejected here.
     */
    public void removeColumn(int index) throws Exception {

        try {
            if (index >= headers.size()) {
                throw new Exception(
                        "Table.deleteColumn: "
                                + getName()
                                + "\n"
                                + "Index exceeds number of columns."
                );
            }

            for (int i = 0; i < table.size(); i++) {
                table.get(i).remove(index);
            }

            headers.remove(index);

        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    public void removeColumn(String colName) throws Exception {
        int index = headers.indexOf(colName);

        if (index == -1) {
            throw new Exception(
                    "Table.deleteColumn: "
                            + getName()
                            + "\n"
                            + "Can't find column: " + colName
            );
        }

        removeColumn(index);

    }

    /**
     * Names are removed in list order; an unknown name throws and leaves earlier removals in
     * place.
     */
    public void removeColumns(List<String> cols) throws Exception {

        for (String s : cols) {
            removeColumn(s);
        }
    }

    /**
     * Removes every header not named in cols, so names in cols that are absent are ignored. The
     * remaining columns keep their existing order, not the order of cols.
     */
    public void keepColumns(List<String> cols) throws Exception {
        List<String> toRemove = new ArrayList<>(headers);

        toRemove.removeAll(cols);

        removeColumns(toRemove);
    }

    /**
     * Returns the column's cells in row order as a new list.
     */
    public List<String> getColumn(String col) {
        List<String> colList = new ArrayList<>();

        int colIndex = getColIndexFromHeader(col);

        for (int row = 0; row < table.size(); row++) {
            colList.add(table.get(row).get(colIndex));
        }

        return colList;
    }

    /**
     * Takes the new name first. Only the first header equal to oldName changes, and row cells are
     * untouched since they are matched by position.
     */
    public void renameColumn(String newName, String oldName) throws Exception {

        try {
            if (oldName.length() == 0 || newName.length() == 0) {
                throw new Exception("renameColumn:\n" + "One or more inputs are empty.");
            }

            if (!headers.contains(oldName)) {
                throw new Exception("renameColumn:\n" + "Can't find column name: " + oldName);
            }

            headers.set(headers.indexOf(oldName), newName);

        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * Appends col2's text to col1's in every row, then drops col2, so "ab" and "cd" give "abcd".
     * When col1 does not exist, col2 is just renamed to col1. col2 must exist in both cases.
     */
    public void mergeColumns(String col1, String col2) throws Exception {

        try {
            int c2 = getColIndexFromHeader(col2);

            if (c2 == -1) {
                throw new Exception("mergeColumns\n" + "Can't find header: " + col2);
            }

            int c1 = getColIndexFromHeader(col1);

            if (c1 == -1) {
                renameColumn(col1, col2);
                return;
            }

            for (int row = 0; row < table.size(); row++) {
                table.get(row).set(c1, table.get(row).get(c1) + table.get(row).get(c2));
            }

            // Removal comes after the loop so both indexes stay valid while cells are joined.
            removeColumn(c2);
        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * Headers become the ordered union: this table's names first, then new names from newTable.
     * Rows from newTable are appended as the same list objects in their own cell order; they are
     * not rearranged to match the merged headers.
     */
    public void concat(Table newTable) {

        Set<String> newHeaders = new LinkedHashSet<>(headers);
        newHeaders.addAll(newTable.headers);

        headers = new ArrayList<>(newHeaders);

        table.addAll(newTable.getTable());
    }

    /**
     * Keeps only headers also found in newTable and only rows equal, cell by cell, to some row of
     * newTable. Cells of the kept rows are not reduced to the kept headers.
     */
    public void distinct(Table newTable) {

        headers.retainAll(newTable.headers);
        table.retainAll(newTable.table);

    }

    /**
     * Upper bounds of row and column are checked here, and the cell is replaced in the live row
     * list.
     */
    public void setItem(int row, int col, String value) throws Exception {

        try {
            if (row >= table.size()) {
                throw new Exception(
                        "Table.setItem: "
                                + getName()
                                + "\n"
                                + "Row index exceeds number of rows."
                );
            }

            if (col >= headers.size()) {
                throw new Exception(
                        "Table.setItem: "
                                + getName()
                                + "\n"
                                + "Col index exceeds number of columns."
                );
            }

            table.get(row).set(col, value);

        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * An unknown header gives index -1, and the set call then throws, which is rethrown with the
     * table name.
     */
    public void setItem(int row, String header, String value) throws Exception {

        int colIndex = getColIndexFromHeader(header);

        setItem(row, colIndex, value);
    }

    /**
     * Both indexes are checked against 0 and the current sizes before the cell is read.
     */
    public String getItem(int row, int col) throws Exception {

        try {
            if (row < 0 || row >= table.size()) {
                throw new Exception(
                        "Table.setItem: "
                                + getName()
                                + "\n"
                                + "Row index exceeds boundaries."
                );
            }

            if (col < 0 || col >= headers.size()) {
                throw new Exception(
                        "Table.setItem: "
                                + getName()
                                + "\n"
                                + "Col index exceeds boundaries."
                );
            }

            return table.get(row).get(col);
        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    public String getItem(int row, String col) throws Exception {

        return getItem(row, getColIndexFromHeader(col));
    }

    /**
     * Returns the stored row list, not a copy, so changes to it change the table.
     */
    public List<String> getRow(int row) throws Exception {

        try {
            if (row < 0 || row >= table.size()) {
                throw new Exception("Table.getRow\n" + "Row exceeds boundaries.");
            }

            return table.get(row);
        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * Maps each header to its cell in header order. When two headers share a name, the later cell
     * wins while the key keeps its first position.
     */
    public LinkedHashMap<String, String> getRowAsDict(int row) throws Exception {

        try {
            if (row < 0 || row >= table.size()) {
                throw new Exception("Table.getRow\n" + "Row exceeds boundaries.");
            }

            LinkedHashMap<String, String> map = new LinkedHashMap<>();

            for (int i = 0; i < headers.size(); i++) {
                map.put(headers.get(i), table.get(row).get(i));
            }

            return map;
        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * Operators are tried in array order, so two-character ones win over their one-character
     * prefixes: " >= 10 " gives [">=", "10"], not [">", "= 10"]. Text before the operator is
     * dropped, so "x<3" gives ["<", "3"]. Returns null when no operator occurs.
     */
    public String[] splitCommand(String command) {
        String[] options = {"<=", ">=", "<>", "<", ">", "="};

        command = command.trim();

        for (int i = 0; i < options.length; i++) {
            int index = command.indexOf(options[i]);
            if (index > -1) {
                return new String[]{options[i], command.substring(index + options[i].length()).trim()};
            }
        }

        return null;
    }

    /**
     * Copies rows from fromRow up to but not including toRow into a new table with a copy of the
     * headers, so subList(2, 5) takes rows 2, 3 and 4. The row lists themselves are shared with
     * this table. A row outside the table throws.
     */
    public Table subList(int fromRow, int toRow) throws Exception {

        try {
            Table newTable = new Table(new ArrayList<>(headers));

            for (int row = fromRow; row < toRow; row++) {

                newTable.appendRow(getRow(row));
            }

            return newTable;
        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    /**
     * Without an operator, rows whose cell equals the untrimmed command are kept. = and <> compare
     * text; <, >, <= and >= parse both sides as int, so a non-integer cell or operand throws. With
     * ">= 10", cells 9, 10 and 12 keep the rows holding 10 and 12. Matching rows are shared with
     * this table, not copied.
     */
    public Table getRowsWhere(String header, String command) throws Exception {

        try {
            String[] commands = splitCommand(command);

            int col = getColIndexFromHeader(header);

            if (col == -1) {
                throw new Exception("getRowsWhere\n" + "Can't find header: " + header);
            }

            Table newTable = new Table(new ArrayList<>(headers));

            for (int row = 0; row < table.size(); row++) {

                if (commands == null) {
                    if (table.get(row).get(col).equals(command)) {
                        newTable.appendRow(table.get(row));
                    }
                } else {
                    boolean add = false;

                    switch (commands[0]) {
                        case "=":
                            add = table.get(row).get(col).equals((commands[1]));
                            break;
                        case "<>":
                            add = !table.get(row).get(col).equals((commands[1]));
                            break;
                        case "<":
                        case ">":
                        case "<=":
                        case ">=":
                            int value = Integer.parseInt(commands[1]);
                            switch (commands[0]) {
                                case "<": {
                                    add = Integer.parseInt(table.get(row).get(col)) < value;
                                    break;
                                }
                                case ">": {
                                    add = Integer.parseInt(table.get(row).get(col)) > value;
                                    break;
                                }
                                case "<=": {
                                    add = Integer.parseInt(table.get(row).get(col)) <= value;
                                    break;
                                }
                                case ">=": {
                                    add = Integer.parseInt(table.get(row).get(col)) >= value;
                                    break;
                                }
                            }
                            break;

                    }
                    if (add) {
                        newTable.appendRow(table.get(row));
                    }
                }
            }

            return newTable;
        } catch (Exception ex) {
            throw new Exception("Table: " + getName() + "\n"
                    + ex.getMessage()
            );
        }
    }

    public int getRowCount() {
        return table.size();
    }

    public int getColCount() {
        return headers.size();
    }

    /**
     * Same as getRowCount: the number of rows, headers excluded.
     */
    public int size() {
        return table.size();
    }

    /**
     * Empties rows and headers but keeps the list objects, so lists obtained earlier through
     * getTable or getHeaders become empty too.
     */
    public void clear() {
        table.clear();
        headers.clear();
    }


}
