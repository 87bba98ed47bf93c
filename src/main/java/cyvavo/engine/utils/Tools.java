/*
 * Static helpers used across the engine: substring and modulo arithmetic, in-place array shuffles,
 * number parsing with fallbacks, regex-based tag extraction, list filtering, and line-based file
 * access under a "stimuli/" folder. loadInstr reads a file through loadList and hands the joined
 * lines to extractAllTags with "<!" as the tag opener. getSelfPacedString builds masked sentences
 * through repeat. asyncSleepEndPage changes a Page's status from a separate thread after a delay.
 * Apart from the arrays and lists passed in, the methods share no state.
 */
package cyvavo.engine.utils;

import cyvavo.engine.controls.Page;
import cyvavo.engine.io.BomInputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {

    // Get the left part of string by count number of characters.
    public static String left(String src, int count){
        // A positive count keeps the first count characters; zero or a negative count drops that
        // many from the end instead, e.g. left("abcde", -2) gives "abc" and left("abcde", 0) gives
        // "abcde". A count beyond the length throws StringIndexOutOfBoundsException.
        if (count>0) {
            return src.substring(0, count);
        }
        else {
            return src.substring(0, src.length()+count);
        }
    }

    // Get the right part of string by count number of characters.
    public static String right(String src, int count){
        // For example, right("abcde", 2) gives "de"; a count larger than the length throws.
        return src.substring(src.length()-count);
    }

    /**
     * Null-aware equality: two nulls are equal, and a null first argument against a non-null one
     * is not; otherwise the answer comes from val1.equals(val2).
     */
    public static boolean equals(Object val1,Object val2){
        if ((val1 == null) && (val2 == null))
        {//If val1 is null && val2 is null, return true
            return true;
        }
        if (val1 == null)
        {
            return false;
        }
        return val1.equals(val2);
    }

    /**
     * Rules tools methods
     */
    public static boolean modEquals(int value, int mod_value, int eqValue)
    {
        // Java's % keeps the sign of the dividend, so modEquals(-3, 2, 1) is false because -3 % 2
        // is -1; a mod_value of 0 throws ArithmeticException.
        if (value%mod_value == eqValue)
        {
            return true;
        }
        return false;
    }

    public static boolean modEquals(String value, int mod_value, int eqValue)
    {
        // Non-numeric text throws NumberFormatException from Integer.valueOf.
        if (Integer.valueOf(value)%mod_value == eqValue)
        {
            return true;
        }
        return false;
    }

    public static int mod(int arg1,int arg2)
    {
        return arg1%arg2;
    }

    public static int mod(String arg1,int arg2)
    {
        return Integer.valueOf(arg1)%arg2;
    }

    // 1-based modulo: values 1..arg2 map onto themselves, then wrap around to 1.
    public static int mod2(String arg1,int arg2)
    {
        // Worked values: mod2("7", 3) is (6 % 3) + 1 = 1, and mod2("3", 3) is 3; an input of "0"
        // gives (-1 % 3) + 1 = 0 because the remainder keeps the sign.
        return ((Integer.valueOf(arg1)-1)%arg2)+1;
    }

    /**
     * Fisher--Yates shuffle
     * Randomizes the elements of an array.
     */
    static public int[] randomizeArray(int[] array) {
        // The array is shuffled in place and the same reference is returned. Each j is drawn from
        // 0..i as i counts down, so every ordering is equally likely.
        Random rand = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            int tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
        return array;
    }

    /**
     * Same in-place shuffle as the int version, applied to string references.
     */
    static public String[] randomizeArray(String[] array) {
        Random rand = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            String tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
        return array;
    }

    /**
     * Get random number
     * */
    public static int getRandomNumber(int min, int max)
    {
        // Both bounds are inclusive: Math.random() is in [0,1), so the floor ranges over
        // 0..max-min. For example, min 3 and max 5 yield 3, 4 or 5.
        return (int) Math.floor(Math.random() * (max - min + 1)) + min;
    }

    //Reverse string
    public static String reverseString (String s)
    {
        StringBuffer sBuf = new StringBuffer(s);
        return sBuf.reverse().toString();
    }

    public static int getLength(Object s)
    {
        // Arrays and String match only by exact class, while List matches any implementation.
        // Every other type, such as Integer[] or a Map, yields -1, and a null argument throws
        // NullPointerException.
        if (s.getClass() == String.class)
        {
            return ((String)s).length();
        }
        else if (s.getClass() == String[].class)
        {
            return ((String[])s).length;
        }
        else if (s.getClass() == int[].class)
        {
            return ((int[])s).length;
        }
        else if (s.getClass() == double[].class)
        {
            return ((double[])s).length;
        }
        else if (s.getClass() ==long[].class)
        {
            return ((long[])s).length;
        }
        else if (List.class.isInstance(s))
        {
            return ((List)s).size();
        }
        return -1;
    }

    public static String getError(Exception ex)
    {
        if (ex==null)
        {
            return null;
        }

        // The message is preferred; when it is null, toString supplies at least the exception's
        // class name.
        if (ex.getMessage() != null)
        {
            return ex.getMessage();
        }

        return ex.toString();
    }

    public static int stringToInt(String value)
    {
        return Integer.valueOf(value);
    }

    public static double stringToDouble(String value)
    {
        return Double.valueOf(value);
    }

    public static int stringToInt(String value, int defaultVal)
    {
        return Tools.tryParse(value, defaultVal);
    }

    public static double stringToDouble(String value, double defaultVal)
    {
        return Tools.tryParse(value, defaultVal);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a null value also returns
     * defaultVal.
     */
    public static int tryParse(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    public static double tryParse(String value, double defaultVal) {
        try {
            // Double.parseDouble throws NullPointerException for null, which this catch does not
            // handle.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * This and the other arrayList helpers act on the list passed in and return the same
     * reference, so the results can be used inside expressions.
     */
    public  static <T> ArrayList<T> arrayListClear(ArrayList<T> list)
    {
        list.clear();
        return list;
    }

    public  static <T> ArrayList<T> arrayListAdd(ArrayList<T> list,T item)
    {
        list.add(item);
        return list;
    }

    public  static <T> boolean arrayListEquals(ArrayList<T> list1,ArrayList<T> list2)
    {
        return list1.equals(list2);
    }

    public  static <T> int arrayListSize(ArrayList<T> list1)
    {
        return list1.size();
    }

    public  static <T> T arrayListGetItem(ArrayList<T> list1, int index)
    {
        return list1.get(index);
    }

    public static void asyncSleepEndPage(final Page page, int ms) {
        // Returns at once. The status changes on the executor's thread after ms milliseconds, and
        // each call creates its own executor, whose thread ends after the task.
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
        exec.schedule(new Runnable() {
            @Override
            public void run() {
                page.status = Page.Status.ENDED;
            }
        }, ms, TimeUnit.MILLISECONDS);
        // Shutting down does not cancel the pending task, because the executor's default policy
        // still runs delayed tasks that were already queued; only then does its thread end.
        exec.shutdown();
    }

    public static String capitalizeFirstChar(String inStr) {
        // The rest of the string is lowered, so "hELLO" becomes "Hello"; an empty string throws.
        return inStr.substring(0, 1).toUpperCase() + inStr.substring(1).toLowerCase();
    }

    public static ArrayList<String> extractBetweenTags(String tagStart, String tagEnd, String str) {
        return extractBetweenTags(tagStart, tagEnd, str, true);
    }

    public static ArrayList<String> extractBetweenTags(String tagStart, String tagEnd, String str, boolean removeTags) {
        ArrayList<String> found = new ArrayList<String>();
        // Both tags are inserted into the regex unescaped, so metacharacters in them act as
        // pattern syntax. The reluctant .+? with DOTALL takes the shortest span, even across
        // lines, and needs at least one character between the tags. For example,
        // "<b>x</b><b>y</b>" with "<b>" and "</b>" yields "x" and "y".
        Pattern expr = Pattern.compile(String.format("%s.+?%s", tagStart, tagEnd), Pattern.DOTALL);

        //Source matcher
        Matcher match = expr.matcher(str);

        //Iterate all matches.
        while (match.find()) {
            if (removeTags) {
                // Trimming goes by the lengths of the tag strings, so it only removes the tags
                // cleanly when each matched literally.
                found.add(match.group().substring(tagStart.length(), match.group().length() - tagEnd.length()));
            } else {
                found.add(match.group());
            }
        }
        return found;
    }

    public static Map<String, String> extractAllTags(String str) {
        return extractAllTags(str, "<");
    }

    public static Map<String, String> extractAllTags(String str, String tagStart) {
        Map<String, String> found = new HashMap<>();
        // The first character of tagStart is backslash-escaped. A block is an opening line
        // tagStart+name+">", then the body, then a line starting with tagStart and ending in ">".
        // For example, with "<!", the text "<!intro>\nHello\n<!/intro>" maps "intro" to "Hello".
        Pattern expr = Pattern.compile(String.format("(?m)\\%1$s(.*?)\\>\n(.*?)\n\\%1$s.*?\\>", tagStart), Pattern.DOTALL);
        Matcher match = expr.matcher(str);
        while (match.find()) {
            if (match.groupCount() > 1) {
                // A literal backslash-n in the body becomes a real line break, so one stored line
                // can carry several. A repeated tag name overwrites the earlier entry.
                found.put(match.group(1), match.group(2).replace("\\n", "\n"));
            }
        }
        return found;
    }

    public static ArrayList<String> extractBetweenTags(String tagStart, String tagEnd, List<String> str, boolean removeTags) {
        // Joining with line breaks lets one match span several list entries.
        return extractBetweenTags(tagStart, tagEnd, String.join("\n", str), removeTags);
    }

    public static ArrayList<String> extractBetween(String separator, String str) {
        // The empty case is handled apart because "".split returns one empty element. The
        // separator is a regex.
        if (str.length() == 0)
            return new ArrayList<>();
        else
            return new ArrayList<>(Arrays.asList(str.split(separator)));
    }

    public static String removeQuotes(String s) {
        // The length must exceed 2, so a string of just two quote characters is returned
        // unchanged.
        if (s.length() > 2) {
            if (s.charAt(0) == '\"' && s.charAt(s.length() - 1) == '\"')
                return s.substring(1, s.length() - 1);
        }

        return s;
    }

    // Randomize list

    public static ArrayList<LinkedHashMap<String, String>> getRandomizedList(ArrayList<LinkedHashMap<String, String>> srcList) {
        ArrayList<LinkedHashMap<String, String>> destList = new ArrayList<>();

        // Each map is copied, so the shuffled result can be edited without touching the source
        // maps, and the source list keeps its order.
        for (int i = 0; i < srcList.size(); i++)
            destList.add(new LinkedHashMap<>(srcList.get(i)));

        Collections.shuffle(destList);

        return destList;
    }

    public static List<LinkedHashMap<String, String>> getSubList(List<LinkedHashMap<String, String>> srcList, String key, String value) {
        List<LinkedHashMap<String, String>> list = new ArrayList<>();

        for (int i = 0; i < srcList.size(); i++) {
            // A map lacking key yields null here and throws NullPointerException. Matching maps
            // are added by reference, not copied.
            if (srcList.get(i).get(key).equals(value))
                list.add(srcList.get(i));
        }

        return list;
    }

    /**
     * Unlike the other helpers this is an instance method. Values keep first-seen order, and
     * list.contains makes the scan quadratic in the number of maps.
     */
    public ArrayList<String> getDistinctItems(ArrayList<LinkedHashMap<String, String>> srcList, String key) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < srcList.size(); i++) {
            if (srcList.get(i).containsKey(key)) {
                if (!list.contains(srcList.get(i).get(key)))
                    list.add(srcList.get(i).get(key));
            }
        }
        return list;
    }

    // Additional file input methods

    public static Map<String, String> loadInstr(String path) throws Exception {
        // loadList resolves the name under "stimuli/".
        ArrayList<String> lines = loadList(path);

        return extractAllTags(String.join("\n", lines), "<!");
    }

    //UTF-8 Byte Order Mark
    public static ArrayList<String> loadListBOM(String path) throws Exception {
        BufferedReader text = null;
        InputStream stream = null;
        BomInputStream bis = null;
        try {
            ArrayList<String> lines = new ArrayList<String>();

            // Unlike loadList, the path is used as given, without the "stimuli/" prefix; lines are
            // decoded as UTF-8 from the stream returned by skipBom.
            stream = new FileInputStream(path);
            bis = new BomInputStream(stream);

            text = new BufferedReader(new InputStreamReader(bis.skipBom(), "UTF-8"));

            String s;

            while ((s = text.readLine()) != null) {
                lines.add(s);
            }

            return lines;
        } finally {
            // Each close is guarded because an exception can leave later objects unassigned; they
            // are closed in reverse order of opening.
            if (text != null)
                text.close();

            if (bis != null)
                bis.close();

            if (stream != null)
                stream.close();
        }
    }


    public static ArrayList<String> loadList(String fileName) throws IOException {
        return readList(fileName);
    }

    public static ArrayList<String> readList(String fileName)
            throws IOException {
        // The path is relative to the working directory. Bytes that are not valid UTF-8 make
        // readAllLines throw an IOException.
        fileName = "stimuli/" + fileName;
        return new ArrayList<>(Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8));
	}

	public static void writeList(String fileName, List<String> list) 
	throws IOException {
		fileName = "stimuli/" + fileName;
	    // With no open options, Files.write creates the file or truncates an existing one.
	    Files.write(Paths.get(fileName), list, StandardCharsets.UTF_8);
	}

    /**
     * getDateTime
     */
    public static String getDateTime() {
        // Zero-padded fields joined by underscores, with no colons or spaces, so the result can be
        // used in file names.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd__HH_mm_ss"));
    }

    /**
     * Self paced scoring functions
     * Get back filler words.
     * */
    public static String repeat(String s, int count)
    {
        // A count of 0 gives an empty string; a negative count makes Collections.nCopies throw
        // IllegalArgumentException.
        return String.join("", Collections.nCopies(count, s));
    }

    /**
     * Only the word at index pressCount is shown; every other word becomes blank repeated once per
     * character. For example, ["The","cat"] with pressCount 1 and blank "_" gives "___ cat ",
     * always with a trailing space. A pressCount outside the list masks every word.
     */
    public static String getSelfPacedString(List<String>sentence, int pressCount, String blank)
    {
        String s = "";
        for (int i = 0; i < sentence.size(); i++)
        {
            if (i == pressCount)
            {
                s += sentence.get(i) + " ";
            }
            else
            {
                s += Tools.repeat(blank, sentence.get(i).length())+ " ";
            }
        }
        return s;
    }
}
