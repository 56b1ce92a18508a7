/*
 * Stand-in for the statistics SDK's parameter classes (com.cyvolio.stat.StatParams, outside code
 * that no registry serves): the init parameters that HaboReporter fills.
 */
package com.cyvolio.stat;

import java.util.ArrayList;

public class StatParams {
	public static class InitParams {
		public String productName;
		public String productKey;
		public String configPath;
		public String peerId;
		public String productVersion;
		public String dataTag;
		public int heartbeatInterval;
		public long userId;
		public String installChannel;
		public String serviceKey;
		public String serviceName;
		public String serviceVersion;
		public String startupChannel;
		public ArrayList<String> extData;
	}
}
