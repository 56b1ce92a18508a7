/*
 * Reads CPU details from the Linux sysfs tree and combines the core count and the peak clock into
 * one device-class check.
 */
package com.cyvolio.cloud.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.regex.Pattern;

/**
 * 该类用于获得cpu信息
 *
 */
public class CpuUtil {

	/*
	 * 获取cpu核心数
	 * 
	 */
	public static int getCpuCoreCount() {
		try {
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					// Only "cpu" followed by one digit matches, so cpu0 to cpu9 are counted and
					// entries such as cpufreq are skipped.
					return Pattern.matches("cpu[0-9]", pathname.getName());
				}
			}

			File dir = new File("/sys/devices/system/cpu/");
			return dir.listFiles(new CpuFilter()).length;
		} catch (Exception e) {
			// Any failure, including listFiles returning null, reports one core.
			return 1;
		}
	}
	
	/*
	 * 获取cpu最大频率，单位千赫(KHz)
	 * 
	 */
	public static int getMaxCpuFrequency() {
		int maxFreq = 0;
		FileReader fileReader = null;
		BufferedReader reader = null;
		try {
			fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			reader = new BufferedReader(fileReader);
			String freqStr = reader.readLine();
			freqStr = freqStr.trim();
			// The file holds kilohertz, and any read or parse failure leaves maxFreq at 0.
			maxFreq = Integer.parseInt(freqStr);  
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(fileReader != null){
					fileReader.close();  
				}  
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}  
        return maxFreq;  
	}
	
	/*
	 * 是否高配置设备
	 * 
	 */
	public static boolean isHighPerformanceDevice(){
		int cpuCoreCount = getCpuCoreCount();
		int maxCpuFreq = getMaxCpuFrequency();
		// 1000000 kHz is 1 GHz. A device with 4 cores at 1200000 qualifies, but a failed frequency
		// read (0) never does.
		if(cpuCoreCount >= 2 && maxCpuFreq >= 1000000){
			return true;
		}
		return false;
	}
}
