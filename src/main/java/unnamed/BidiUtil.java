/*
 * Reorders a line for right-to-left display. reorder passes a StringBuffer to reorderBuffer, which
 * takes words off the front with nextWord, deletes each one after use, and fills a char array of
 * the input's length from its last slot backward. A word with a character in the range 1488 to
 * 1514 (tested by containsHebrew) is copied in order, so it comes out reversed. Other words wait
 * on a stack and are written back to front, so their letters keep reading order. Example: "ab cd",
 * with cd in that range, becomes "dc ab".
 */
package unnamed;

import java.util.Vector;

public final class BidiUtil {
	
	private static char[] he = {
		(char) 1488, (char) 1489, (char) 1490, (char) 1491, (char) 1492, (char) 1493, (char) 1494, (char) 1495, (char) 1496, (char) 1497,
		(char) 1498, (char) 1499, (char) 1500, (char) 1501, (char) 1502, (char) 1503, (char) 1504, (char) 1505, (char) 1506, (char) 1507,
		(char) 1508, (char) 1509, (char) 1510, (char) 1511, (char) 1512, (char) 1513, (char) 1514 };
	
	private static StringBuffer copyBuffer(final StringBuffer pBuffer) {
		StringBuffer found = new StringBuffer(""); 
		char[] charArray = pBuffer.toString().toCharArray();
		for(int i = 0; i < charArray.length; i++) {
			found.append(charArray[i]);
		}
		return found;
	}
	
	public static String reorder(String input) {
		return reorderBuffer(new StringBuffer(input)).toString();
	}
	
	private static StringBuffer reorderBuffer(final StringBuffer input) {
		final char[] outputC = new char[input.length()];
		Vector stack = new Vector();
		int bufferOutIndex = outputC.length - 1;
		StringBuffer wordx;
		boolean hasHe = false;
		if (input != null) {						//reorder the input when it contains Hebrew words
			while ((wordx = nextWord(input)) != null) { //get the next word from the string
				hasHe = containsHebrew(wordx); //if the word contains he letters
				if (!hasHe) { 						// a word without he letters
					stack.addElement(wordx.toString()); //save it on a stack and step forward
				} else {
					while (stack.size() > 0) {
						final String item = (String) stack.lastElement();
						for (int i = item.length() - 1; i >= 0; i--) {
							// Spaces (char 32) inside a stacked word are skipped; a single
							// separator is written after the whole word instead, if a slot is
							// left.
							if (item.charAt(i) != 32) {
								outputC[bufferOutIndex] = item.charAt(i);
								bufferOutIndex--;
							}
						}
						if (bufferOutIndex >= 0) {
							outputC[bufferOutIndex] = ' ';
							bufferOutIndex--;
						}
						stack.removeElement(stack.lastElement());
					}
					// For the last word, nextWord returns the input buffer itself, so the
					// characters are read from a separate copy before input.delete runs.
					wordx = copyBuffer(wordx);
					for (int j = 0; j < wordx.length(); j++) {
						outputC[bufferOutIndex] = wordx.charAt(j);
						bufferOutIndex--;
					}
				}
				input.delete(0, wordx.length());
			}
			while (stack.size() > 0) {
				final String item = (String) stack.lastElement();
				for (int i = item.length() - 1; i >= 0; i--) {
					if (item.charAt(i) != 32) {
						outputC[bufferOutIndex] = item.charAt(i);
						bufferOutIndex--;
					}
				}
				// Because of the size() > 1 test, no separator is written to the left of the final
				// word popped, which is the earliest one in the input.
				if (bufferOutIndex >= 0 && stack.size() > 1) {
					outputC[bufferOutIndex] = ' ';
					bufferOutIndex--;
				}
				stack.removeElement(stack.lastElement());
			}
		}
		return new StringBuffer(new String(outputC));
	}
	
	private static boolean containsHebrew(final StringBuffer input) {
		for (int index = 0; index < input.length(); index++) {
			if (input.charAt(index) >= 1488 && input.charAt(index) <= 1514) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the text up to and including the first space that ends a word, or a run of spaces
	 * when a word follows it. Returns null on an empty buffer or when only spaces reach the end.
	 * Otherwise it returns the whole buffer itself.
	 */
	private static StringBuffer nextWord(final StringBuffer pInput) {
		int index;
		for (index = 0; index < pInput.length(); index++) {
			if (pInput.charAt(index) == ' ') {
				if (index > 0 && pInput.charAt(index - 1) != ' ') { //check if it ends a word
					return new StringBuffer(pInput.toString().substring(0, index + 1));
				} else if (index + 1 < pInput.length() && pInput.charAt(index + 1) != ' ') {
					return new StringBuffer(pInput.toString().substring(0, index + 1));
				} else if (index + 1 == pInput.length()) {
					return null;
				}
			}
		}
		if (index == pInput.length() && pInput.toString().equals("") == false) 
			return pInput;
		
		return null;
	}
}
