/*
 * Holds the question records for a user input dialog plus a static map of answers shared across
 * the program. Records come either as a ready map or parsed from a bracketed string. showDialog
 * builds a UserDataDialog, which fills the static map that getItem then reads.
 */
package cyvavo.engine.userdata;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class UserData {

	public LinkedHashMap<String, UserInfoRec> userInfo;
	public static LinkedHashMap<String, String> userData = new LinkedHashMap<String, String>();
	JFrame parent;

	public UserData(LinkedHashMap<String, UserInfoRec> userInfo) {
		super();
		this.userInfo = userInfo;
	}

	public UserData(LinkedHashMap<String, UserInfoRec> userInfo, JFrame parent) {
		this(userInfo);
		this.parent = parent;
	}

	public UserDataDialog.DialogResult showDialog() {
		UserDataDialog userDataDialog = new UserDataDialog(this, this.parent);
		return userDataDialog.showDialog();
	}

	public UserData(String infoRecStr) throws Exception {
		this.userInfo = new LinkedHashMap<String, UserInfoRec>();
		// each record is enclosed in square brackets
		Pattern pattern = Pattern.compile("(\\[[^\\]]+\\])");
		Matcher m = pattern.matcher(infoRecStr);
		while (m.find()) {
			UserInfoRec uir = new UserInfoRec();
			// The brackets are stripped before parsing, so "[a][b]" yields two records with inner
			// texts a and b; a repeated variable replaces the earlier record but keeps its first
			// position.
			uir.setRecordFromString(m.group(1).substring(1, m.group(1).length() - 1));
			this.userInfo.put(uir.variable, uir);
		}
	}

	public static void clear() {
		UserData.userData.clear();
	}
	
	public static void setItem(String key, String value) {
		UserData.userData.put(key, value);
	}

	public static String getItem(String key) throws Exception {
		// containsKey separates a missing key, which throws, from a key stored with a null value.
		if (UserData.userData.containsKey(key)) {
			return UserData.userData.get(key);
		} else {
			throw new Exception("Key doesn`t exists: " + key);
		}
	}
}
