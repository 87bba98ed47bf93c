/*
 * Counts how often each stimulus file appears in the tab-separated results file at
 * Results.resultPath, and writes the tally to a file beside it with a .tst extension.
 * createUsedStimuli reads the first line as headers and counts non-empty cells under columns whose
 * header ends in .picture or .sound. It then passes sorted rows to save, which writes one header
 * line and then one line per map value.
 */
package cyvavo.engine.Test;

import cyvavo.engine.Results;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class Test {

	public void createUsedStimuli() throws Exception {
		BufferedReader reader = null;
		try {
			String path = Results.resultPath;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
			String line;
			String items[];
			String headers[] = null;

			// Sorted map from stimulus path to occurrence count; a path repeated across rows or
			// across several stimulus columns adds up to one total.
			TreeMap<String, Integer> data = new TreeMap<String, Integer>();
			while ((line=reader.readLine()) != null) {
				items = line.split("\t");
				if (headers == null)
					headers = items;
				else {
					for (int i=0; i<items.length; i++) {
						if (headers[i].endsWith(".picture") || headers[i].endsWith(".sound")) {
							if (items[i].length() == 0)
								continue;
							if (data.containsKey(items[i]))
								data.put(items[i], data.get(items[i])+1);
							else
								data.put(items[i], 1);
						}
					}
				}
			}
			TreeMap<String, String> dataStr = new TreeMap<String, String>();
			for (Map.Entry<String, Integer> entry : data.entrySet()) {
				// Backslashes become slashes before the directory is cut off, so "img\\cat.png"
				// and "img/cat.png" both give the file name "cat.png"; the key itself keeps its
				// original form.
				String stimPath = entry.getKey().replace("\\", "/");
				int index = stimPath.lastIndexOf("/");
				if (index >= 0)
					stimPath = stimPath.substring(index+1);
				String s = entry.getKey() + "\t" + stimPath + "\t" + String.valueOf(entry.getValue());
				dataStr.put(entry.getKey(), s);
			}
			
			// Nothing is written when no stimulus cell was found; otherwise the extension is
			// swapped, e.g. "run1.txt" becomes "run1.tst".
			if (data.size() > 0)
				save(path.substring(0, path.lastIndexOf(".")) + ".tst", dataStr, new String[]{"StimPath", "Stimuli", "Count"});
		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	public void save(String path, TreeMap<String, String> data, String headers[]) throws Exception {
		try {
			String resultPath = Results.resultPath;
			// An empty path falls back to the results file itself.
			if (path.length() > 0)
				resultPath = path;
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(resultPath), StandardCharsets.UTF_8);
			for (int i=0; i<headers.length; i++) {
				if (i>0)
					writer.write("\t");
				writer.write(headers[i]);
			}			
			writer.write("\n");
			for (Map.Entry<String, String> entry : data.entrySet()) {
				writer.write(entry.getValue());
				writer.write("\n");
			}
			writer.close();
		} catch (Exception ex) {
			// Any failure while writing is rethrown with the target path in the message.
			throw new Exception("Test file:" + "\n" + path + "\n" + ex.getMessage());
		}
	}

}
