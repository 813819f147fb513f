package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * BASE64Decoder
 * This class implements a BASE64 character decoder. BASE64 is used to send
 * binary data through non-binary channels. 
 * 
 */
public final class Base64Decoder extends BaseDecoder {
	private ByteArrayOutputStream output;

	/**
	 * Up to four characters held back from earlier calls, read ahead of the new input by charAt.
	 */
	private String head = null; // Tail of P(n-1)

	private String tail = null; // P(n)

	/**
	 * Create a Base64Decoder that writes the binary data into the output
	 * stream.
	 */
	public Base64Decoder(ByteArrayOutputStream output) {
		super();
		this.output = output;
	}
	
	private static boolean isWhitespace(char c) {
		return c == '\n' || c == '\r' || c == '\t' || c == ' ';
	}
	
	private int skipWhitespace(int index, int limit) {
		for ( ; index < limit && isWhitespace(charAt(index)); index++) ;
		return index;
	}
	
	private int pendingLength() {
		int length = 0;
		if(head != null) length += head.length();
		if(tail != null) length += tail.length();
		return length;
	}
	
	/**
	 * Indexes the pending text as head followed by tail.
	 */
	private char charAt(int index) {
		if (head != null ){
			if (index < head.length()) return head.charAt(index);
				index -= head.length();
			}
			return tail.charAt(index);
	}

	/**
	 * Translate each appropriate four-byte sequence in the string into
	 * three bytes of binary data. Feed the binary data into the 
	 * OutputStream that was specified in the constructor. The last four
	 * characters are kept for finish().
	 * 
	 * @return number of bytes thrown out the stream.
	 */
	public final int decode(String aString) {		
		int i = 0;
		int count = 0;
		int limit=0;
		
		tail = aString;
		
		limit = pendingLength();
		
		while (limit > 0 && isWhitespace(charAt(limit - 1))) limit--;
			
		// Trailing whitespace is ignored, and the last four characters are held back so finish()
		// can apply padding.
		limit -= 4;
			
		i = skipWhitespace(0, limit);
			
		// Whitespace is allowed between the four characters of a group.
		while (i < limit) {
			byte b0 = table[charAt(i++)];
			i = skipWhitespace(i, limit);
			byte b1 = table[charAt(i++)];
			i = skipWhitespace(i, limit);
			byte b2 = table[charAt(i++)];
			i = skipWhitespace(i, limit);
			byte b3 = table[charAt(i++)];
			i = skipWhitespace(i, limit);
			
			// write keeps only the low 8 bits, which drops the bits shifted past a byte.
			output.write((b0 << 2) | (b1 >> 4));
			output.write((b1 << 4) | (b2 >> 2));
			output.write((b2 << 6) | b3);
			count += 3;
		}
			
		// The characters from where decoding stopped are kept: the held-back ones, or all of a
		// shorter input.
		try {
			if (head == null) {
				head = tail.substring(i);
			} else {
				int length = head.length();
				// If the kept characters lie wholly in the new input, the head can be cut from
				// tail alone. Example: head "QUJD" and tail "REVG" give limit 4. "QUJD" decodes to
				// "ABC", and the new head is "REVG".
				if(i>length) {
					head = tail.substring(i-length);
				} else {
					head = new StringBuffer().append(head).append(tail).toString().substring(i);
				}
			}
		} catch (StringIndexOutOfBoundsException s) {
		}
			
		tail = null;
		
		return (count);
	}
	
	/*
	 * Tail output: decodes the first four pending characters, honouring
	 * padding.
	 */
	public final int finish() {

		int stat = 0;
		// With fewer than four pending characters, nothing is written and 0 is returned.
		if (pendingLength() >= 4) {
			char c0 = charAt(0);
			char c1 = charAt(1);
			char c2 = charAt(2);
			char c3 = charAt(3);

			// "=" in third place means one output byte; in fourth place, two bytes.
			if (c2 == pad) {
				
				byte b0 = table[c0];
				byte b1 = table[c1];
				
				stat = 1;
				output.write(b0 << 2 | b1 >> 4);
			} else if(c3 == pad) {
				
				byte b0 = table[c0];
				byte b1 = table[c1];
				byte b2 = table[c2];
				
				stat = 2;
				output.write(b0 << 2 | b1 >> 4);
				output.write(b1 << 4 | b2 >> 2);
			} else {
				
				byte b0 = table[c0];
				byte b1 = table[c1];
				byte b2 = table[c2];
				byte b3 = table[c3];
				
				stat = 3;
				output.write(b0 << 2 | b1 >> 4);
				output.write(b1 << 4 | b2 >> 2);
				output.write(b2 << 6 | b3);
				
			}
		}

		tail = null;
		
		return (stat);
	}
	
}
