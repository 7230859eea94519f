/*
 * Turns a server JSON reply with message, code and action fields into a pass/fail result and a
 * message shown to the user through bf.say. parseResponse reads the fields, checkServerCode
 * records the numeric code and picks a branch, and showCodeMessage picks the text by code and
 * action. The last code is kept so callers can later ask whether it counts as fatal.
 */
package com.alpha.legkogotovit.tools;

import com.alpha.legkogotovit.core.BaseFuncExtended;

import org.json.JSONObject;

public class ServerResponseCodes {

	public static String RECPONSE_COLUMN_MESSAGE = "message";
	public static String RECPONSE_COLUMN_CODE = "code";
	public static String RECPONSE_COLUMN_ACTION = "action";

	private String[] addComment = {
			"Вам запрещенно добавлять комментарии еще ", // 403
			"Вам запрещенно комментировать рецепты", // 503
			"Ваш комментарий успешно добавлен" // 200
	};
	private String[] commentSpamControl = {
		"Комментарий помечен как спам"	
	};
	
	private boolean state = false;
	private int lastErrorCode = 0;
	private int[] FATAL_ERRORS_CODES = {404, 503};
	
	BaseFuncExtended bf;

	public ServerResponseCodes(BaseFuncExtended bFunc) {
		bf = bFunc;
	}

	/**
	 * Only 200 returns true. Every other code returns false, and codes outside the six listed here
	 * show nothing. A non-numeric code makes parseInt throw before any branch runs.
	 */
	public boolean checkServerCode(String code, String action, String message) {
		boolean result = false;
		lastErrorCode = Integer.parseInt(code);
	
			if (code.equals("200")) {
				result = true;
				showCodeMessage(200, action, message);
			} else if (code.equals("403")) {
				showCodeMessage(403, action, message);
			} else if (code.equals("503")) {
				showCodeMessage(503, action, message);
			} else if (code.equals("206")) {
				showCodeMessage(206, action, message);
			} else if (code.equals("401")) {
				showCodeMessage(401, action, message);
			} else if (code.equals("404")) {
				showCodeMessage(404, action, message);
			} 
	
		return result;
	}

	private void showCodeMessage(int code, String action, String message) {
		switch (code) {
		case 404:
			if(action.equals("kill.com.alpha.legkogotovit.enable.cache")){
				bf.putToSettings("kill.com.alpha.legkogotovit.enable.cache", true);
				state = false;
			}
			break;
		case 206:
			if (action.equals("addComment") && bf != null) {
				bf.say(message);
			} else if(action.equals("commentSpamControl")){
				bf.say(message);
			}
			
			break;
		case 200:
			if (action.equals("addComment") && bf != null) {
				bf.say(addComment[2]);
			} else if(action.equals("commentSpamControl")){
				bf.say(commentSpamControl[0]);
			}
			break;
		case 403:
			if (action.equals("addComment") && bf != null) {
				// For this case the message field carries a number, which is parsed and shown with
				// a day or minute word. A non-numeric message throws NumberFormatException.
				bf.say(addComment[0] + getDayByInt(Integer.parseInt(message)));
			}
			break;
		case 503:
			if (action.equals("addComment") && bf != null) {
				bf.say(addComment[1]);
			}
			break;
		case 401:
			if (action.equals("silent_error")) {
				state = false;
				bf.say(message);
			}
			break;
		}
	}

	/**
	 * Picks the Russian noun form for the number: 1 takes the singular, 2 to 4 the few form and 5
	 * to 20 the many form, e.g. 3 gives "3 дня". Negatives are shown as positive minutes, and 0 or
	 * anything above 20 yields an empty string.
	 */
	private String getDayByInt(int num) {
		String result = "";
		if (num == 1) {
			result = num + " день";
		} else if (num > 1 && num < 5) {
			result = num + " дня";
		} else if (num > 4 && num < 21) {
			result = num + " дней";
		} else if (num < 0) {
			result = (num * -1) + " мин.";
		}
		return result;
	}

	public boolean getJudgment() {
		return state;
	}

	/**
	 * Any parse failure, such as invalid JSON or a missing field, is only printed and leaves the
	 * result true.
	 */
	public boolean parseResponse(String json) {
		boolean result = true;
		
		try {
			JSONObject responseResult = new JSONObject(json);
			String message = responseResult.getString(RECPONSE_COLUMN_MESSAGE);
			String code = responseResult.getString(RECPONSE_COLUMN_CODE);
			String action = responseResult.getString(RECPONSE_COLUMN_ACTION);
			result = checkServerCode(code, action, message);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	
		return result;
	}
	public int getLastErrorCode(){
		return lastErrorCode;
	}
	public boolean isFatalError(){
		for (int i = 0; i < FATAL_ERRORS_CODES.length; i++) {
			if(lastErrorCode == FATAL_ERRORS_CODES[i] ){
				return true;
			}
		}
		return false;
	}

}
