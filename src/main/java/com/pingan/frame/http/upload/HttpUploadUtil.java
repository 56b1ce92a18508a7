/*
 * Splits a file into 4 MiB blocks read in 20 KiB chunks, holds the upload host address, and wraps
 * URL-safe Base64. The block methods share BLOCK_SIZE and take the bytes read so far from the file
 * start, the file length, the block index and the block count. The last block, index count minus
 * one, takes whatever bytes remain.
 */
package com.pingan.frame.http.upload;

import android.util.Base64;

import com.pingan.frame.util.AppLog;

import java.io.RandomAccessFile;

public class HttpUploadUtil {
	private static final String TAG = "HttpUploadUtil";
	/**
	 * Public and mutable; every block calculation reads it, so a change affects all of them.
	 */
	public static int BLOCK_SIZE = 4 * 1024 * 1024;
	public static int PUT_CHUNK_SIZE = 1024 * 20;
	public static final String REQEUST_HEADER_AUTHORIZTION = "Authorization";

	// 系统属性 pingan.upload.host 可把上传指向别的服务器，如 http://127.0.0.1:8080
	public static String UP_HOST = System.getProperty("pingan.upload.host", "https://up.qbox.me");
	/**
	 * Built once when the class loads, so the host property must be set before then, and later
	 * changes to UP_HOST are not reflected here.
	 */
	public static String UP_HOST_URL = UP_HOST + "/upload";

	/**
	 * E.g. in a non-last block, 4194304 bytes read leave a zero remainder, which marks a block
	 * end; in the last block only reaching fileLength counts.
	 */
	public static boolean isBlockEnd(long hasReadBytes, long fileLength, int blockCount, int blockIndex) {
		boolean isEnd;// 是否为块的结尾
		if (blockIndex + 1 == blockCount) {// 最后一块
			isEnd = fileLength == hasReadBytes;
		} else {
			isEnd = hasReadBytes % BLOCK_SIZE == 0;// 如果能被整除，则说明是在块的末尾
		}
		return isEnd;
	}

	/**
	 * Reads at offset hasReadBytes at most PUT_CHUNK_SIZE bytes, never past the current block, and
	 * returns null when the block has nothing left. E.g. a 10000000-byte file has 3 blocks, and
	 * block 2 with 9990000 read gives 10000 bytes. A short read throws.
	 */
	public static byte[] nextChunk(RandomAccessFile fileIO, long hasReadBytes, long fileLength, int blockIndex,
			int blockCount) throws Exception {
		long blockRemain = getBlockRemain(hasReadBytes, fileLength, blockIndex, blockCount);
		byte[] buff = null;
		if (blockRemain > 0) {// 当块还没有分配完的时候
			fileIO.seek(hasReadBytes);
			if (blockRemain > PUT_CHUNK_SIZE) {
				blockRemain = PUT_CHUNK_SIZE;
			}
			int curChunkbyteLength = (int) blockRemain;
			buff = new byte[curChunkbyteLength];
			int readByteLength = fileIO.read(buff, 0, curChunkbyteLength);
			if (readByteLength != curChunkbyteLength) {// 当实际读取到的长度和预期不对的时候
				AppLog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " nextChunk "
						+ " 读取字节数失败" + "  hasReadBytes:" + hasReadBytes + "  fileLength:" + fileLength + "  blockIndex:"
						+ blockIndex + "  blockCount:" + blockCount);
				throw new Exception("nextChunk " + " 读取字节数失败" + "  hasReadBytes:"
						+ hasReadBytes + "  fileLength:" + fileLength + "  blockIndex:" + blockIndex + "  blockCount:"
						+ blockCount);
			}
		}
		return buff;
	}

	/**
	 * 获取当前block剩余长度
	 * 
	 * @param hasReadBytes
	 * @param fileLength
	 * @param blockIndex
	 * @param blockCount
	 * @return 可以为负数
	 */
	private static long getBlockRemain(long hasReadBytes, long fileLength, int blockIndex, int blockCount) {
		long remain;
		if (blockIndex + 1 == blockCount) {// 当恰好到最后一块时，剩余长度等于文件长度减去已读取的长度
			remain = fileLength - hasReadBytes;
		} else {
			// E.g. block 1 with 5000000 bytes read leaves 8388608 - 5000000 = 3388608; the product
			// is computed in long arithmetic.
			remain = (long) BLOCK_SIZE * (blockIndex + 1) - hasReadBytes;
		}
		return remain;
	}

	/**
	 * 获取当前块内已读取的偏移量
	 * @param hasReadBytes
	 * @param fileLength
	 * @param blockIndex
	 * @param blockCount
	 * @return
	 */
	public static long getBlockOffset(long hasReadBytes, long fileLength, int blockIndex, int blockCount) {
		long offset;
		if (blockIndex + 1 == blockCount) {// 最后一块时，块长度等于文件长度减去前面各块的长度
			// E.g. fileLength 10000000, block 2, 9990000 read: 10000000 - 8388608 - 10000 =
			// 1601392 bytes into the block.
			offset = fileLength - (long) BLOCK_SIZE * blockIndex - getBlockRemain(hasReadBytes, fileLength, blockIndex, blockCount);
		} else {
			offset = BLOCK_SIZE - getBlockRemain(hasReadBytes, fileLength, blockIndex, blockCount);
		}
		return offset;
	}

	/**
	 * 获取分块总数
	 * 
	 * @param fileLength
	 * @return
	 */
	public static int getBlockCount(long fileLength) {
		// E.g. 10000000 bytes give 2 full blocks plus a remainder, so 3; a length of 0 gives 0.
		int blockCount = (int) (fileLength / BLOCK_SIZE);// 整除得到完整块的数量
		long remainBlockSize = (fileLength % BLOCK_SIZE);
		if (remainBlockSize > 0) {
			blockCount += 1;// 只要余数大于0则总块数要加1
		}
		return blockCount;
	}

	/**
	 * 获取每一块的长度
	 * 
	 * @param hasReadBytes
	 * @param fileLength
	 * @param index
	 * @param blockCont
	 * @return
	 */
	public static long makeBlockLength(long hasReadBytes, long fileLength, int index, int blockCont) {
		// For the last block, hasReadBytes must be the block's start offset; e.g. 10000000 -
		// 8388608 = 1611392.
		return index + 1 == blockCont ? fileLength - hasReadBytes : BLOCK_SIZE;// 最后一块的长度等于文件总长度减去已经读取的长度
	}

	public static byte[] getCheckSums(String[] checkSumArrary) {
		// Each decoded checksum goes into its own 20-byte slot; a shorter one leaves zeros and a
		// longer one makes arraycopy throw.
		byte[] body = new byte[checkSumArrary.length * 20];
		byte[] buf = null;
		for (int i = 0; i < checkSumArrary.length; i++) {
			buf = urlsafeDecode(checkSumArrary[i]);
			System.arraycopy(buf, 0, body, i * 20, buf.length);
		}
		return body;
	}

	public static String urlsafeEncodeString(byte[] source) {
		return new String(urlsafeEncodeBytes(source));
	}

	public static String urlsafeEncode(String source) {
		return new String(urlsafeEncodeBytes(source.getBytes()));
	}

	public static byte[] urlsafeEncodeBytes(byte[] source) {
		byte[] ret;
		// When the input length is not a multiple of 3 and the encoded length is not a multiple of
		// 4, one or two '=' are appended; e.g. 8 bytes encoded to 11 characters become 12.
		if (source.length % 3 == 0) {
			ret = Base64.encode(source, Base64.URL_SAFE | Base64.NO_WRAP);
		} else {
			ret = Base64.encode(source, Base64.URL_SAFE | Base64.NO_WRAP);
			if (ret.length % 4 != 0) {
				int padding = 4 - ret.length % 4;
				byte[] buf = new byte[ret.length + padding];
				System.arraycopy(ret, 0, buf, 0, ret.length);
				buf[ret.length] = '=';
				if (padding > 1) {
					buf[ret.length + 1] = '=';
				}
				ret = buf;
			}
		}

		return ret;
	}

	public static byte[] urlsafeDecode(String source) {
		// Android's Base64.decode throws IllegalArgumentException for input that is not valid
		// Base64.
		byte[] ret = Base64.decode(source, Base64.URL_SAFE | Base64.NO_WRAP);
		return ret;
	}
}
