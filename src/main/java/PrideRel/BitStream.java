/*
 * Reads a bit stream most-significant bit first from a byte stream. bitBuffer holds fetched bits,
 * and bitPos counts how many of its low bits are still unread. readBits takes bits from the top of
 * that unread part, and nextLong refills 32 bits at a time. compareBits peeks and records the
 * result so a following readBits can reuse it. When restBytes nears zero, nextLong hands control
 * to another thread through the toggle0/toggle1 handshake.
 */
package PrideRel;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BitStream {

	DataInputStream input;
	private int bitPos; //位置
	private long bitBuffer; // bit缓冲器
	// 读缓冲区函数使用下面几个参数来跟踪状态
	private long savedBits;
	private int savedCount;
	private boolean eof = false;

	// compareBits函数使用
	private long peekValue;
	private int peekCount;
	// 数据流中,剩余可读取的字节数
	public int restBytes = -1;

	// toggle0/toggle1 交替使用的标志
	private boolean readerTurn;
	public static boolean debugToggle;
	BitStream(InputStream in) {
		input = new DataInputStream(in);
	}

	public void close() throws IOException {
		input.close();
	}

	public boolean isEof() {
		return eof;
	}

	public void skipBytes(long skipBytes) {
		// Whole bytes still in the buffer count toward the skip: bitPos 20 holds 2 whole bytes, so
		// two fewer are skipped from the input and 4 bits stay buffered.
		int blocks = bitPos / 8;
		skipBytes = skipBytes - blocks;
		bitPos = bitPos - (blocks * 8);
		peekCount = 0;
		try {
			input.skipBytes((int) skipBytes);
		} catch (IOException ex) {
			System.out
					.println(decrypt("") + ex.toString());
		}
	}

	// 已经读了多少字节
	public int getReadBytes() {
		if ((bitPos & 7) != 0)
			System.out.println(decrypt("") + bitPos);
		return (bitPos / 8);
	}

	// 设置可以从数据流中读取的总字节数
	public void setRestBytes(int restBytes) {
		this.restBytes = restBytes;
	}

	/**
	 * 向位缓冲器补充数据，文件结束时设置结束标志
	 */
	public void nextLong() {
		try {
			if (MPGController.flowGuard == 0) {
				// Masking with ~3 gives zero only for 0 to 3, so a negative restBytes, such as the
				// -1 default, skips this path and reads whole ints with no limit.
				if ((restBytes & ~3) == 0) {
					// 剩下的字节数不足4个的情况
					// 尝试读取4个字节
					if ((restBytes * 8) >= (32 - bitPos)) {
						while (bitPos < 32) {
							bitBuffer = (bitBuffer << 8) | (0xFF & input.readByte());
							bitPos += 8;
							restBytes--;
						}
						return;
					}
					// 先保存缓冲器中剩余的位，再读完剩余的字节
					savedBits = bitBuffer & ((1L << bitPos) - 1);
					savedCount = bitPos;
					while (restBytes > 0) {
						savedBits <<= 8;
						savedBits |= 0xFF & input.readByte();
						savedCount += 8;
						restBytes--;
					}
					restBytes = -1;
					bitPos = 0;
					peekCount = 0;
					toggle0();
					if ((savedCount + bitPos) > 63)
						System.out
								.println(decrypt("") + savedCount
										+ decrypt("") + bitPos);
					bitBuffer &= (1L << bitPos) - 1;
					bitBuffer |= (savedBits << bitPos);
					peekCount = 0;
					bitPos += savedCount;
					while (bitPos < 32) {
						bitBuffer = (bitBuffer << 8) | (0xFF & input.readByte());
						bitPos += 8;
						restBytes--;
					}
					return;
				}
				bitBuffer = (bitBuffer << 32) | (0xFFFFFFFFL & input.readInt());
				bitPos += 32;
			}
			restBytes -= 4;
		}
		// 文件结束时，引发该异常
		catch (EOFException ex) {
			// 标记文件结束，并将缓冲器补足32位
			eof = true;
			// Pads the buffer with 32 zero bits so callers can finish their current read; eof
			// tells them to stop.
			bitPos += 32;
			bitBuffer <<= 32;
		} catch (IOException ex) {
			System.out
					.println(decrypt("") + ex.toString());

		}
	}

	/** 从数据流中读取指定数量的比特数 */
	public int readBits(int numberBits) {
		// 可以直接使用之前偷看的数据
		if (peekCount >= numberBits) {
			bitPos -= numberBits;
			// Example: after compareBits(x, 24), readBits(8) returns the top 8 of the 24 peeked
			// bits.
			int peeked = (int) peekValue >>> (peekCount - numberBits);
			peekCount = 0;
			return peeked;
		}
		peekCount = 0;
		// 缓冲器中的数据不足时，补充数据
		if (bitPos < numberBits) {
			nextLong();
		}
		long reVal = (bitBuffer >>> (bitPos - numberBits))
				& ((1L << (numberBits)) - 1);
		bitPos -= numberBits;
		return (int) reVal;
	}

	/** 查看数据流中指定个数的比特数据 */
	public boolean compareBits(int bits, int numberBits) {
		peekCount = numberBits;
		// 数据不足时，读新的数据进来
		if (bitPos < numberBits) {
			nextLong();
		}
		peekValue = bitBuffer >>> (bitPos - numberBits);
		peekValue = peekValue & ((1L << (numberBits)) - 1);
		if (peekValue == bits)
			return true;
		else
			return false;
	}

	/** 回退数据流中的位指针 */
	public void unReadBits(int numberBits) {
		peekCount = 0;
		bitPos += numberBits;
	}

	/** 读取数据流中下一个开始码 */
	public void goToNextStartCode() {
		int result = (bitPos & 7);
		if (MPGController.flowGuard != 0) {
			if (result != 0)
				return;
			while (!compareBits(0x00000001, 24)) {
			}
			return;
		}
		// 需要一次读取字节的情形，跳过不在边界的字节
		if (result != 0) {
			// Drops the unread bits of the partial byte so scanning starts on a byte boundary. It
			// then advances one byte at a time until the next 24 bits equal 0x000001 or input
			// ends.
			bitPos &= ~7;
		}
		while (!compareBits(0x00000001, 24) && !this.eof) {
			readBits(8);
		}
	}

	/**
	 * toggle1 and toggle0 pass a turn between two threads through readerTurn. Each sets its side,
	 * wakes the other thread and waits until that thread flips the flag back. Interrupts are
	 * ignored and the flag is checked again.
	 */
	public synchronized void toggle1() {
		readerTurn = false;
		this.notify();
		boolean checkFirst = MPGController.flowGuard == 0;
		while (!checkFirst || !this.readerTurn) {
			checkFirst = true;
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
	}

	public synchronized void toggle0() {
		readerTurn = true;
		this.notify();
		boolean checkFirst = MPGController.flowGuard == 0;
		while (!checkFirst || this.readerTurn) {
			checkFirst = true;
			try {
				this.wait();
			} catch (InterruptedException ex) {
			}
		}
	}
		
	private static String decrypt(String encStr) {
		char[] res = encStr.toCharArray();
		int length;
		if (res.length < 1)
			length = 1;
		else
			length = 0;
		int i = 0;
		while (true) {
			if (length != 0) {
				if (i < res.length)
					length = 0;
				else {
					return new String(res);
				}
			} else {
				char c = res[i];
				int t;
				switch (i % 5){
					case 0:
						t = 44;
						break;
					case 1:
						t = 51;
						break;
					case 2:
						t = 116;
						break;
					case 3:
						t = 68;
						break;
					default:
						t = 59;
						break;
				}
				c ^= t;
				res[i] = c;
				i++;
				if (res.length != 0)
					length = 1;
			}
		}
	}
}
