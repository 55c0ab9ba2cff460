/*
 * Wraps an HTTP connection as a byte source that keeps its own count of bytes left, starting from
 * the response's declared length. read, readByte and readLine lower that count. The byte readers
 * return 0 once it reaches zero or a read throws, so callers check remainSize or error rather than
 * catching exceptions. A response without a positive length is flagged as an error and closed in
 * the constructor.
 */
package com.garnera.j2me.midlets.mvideo;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class NetInputStream {

	HttpConnection  conn;
    DataInputStream input;

    int total;
    int count;
    int linebufsize = 16;
    byte linebuf[] = new byte[linebufsize];
	boolean error;


	public NetInputStream(String url) {

		try {
    		error	= false;
            total	= 0;
            count	= 0;
      		conn   	= (HttpConnection)Connector.open(url);
			// HttpConnection.getLength gives -1 when the length is unknown, and the check after
			// the try block turns that into an error.
			count = (int)conn.getLength();
            total = count;
            input 	= conn.openDataInputStream();
		} catch (Exception ex) {

            error = true;

            try { 
                if (input != null)
                    input.close();
                conn.close(); 
            } catch (Exception e) { }

        }
		
        if (total <= 0) {
            error = true;
            close();
        }
	}


	public void close() {
		try {
			input.close();
			conn.close();
		} catch (Exception ex) { }
	}


	public boolean eof() {
		if (count <= 0)
            return true;
        return false;
	}

    public boolean error() {
        return error;
    }

	public int read(byte b[]) {
		int len = b.length;
		// When at least b.length bytes remain, the buffer is filled completely; otherwise only the
		// remaining count is requested, and the number actually read is returned.
		if (count >= len) {
            count = count - len;
            readFully(b);
            return len;
		}
		else {
			try {
                len = input.read(b, 0, count);
                if (len > 0)
                    count = count - len;
				return len;
			} catch (Exception ex) {  }
		}
        return 0;
	}



	public int readByte() {
        byte b[] = new byte[1];
		try {
            if (count > 0) {
			    input.read(b);
    			count --;
    			// The byte comes back signed, from -128 to 127; readUByte maps it into 0..255.
    			return b[0];
            }
		}
		catch (Exception ex) { }
		return 0;
	}


	public void readFully(byte b[]) {
		try {
			int len = b.length;
			int off = 0;
			int l   = 0;

			do {
				int ll = len - l;
				l = l + input.read(b, off + l, ll);
				
			} while (l != len);
            
		} catch (Exception ex) { }
	}



	public int readInt() {
		int c = readUByte();
		// Java evaluates the operands left to right, so the bytes combine big-endian: 00 00 01 2C
		// gives 300.
		return (((0xff & c) << 24) |
               ((0xff & readUByte()) << 16) |
               ((0xff & readUByte()) << 8)  |
                 0xff & readUByte()
            );
	}



	public String readLine() {
		String line = "";

		try {
            int cc = 0;
            while (count > 0) {
                // The line is built in 16-byte chunks; a carriage return is dropped, and a newline
                // or the byte 0x1A ends the line without being kept.
                if (cc >= linebufsize) {
                    line = line + new String(linebuf, 0, linebufsize);
                    cc = 0;
                }
                linebuf[cc++] = (byte)input.read();
                count --;
                if ((linebuf[cc-1] == (byte)'\n' || linebuf[cc-1] == (byte)'\u001a')) {
                    cc--;
                    break;
                }
                if (linebuf[cc-1] == (byte)'\r') {
                    cc--;
                }
            } 
            if (cc > 0)
                line = line + new String(linebuf, 0, cc);
		}
		catch (Exception ex) { 
            line = null;
        }
		return line;
	}


	public short readShort() {
		int c = readUByte();
		return (short)(((0xff & c) << 8) | (0xff & readUByte()));
	}


	public int readSize() {
		// Returns the bytes consumed so far, as the declared length minus what is left.
		return total - count;
	}


	public int readUByte() {
		int i = readByte();
		if (i >= 0)
			return i;
		return i + 256;
	}


	public int remainSize() {
		return count;
	}


	public long skip(long n) {
		long m = 0;
		// Each byte is read and discarded one at a time, so count falls by at most n.
		for (;m < n; m++)
			readByte();
		return n;
	}


	public int totalSize() {
		return total;
	}


}
