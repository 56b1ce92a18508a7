/*
 * Uploads one file in blocks and chunks, driving a chain of POSTs from a single request object.
 * getCachedResponse does its setup only while contentFile is unset. It opens the file, or a
 * compressed copy when the flag is "1" and the file is over 150 KB, fetches a token, and aims the
 * request at the first /mkblk/ URL with the first chunk as body. Each parseResponse checks the
 * chunk's CRC32, advances uploadedBytes, and retargets the same request at /bput/ for the next
 * chunk, /mkblk/ for the next block, or /rs-mkfile/ once all bytes are sent. The reply to that
 * last request becomes the final ResumableUploadResult. The file handle, counters, block
 * checksums, key and upload context are shared across these steps.
 */
package com.pingan.frame.upload;

import android.graphics.Bitmap;

import com.pingan.frame.callback.UploadTokenProvider;
import com.pingan.frame.http.HttpException2;
import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;
import com.pingan.frame.http.HttpThread;
import com.pingan.frame.http.upload.HttpUploadUtil;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.FileUtils;
import com.pingan.frame.util.Logger;
import com.pingan.frame.util.StreamUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继续传输
 * 
 *
 */
public class ResumableUploadRequest extends BaseHttpRequest {
   private final String tag = "HttpUploadContinueRequest";
   //上传文件的路径
   private String filePath ;
   
   /**
    * Body of the current request: a chunk of the file, or the block checksums when building the
    * file.
    */
   private byte[] chunkData;
   
   //包括文件名的文件唯一标识
   private String key;
   
   /**
    * Holds the text from extractDomain; createMkfileRequest puts it before the key in the entry
    * URI.
    */
   private String uploadCtx;
   
   //文件已经上传的大小
   private long uploadedBytes;
   
   private RandomAccessFile contentFile;
   
   //整个文件需要被分割的块数
   private int blockCount;
   //当前所处的块位置
   private int currentBlock;
   
   //各大块上传完成后返回的checksum
   private String[] blockContexts;
   
   private long fileSize;
   
   //压缩文件压缩后的输出文件路径
   private String compressedPath;
   
   private final String mode = "r";
   
   private int maxWidth = 960;
	
   private int maxHeight = 960;
   
	
	/**
	 * fileName 的七牛前缀
	 */
	private String etc;
	
	/**
	 * 压缩标志
	 */
	private final String compressFlag;
	
	
	/**
	 * 地区标志
	 */
	private final String region;
	
	private UploadTokenProvider tokenProvider;
	
	
	/**
	 * 
	 * @param filePath 文件路径
	 * @param compressFlag 是否压缩上传 "0"不压缩  "1"压缩上传
	 * @param region  地区标志 "0"时返回的文件地址不带Etc前缀
	 * @param tokenProvider token 提供者
	 */
	public ResumableUploadRequest(String filePath,String compressFlag,String region,UploadTokenProvider tokenProvider) {
		//没有httpResponse2 
		super(null, "POST");
		// Null becomes an empty path, so isValid rejects it and equals can call equals on it.
		this.filePath = filePath == null ? "" : filePath;
		uploadedBytes = 0;
		this.compressFlag = compressFlag == null ? "" : compressFlag;
		this.region = region == null ? "" : region;
		this.tokenProvider = tokenProvider;
	}

	private void setCtx(String ctx) {
		uploadCtx = ctx;
	}


	public String getCompressFlag() {
	    return compressFlag;
	}

	public String getRegion() {
	    return region;
	}

	@Override
	public boolean isValid() {
		// 判断参数是否正确
		if (StreamUtil.isEmpty(filePath)) {
			Logger.error(tag, "httpFrame 上传的文件不能为空");
			return false;
		} else {
			return true;
		}
	}

	@Override
	public long getReadTimeout() {
		return 1000*40;
	}

	@Override
	public long getConnectTimeout() {
		return 1000*40;
	}

	

	@Override
	public Object getRawParams()throws Exception {
		// The body is the current chunk, which each create*Request step replaces.
		return chunkData;
	}

	
	
	@Override
	public int getRetryCount() {
		return 3;
	}

	@Override
	public BaseHttpResponse buildResponse(int stateCode, BaseHttpRequest httpRequest2) {
		return new ResumableUploadResult(stateCode,httpRequest2);
	}
	

	@Override
	public BaseHttpResponse getCachedResponse() throws Exception {
		// Once contentFile is open, later calls return at once, so counters and block state
		// survive repeated calls.
		if (contentFile != null) {
			return null;
		}
		File srcFile = new File(filePath);
		
	
		// 开始处理文件
		if ("1".equals(compressFlag)&&srcFile.length()/1024>150) {
			String suffix = FileUtils.getFileExtension(filePath);
		
			Bitmap outBitmap = BitmapUtils.decodeFile(filePath, maxHeight, maxWidth,null);
			String outPath = FileUtils.getParentDir(filePath);
			// The compressed copy is written in the source file's directory by saveImage, with the
			// original suffix.
			compressedPath = FileUtils.saveImage(outBitmap, outPath, suffix);
			
			contentFile = new RandomAccessFile(compressedPath, mode);
		} else {
			
			contentFile =  new RandomAccessFile(filePath, mode);
		}
		// fileSize is the length of the file actually sent, which is the compressed copy when one
		// was made.
		fileSize = contentFile.length();
		blockCount = HttpUploadUtil.getBlockCount(fileSize);
		blockContexts = new String[blockCount];
		currentBlock = 0;
		uploadedBytes = 0;
		
		
		HashMap<String, String> tokenMap = fetchTokenMap();
		String txt = tokenMap.get("Etc");
		txt = extractDomain(txt);
	    String jid = tokenMap.get("jid");
	    // The key is jid + unique name + "." + the original path's extension, for example
	    // "u1<unique>.jpg"; a null jid becomes "null".
	    String entry = new StringBuilder(String.valueOf(jid)).append(FileUtils.generateUniqueName()).append(".").append(FileUtils.getFileExtension(getFilePath())).toString();
	    
	    //设置这个上传的唯一标识
		setCtx(txt);
		setKey(entry);

		// The Authorization header is "UpToken " + token; addAuthHeaders builds a fresh map for
		// setHeaders on every call.
		addAuthHeaders(tokenMap.get("Token"), null);
		//设置etc 前缀标志
		if (!region .equals("0")) {
			etc = tokenMap.get("Etc");
		}
		
		// The first request creates block 0: its URL carries that block's length and its body the
		// first chunk.
		chunkData =HttpUploadUtil.nextChunk(contentFile, uploadedBytes, fileSize, currentBlock, blockCount);
		setUrl(HttpUploadUtil.UP_HOST + "/mkblk/" + HttpUploadUtil.makeBlockLength(uploadedBytes, fileSize, currentBlock, blockCount));
		return null;
	}

	private String extractDomain(String txt) {
		int dotStart = txt.indexOf("//") + 2;
		int dotEnd = txt.indexOf(".");
		txt = txt.substring(dotStart, dotEnd);
		return txt;
	}

	@Override
	public BaseHttpResponse parseResponse(HttpURLConnection httpConnection)
			throws Exception {
		InputStream inputStream = httpConnection.getInputStream();
		long readBytes = httpConnection.getContentLength();
		String jsonStr = StreamUtil.readString(inputStream);
		JSONObject json = new JSONObject(jsonStr);
		String ctx;
		String checksum;
		String host;
		BaseHttpResponse httpResponse2;
		// The URL tells which step this reply belongs to: an mkfile reply finishes the upload,
		// while any other reply describes a chunk with ctx, checksum, host and crc32.
		if (url.contains("/rs-mkfile/")) {
			//mkfile 的返回结果
			json.put("key", getKey());
			httpResponse2 = new ResumableUploadResult(0, this, json,etc);
			
		}else {
			ctx = json.getString("ctx");
			checksum = json.getString("checksum");
			host = json.getString("host");
			if (checkCrc(json, chunkData)) {
				
				// uploadedBytes must grow before isBlockEnd, which uses the new total to decide
				// whether the current block is full.
				uploadedBytes = uploadedBytes + chunkData.length;
				chunkData = null;
				
				if (HttpUploadUtil.isBlockEnd(uploadedBytes, fileSize,
						blockCount, currentBlock)) {
					// 完成一个大块
					blockContexts[currentBlock] = checksum;
					// The block's checksum is stored at its index for mkfile; when every byte is
					// sent, the file is assembled, otherwise the next block starts.
					if (uploadedBytes==fileSize) {
						Logger.info(tag,"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  " +"上传文件成功,正在请求服务器创建文件");
						httpResponse2 = createMkfileRequest(host,blockContexts,uploadCtx,
								contentFile, fileSize);
					}else {
						Logger.info(tag,"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  " +"已经成功地处理了"+currentBlock+"大块,正在构建下一块");
						httpResponse2 = createMkblkRequest(uploadedBytes,
								fileSize,currentBlock,blockCount,
								contentFile);
					}
					
				} else {
					Logger.info(tag,"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  " +"已经成功地处理了一个小块,正在构建下一个小块");
					// 未完成当前块继续传小块
					httpResponse2 = createPutRequest(host, ctx, uploadedBytes,
							fileSize, currentBlock, blockCount, contentFile);
				}
				Logger.info(tag,
						"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  " +"已上传:" + uploadedBytes + "  总大小:" + fileSize
								+ "  当前块:" + currentBlock + "  总块数:" + blockCount);
			}else {
				
				// A CRC mismatch aborts the step with an exception, leaving uploadedBytes
				// unchanged.
				throw new Exception("onDoingExecute  实质上传的文件和想要上传得文件不一致");
			}
		}
		// 反馈上传进度
		reportProgress();
		return httpResponse2;
	}

	/**
	 * crc32 may arrive as Long or Integer depending on its size; any other type leaves 0. The
	 * value is compared with a CRC32 of the chunkData field.
	 */
	private boolean checkCrc(JSONObject json, byte[] fileData)
			throws JSONException {
		// check crc
		Object crc32Obj = json.get("crc32");
		long crc32 = 0L;
		if (crc32Obj instanceof Long) {
			crc32 = (Long) crc32Obj;
		} else if (crc32Obj instanceof Integer) {
			crc32 = ((Integer) crc32Obj).longValue();
		}

		CRC32 crcCompute = new CRC32();
		crcCompute.update(chunkData, 0, chunkData.length);
		if (crc32 != crcCompute.getValue()) {
			Logger.error(tag,"httpFrame  threadName:"+Thread.currentThread().getName()+" onDoingExecute  " +"实质上传的文件和想要上传得文件不一致");
			return false;
		}
		return true;
	}

	/**
	 * Fetches the token again for each step and returns a result carrying this same request, now
	 * aimed at the next chunk's offset.
	 */
	private ResumableUploadResult createPutRequest(String host, String txt,
			long uploadedBytes, long fileSize, int currentBlock,
			int blockCount, RandomAccessFile contentFile) throws Exception {
		addAuthHeaders(fetchTokenValue(), null);
		setUrl(host
				+ "/bput/"
				+ txt
				+ "/"
				+ HttpUploadUtil.getBlockOffset(uploadedBytes, fileSize, currentBlock,
						blockCount));
		chunkData = HttpUploadUtil.nextChunk(contentFile, uploadedBytes, fileSize,
				currentBlock, blockCount);
		return new ResumableUploadResult(0, this, this);
	}

	/**
	 * currentBlock is advanced before the block length and chunk are computed, so both use the
	 * index of the new block.
	 */
	private ResumableUploadResult createMkblkRequest(long uploadedBytes, long fileSize,
			int currentBlock, int blockCount, RandomAccessFile contentFile)
			throws Exception {
		this.currentBlock = this.currentBlock + 1;
		currentBlock = this.currentBlock;
		addAuthHeaders(fetchTokenValue(), null);
		String newUrl = HttpUploadUtil.UP_HOST + "/mkblk/"
				+ HttpUploadUtil.makeBlockLength(uploadedBytes, fileSize, currentBlock, blockCount);
		setUrl(newUrl);
		chunkData = HttpUploadUtil.nextChunk(contentFile, uploadedBytes, fileSize,
				currentBlock, blockCount);
		return new ResumableUploadResult(0, this, this);
	}

	private ResumableUploadResult createMkfileRequest(String host,String[] blockContexts,
			String uploadTxt, RandomAccessFile contentFile, long fileSize)
			throws Exception {
		// Every byte has been read by now, so the file handle is closed before the last request.
		contentFile.close();
		String mine = "application/octet-stream";
		String mineEncode = HttpUploadUtil.urlsafeEncodeString(mine.getBytes());
		// The entry URI is uploadCtx + ":" + key, then URL-safe encoded; for example,
		// "abc:u1<unique>.jpg".
		String entryURI = uploadTxt + ":" + getKey();
		String entryURIEncode = HttpUploadUtil.urlsafeEncodeString(entryURI.getBytes());
		String mineOp = "/mimeType/" + mineEncode;
		addAuthHeaders(fetchTokenValue(), mine);
		setUrl(host+ "/rs-mkfile/" + entryURIEncode + "/fsize/"
				+ String.valueOf(fileSize) +mineOp);
		// The mkfile body is built by HttpUploadUtil.getCheckSums from the per-block checksums in
		// index order.
		chunkData = HttpUploadUtil.getCheckSums(blockContexts);
		return new ResumableUploadResult(0, this, this);
	}

	
	private void setKey(String key) {
		this.key = key;
	}

	private String getKey() {
		return key;
	}
    
	private void addAuthHeaders(String token, String mime) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (token != null) {
			map.put("Authorization", "UpToken " + token);
		}
		if (mime != null) {
			map.put("Content-Type", mime);
		}
		setHeaders(map);
	}
	
	/**
	 * Without a provider, the TokenManager default map is used; a provider that returns null
	 * aborts the step with an exception.
	 */
	private HashMap<String, String> fetchTokenMap() throws Exception {
		HashMap<String, String> tokenMap = null;
		if (tokenProvider == null) {
			tokenMap = TokenManager.getDefaultTokenMap();
		} else {
			tokenMap = tokenProvider.buildParams(this);
			if (tokenMap == null) {
				Logger.error(tag, "httpFrame  threadName:"+Thread.currentThread().getName()+" getToken  token 获取失败");
				throw new Exception("httpFrame getToken  token 获取失败");
			}
		}
		return tokenMap;
	}
	
	/**
	 * Returns the "Token" entry, or null with an error log when the map is null.
	 */
	private String fetchTokenValue() throws Exception{
		String tokenValue = null;
		HashMap<String, String> tokenMap = fetchTokenMap();
		if (tokenMap != null) {
			tokenValue = tokenMap.get("Token");
		}else {
			Logger.error(tag, "httpFrame  threadName:"+Thread.currentThread().getName()+" getTokenStr  token 获取失败");
		}
		return tokenValue;
	}
	
	
	private void reportProgress() throws HttpException2 {
		long completeSize = uploadedBytes;
		long totalSize = fileSize;
		 HttpThread.dispatchProgress(this, completeSize, totalSize);
	}

	@Override
	public void onFinish(boolean isSucess) {
		// Deletes the compressed copy whatever isSucess is; compressedPath stays null when no
		// compression ran.
		FileUtils.deleteFile(compressedPath, true);
	}
	
	@Override
	public void configureConnection(HttpURLConnection conn) throws Exception {
		
	}
	
	
	@Override
	public boolean equals(Object o) {
		// Equality uses only path, compression flag and region, so upload progress has no effect
		// on it.
		if (o instanceof ResumableUploadRequest) {
			ResumableUploadRequest other = (ResumableUploadRequest) o;
			if (this.getFilePath().equals(other.getFilePath())
					&& this.getCompressFlag().equals(other.getCompressFlag())
					&& this.getRegion().equals(other.getRegion())) {
				return true;
			}

		}
		return false;
	}
	
	private String getFilePath() {
		return filePath;
	}
}
