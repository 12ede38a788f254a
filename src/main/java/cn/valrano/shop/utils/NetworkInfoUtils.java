/*
 * Reads the device's IPv4 address, subnet mask and gateway. The address and mask come from
 * scanning network interfaces for one that is up and whose display name matches; the gateway comes
 * from running the ip command. Each lookup returns the string "error" instead of null when nothing
 * is found or a caught exception occurs, so callers must compare against that value.
 */
package cn.valrano.shop.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkInfoUtils {



	/*
	 *描述：根据通道获得，当前手机的IPv4地址 
	 */
	public static String getIpAddrForInterfaces(String interfaceName) {
		try {
			Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
			while(eni.hasMoreElements()){
				NetworkInterface ni = eni.nextElement();
				Log.i("NetworkInterface",ni.getDisplayName());
				// Returns the first IPv4 address of the first up interface whose display name
				// equals interfaceName, skipping IPv6 addresses. The Log.i above logs every
				// interface name, whatever LogUtils.isShow says.
				if(ni.isUp() && interfaceName.equals(ni.getDisplayName())){
					for(Enumeration<InetAddress> eip = ni.getInetAddresses(); eip.hasMoreElements();){
						InetAddress ip = eip.nextElement();
						if(ip instanceof Inet4Address){
							return ip.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "error";
	}

	/**
	 * Same result as getUsingNetworkInterfaceIp: both return the IPv4 address of wlan0.
	 */
	public static String getUsingNetworkInterface(){
		return getIpAddrForInterfaces("wlan0");
	}

	/*
	 *描述：无线变更，获得，当前手机的IPv4地址，根据通道：“wlan0”
	 */
	public static String getUsingNetworkInterfaceIp(){
		return getIpAddrForInterfaces("wlan0");
	}

	/*
	 *描述：无线变更，获得，当前手机的子网络IPv4地址，根据通道：“wlan0”
	 */
	public static String getUsingNetworkIpMask(){
		return getIpAddrMaskForInterfaces("wlan0");
	}

	/**
	 *描述：根据通道获得，当前手机的子网络IPv4地址
	 */
	public static String getIpAddrMaskForInterfaces(String interfaceName) {
		try {
			Enumeration<NetworkInterface> ifaces =
					NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (iface.isUp() && interfaceName.equals(iface.getDisplayName())){
					for (InterfaceAddress interfaceAddress : iface.getInterfaceAddresses()) {
						if(interfaceAddress.getAddress() instanceof Inet4Address){
							// The prefix length of the first IPv4 entry, such as 24, is turned
							// into a dotted mask.
							return calcMaskByPrefixLength(interfaceAddress.getNetworkPrefixLength());
						}

					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "error";
	}

	/**
	 *描述：由网络前缀长度转子网络掩码
	 */
	public static String calcMaskByPrefixLength(int length) {
		int mask = 0xffffffff << (32 - length);
		int partsNum = 4;
		int bitsOfPart = 8;
		int maskParts[] = new int[partsNum];
		int selector = 0x000000ff;

		for (int i = 0; i < maskParts.length; i++) {
			int pos = maskParts.length - 1 - i;
			maskParts[pos] = (mask >> (i * bitsOfPart)) & selector;
		}

		String result = "";
		result = result + maskParts[0];
		for (int i = 1; i < maskParts.length; i++) {
			result = result + "." + maskParts[i];
		}
		return result;
	}
	/*
	 *描述：获取手机网关地址 
	 */
	public static String getGateWay(){
		try {
			Process p = Runtime.getRuntime().exec("ip route list table 0");
			BufferedReader er = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			// Only the first output line is read; it is split on whitespace and its third field
			// returned, so "default via <gw> dev wlan0" yields "<gw>".
			if ((line = br.readLine()) != null) {
				String[] fields = line.split("\\s+");
				return fields[2];
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "error";
	}
}
