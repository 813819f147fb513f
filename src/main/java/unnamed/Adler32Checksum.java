/*
 * Computes a running Adler-32 checksum over a byte range. It splits the previous value into its
 * low sum s1 and high sum s2, adds the bytes to them in blocks, and packs the two sums back
 * together. Starting from 1 and adding the single byte 'a' (97) gives s1 = 98 and s2 = 98, which
 * packs to 0x00620062.
 */
package unnamed;

/**
 * Computes the Adler32 checksum of a range of bytes,
 * continuing from a previous checksum value.
 */
final class Adler32Checksum 
{
        static long updateAdler32(long sum1, byte[] buf, int off, int len) 
        {
		// A null buffer returns 1, the starting checksum, whatever sum1 held.
		if (buf == null) return 1L;

		long s2 =  (sum1 >> 16)&0xffff;
           	long s1 =  (sum1      )&0xffff;
		
		while (len>0) {
			// Blocks of at most NMAX bytes keep s1 and s2 within the bound described at NMAX
			// before the modulo is taken.
			int n = (len<NMAX) ? len : NMAX;
			len -= n;

			// This loop adds sixteen bytes per pass. Each byte is masked to 0 to 255, added to s1,
			// and then the new s1 is added to s2.
			while (n>=16) {
				s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
                		s1 += (buf[off++] & 0xff);
	                	s2 += s1;
			
				n -= 16;
			}
			if (n!=0) {
				do {
					s1 += (buf[off++] & 0xff);
                			s2 += s1;
				} while (--n!=0);
			}
			// The reduction happens once per block rather than once per byte.
			s1 %= BASE;
			s2 %= BASE;

		}
		sum1 = (s2 << 16) | s1;
                return sum1;
        }

   // The largest prime number smaller than 65536
   private final static int BASE = 65521;     

   // The largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1
   private final static int NMAX = 5552;

}
