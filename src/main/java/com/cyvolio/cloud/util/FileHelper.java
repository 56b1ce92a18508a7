/*
 * Reads the first bytes of a file and checks whether a byte buffer follows UTF-8 byte patterns; a
 * header from readFileHeader is the kind of buffer isUtf8Encoded scans.
 */
package com.cyvolio.cloud.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileHelper {

	/**
	 * 读取文件头，缺省按104个byte进行
	 */
	public byte[] readFileHeader(String filepath) {
		FileInputStream fis = null;
		// If the file is short, bytes past its end stay zero, and if opening fails all 104 bytes
		// stay zero.
		byte[] buff = new byte[104];// 取得出104个byte
		try {
			fis = new FileInputStream(filepath);
			DataInputStream dis = new DataInputStream(fis);
			dis.read(buff);
			dis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buff;
	}

	public boolean isUtf8Encoded(byte[] buff){
		// The loop stops four bytes before the end, so the up to three ++i reads after a lead byte
		// stay in bounds.
		for (int i = 0; i < buff.length-4; i++) {
			if((buff[i]>>7&0xff)==0){//单字节
				continue;
			}else{
				if((buff[i]>>4&0xff)==0xff){//1111 

					// Sign extension makes >>6 of a continuation byte (10xxxxxx) equal -2, which
					// masks to 0xfe.
					if(((buff[++i]>>6)&0xff)==0xfe){
						if(((buff[++i]>>6)&0xff)==0xfe){
							if(((buff[++i]>>6)&0xff)==0xfe){
								continue;
							}
						}
					}
				}
					
				if((buff[i]>>5&0xff)==0xff){//111 
						
					if(((buff[++i]>>6)&0xff)==0xfe){
						if(((buff[++i]>>6)&0xff)==0xfe){
						  continue;
						}
					}
				}
				
				if((buff[i]>>6&0xff)==0xff){//11

					if(((buff[++i]>>6)&0xff)==0xfe){
						continue;
					}
				}
				System.out.println("gbk:  i=" + i);
				return false;
			}
		}
		return true;
	}

}
