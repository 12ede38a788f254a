/*
 * Drives a card reader over the UART driver held in MyApp. Each public command builds a short
 * buffer that starts with a command character and hands it to transceive. transceive appends an
 * XOR checksum and spells every byte as two uppercase hex characters wrapped in 0x02 and 0x03. It
 * writes the frame, waits 60 ms and reads one reply whose second character sets the return code.
 * YLE280_Open must succeed first: it sets the opened flag, every command returns -11 while that
 * flag is 0, and YLE280_Close clears it. ledFlags carries the LED and beep state from one call to
 * the next.
 */
package com.example.yle280_demo;

public class YLE280API {

	/**
	 * opened is 1 only after a successful YLE280_Open; ledFlags holds value 1 for green, 2 for red
	 * and 4 for the beeper.
	 */
	private int opened = 0, ledFlags = 0;

	
	/*********************************************************
	函 数 名：YLE280_Open
	函数功能：端口初始化
	返回参数：操作是否成功 =0； 操作失败 =非0。
	**********************************************************/
	public int YLE280_Open() {

		int ret;

		// MyApp.uartDriver must be set before this call. Results -1 and -2 close the device and
		// are returned as is; results other than -1, -2 and 0 are returned without touching
		// opened.
		ret = MyApp.uartDriver.ResumeUsbList();
		if (ret == -1 || ret == -2) {
			MyApp.uartDriver.CloseDevice();
			return ret;

		} else if (ret == 0) {

			// Configured at 38400 with the byte settings shown; a failed setup returns -1 and
			// leaves opened at 0.
			boolean configured = MyApp.uartDriver.SetConfig(38400, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
			if (configured == true) {
				opened = 1;
				return 0;
			} else {
				opened = 0;
				return -1;
			}
		}

		return ret;
	}

	/****************************************************
	函 数 名： YLE280_OpenStatus
	函数功能：端口初始化状态
	入口参数： 无
	返回参数：操作是否成功 =0； 操作失败 =非0
	*****************************************************/
	public int YLE280_OpenStatus() {
		if (opened == 0) {
			return -1;

		} else if (opened == 1) {
			return 0;
		}

		return -1;
	}

	/***************************************************
	函 数 名： YLE280_Close
	函数功能：关闭读卡器串口
	***************************************************/
	public void YLE280_Close() {

		try {
			// The sleeps around CloseDevice block the caller for at least 700 ms in total.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		MyApp.uartDriver.CloseDevice();

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		opened = 0;

	}

	/*******************************************************
	函 数 名：YLE280_SelectCard
	函数功能：选卡
	入口参数：cardId, 卡序列号（4字节）
	返回参数：操作是否成功 =0； 操作失败 =非0。
	*******************************************************/
	public int YLE280_SelectCard(byte[] cardId) {

		byte[] sendBuffer = new byte[7];
		byte[] recvBuffer = new byte[64];
		int i = 0;

		// Frame is 'S' plus the first four bytes of cardId, five bytes in all; a cardId shorter
		// than four throws before the open check.
		sendBuffer[i++] = 'S';
		System.arraycopy(cardId, 0, sendBuffer, i, 4);
		i += 4;

		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}
	}

	public int YLE280_TransKey(int keyMode, byte[] key) {

		byte[] sendBuffer = new byte[10];
		byte[] recvBuffer = new byte[64];
		int i = 0;

		// Frame is 'D', the key mode and six key bytes, eight in all; key must hold at least six
		// bytes.
		sendBuffer[i++] = 'D';
		sendBuffer[i++] = (byte) keyMode;
		System.arraycopy(key, 0, sendBuffer, i, 6);
		i += 6;

		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}
	}

	/****************************************************
	函 数 名：YLE280_Authentication
	函数功能：M1卡块认证
	返回参数：操作是否成功 =0； 操作失败 =非0。
	*****************************************************/
	public int YLE280_Authentication(int key_mode, int block_no, int key_type) {
		byte[] recvBuffer = new byte[64];
		int i = 0;
		byte[] sendBuffer = new byte[10];

		// Frame order: 'Y', then key_type, then key_mode, then block_no.
		sendBuffer[i++] = 'Y';
		sendBuffer[i++] = (byte) key_type;
		sendBuffer[i++] = (byte) key_mode;
		sendBuffer[i++] = (byte) block_no;

		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}
	}

	/*****************************************************
	函 数 名：YLE280_ReadBlock
	函数功能：MF \ M1读块
	入口参数：data 返回卡内的数据 16字节；
	返回参数：操作是否成功 =0； 操作失败 =非0。
	 ****************************************************/
	public int YLE280_ReadBlock(int __CBR_mode, int block_no, byte[] data) {

		byte[] recvBuffer = new byte[128];
		int i = 0;
		byte[] sendBuffer = new byte[10];

		// Three bytes go out: 'R', mode and block. On success the first 16 reply bytes are copied,
		// so data must hold at least 16.
		sendBuffer[i++] = 'R';
		sendBuffer[i++] = (byte) __CBR_mode;
		sendBuffer[i++] = (byte) block_no;

		if (opened == 0) {
			return -11;
		} else {
			int re = transceive(sendBuffer, recvBuffer, i);
			if (re == 0)
				System.arraycopy(recvBuffer, 0, data, 0, 16);
			return re;
		}
	}

	/*****************************************************
	函 数 名：YLE280_WriteBlock
	函数功能：MF \ M1写块
	入口参数：data 写入卡内的数据 16字节；
	返回参数：操作是否成功 = 0； 操作失败 =非0。
	******************************************************/
	public int YLE280_WriteBlock(int __CBR_mode, int block_no, byte[] data) {

		byte[] recvBuffer = new byte[128];
		int i = 0;
		byte[] sendBuffer = new byte[64];

		// Unlike the read, the block number comes last, after the 16 data bytes: 19 bytes in all.
		sendBuffer[i++] = 'W';
		sendBuffer[i++] = (byte) __CBR_mode;
		System.arraycopy(data, 0, sendBuffer, i, 16);
		i += 16;
		sendBuffer[i++] = (byte) block_no;

		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}
	}

	/********************************************************************
	函 数 名：YLE280_Halt
	函数功能：将一张在工作状态 ACTIVE 的卡片设置为暂停状态 HALT
	返回参数：操作是否成功 = 0； 操作失败 =非0。
	*********************************************************************/
	public int YLE280_Halt() {
		byte[] recvBuffer = new byte[128];
		int i = 0;
		byte[] sendBuffer = new byte[64];

		sendBuffer[i++] = 'r';

		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}

	}

	/********************************************************************
	函 数 名： YLE280_GetSerialNo
	函数功能：取控制板序列号
	返回参数：操作是否成功 =0； 操作失败 =非0。
	*********************************************************************/
	public int YLE280_GetSerialNo(byte[] sn) {

		byte[] recvBuffer = new byte[64];
		byte[] fSn = new byte[4];
		int i = 0;
		byte[] sendBuffer = new byte[2];

		sendBuffer[i++] = 'G';

		if (opened == 0) {
			return -11;
		}

		// Only one byte, the 'G', is sent from the two-byte buffer.
		i = transceive(sendBuffer, recvBuffer, 1);
		if (i == 0) {
			// The first four reply bytes are reversed: {0x11, 0x22, 0x33, 0x44} becomes {0x44,
			// 0x33, 0x22, 0x11} in sn.
			int cnt = 3, m = 0;
			while (cnt >= 0) {
				fSn[m++] = recvBuffer[cnt--];
			}
			System.arraycopy(fSn, 0, sn, 0, 4);
		}
		return i;
	}

	/********************************************************************
	函 数 名：YLE280_GreenLedOn
	函数功能：开启绿色LED
	返回参数：操作是否成功 = 0； 操作失败 =非0。
	********************************************************************/
	public int YLE280_GreenLedOn() {
		byte[] recvBuffer = new byte[64];
		int i = 0;
		byte[] sendBuffer = new byte[10];

		sendBuffer[i++] = 'L';

		// The whole mask is sent each time, so one command sets all three outputs. The flag
		// changes even when the port is closed and -11 comes back. Example: green on, then beep
		// on, sends 0x05.
		ledFlags |= 1;
		sendBuffer[i++] = (byte) ledFlags;
		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}
	}

	/********************************************************************
	函 数 名：YLE280_GreenLedOff
	函数功能：关闭绿色LED
	返回参数：操作是否成功 = 0； 操作失败 =非0。
	********************************************************************/
	public int YLE280_GreenLedOff() {
		byte[] recvBuffer = new byte[64];
		int i = 0;
		byte[] sendBuffer = new byte[10];

		sendBuffer[i++] = 'L';

		// Masking with 6 clears value 1 and keeps red and beep, so from 0x05 this sends 0x04.
		ledFlags &= 6;
		sendBuffer[i++] = (byte) ledFlags;
		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}

	}

	/********************************************************************
	函 数 名：YLE280_RedLedOn
	函数功能：开启红色LED
	返回参数：操作是否成功 = 0； 操作失败 =非0。
	********************************************************************/
	public int YLE280_RedLedOn() {
		byte[] recvBuffer = new byte[64];
		int i = 0;
		byte[] sendBuffer = new byte[10];

		sendBuffer[i++] = 'L';

		ledFlags |= 2;
		sendBuffer[i++] = (byte) ledFlags;
		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}

	}

	/********************************************************************
	函 数 名：YLE280_RedLedOff
	函数功能：关闭红色LED
	返回参数：操作是否成功 = 0； 操作失败 =非0。
	********************************************************************/
	public int YLE280_RedLedOff() {
		byte[] recvBuffer = new byte[64];
		int i = 0;
		byte[] sendBuffer = new byte[10];

		sendBuffer[i++] = 'L';

		ledFlags &= 5;
		sendBuffer[i++] = (byte) ledFlags;
		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}

	}

	/********************************************************************
	函 数 名：YLE280_BeepOn
	函数功能：开启蜂鸣
	返回参数：操作是否成功 = 0； 操作失败 =非0。
	********************************************************************/
	public int YLE280_BeepOn() {
		byte[] recvBuffer = new byte[64];
		int i = 0;
		byte[] sendBuffer = new byte[10];

		sendBuffer[i++] = 'L';

		ledFlags |= 4;
		sendBuffer[i++] = (byte) ledFlags;
		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}

	}

	/********************************************************************
	函 数 名：YLE280_BeepOff
	函数功能：关闭蜂鸣
	返回参数：操作是否成功 = 0； 操作失败 =非0。
	********************************************************************/
	public int YLE280_BeepOff() {
		byte[] recvBuffer = new byte[64];
		int i = 0;
		byte[] sendBuffer = new byte[10];

		sendBuffer[i++] = 'L';

		ledFlags &= 3;
		sendBuffer[i++] = (byte) ledFlags;
		if (opened == 0) {
			return -11;
		} else {
			return (transceive(sendBuffer, recvBuffer, i));
		}

	}

	// 两个ASCII十六进制字符合成一个字节
	private static byte hexPairToByte(byte hi, byte lo) {
		// Only digits and uppercase A to F are mapped; any other byte is used as is. Example: 'A'
		// and '3' give 10 and 3, so the result is 0xA3.
		if ((hi >= 'A') && (hi <= 'F')) {
			hi = (byte) (hi - 0x37);
		}
		if ((hi >= '0') && (hi <= '9')) {
			hi = (byte) (hi - 0x30);
		}

		if ((lo >= 'A') && (lo <= 'F')) {
			lo = (byte) (lo - 0x37);
		}
		if ((lo >= '0') && (lo <= '9')) {
			lo = (byte) (lo - 0x30);
		}

		return (byte) ((hi << 4) | lo);

	}

	private static byte nibbleToHexChar(byte b, int isHigh) {
		byte nibble;
		if (isHigh == 1) {
			nibble = (byte) ((b >> 4) & 0xF);
		} else {
			nibble = (byte) (b & 0xF);
		}

		// Values 10 to 15 become 'A' to 'F' since 0x37 + 10 is 0x41; 0xA3 gives 'A' for the high
		// half and '3' for the low.
		return (byte) (nibble > 9 ? 0x37 + nibble : 0x30 + nibble);
	}

	private static int verifyChecksum(byte[] __msg, byte __chksum, int __len) {
		int i, cksum = 0;
		byte chkSum;

		// XORs every byte but the last and compares the result with __chksum; returns 1 on a
		// match, else 0.
		for (i = 0; i < __len - 1; i++) {
			cksum ^= __msg[i];
		}

		chkSum = (byte) cksum;
		if (chkSum == __chksum) {
			return 1;
		} else {
			return 0;
		}
	}

	// 只发送命令帧，不读取应答
	private int sendFrame(byte[] sendBuffer, int numBytes) {
		byte[] bufAscii1 = new byte[1024];
		byte[] sendBufferWithChk = new byte[256];
		byte[] sendBufferAscii = new byte[256];

		// Same framing as transceive, but only the write result is returned and no reply is read.
		appendChecksum(sendBuffer, sendBufferWithChk, numBytes);
		int nLen = bytesToHexChars(sendBufferWithChk, sendBufferAscii, numBytes + 1);

		bufAscii1[0] = 0x02;
		for (int i = 0; i < nLen; i++) {
			bufAscii1[i + 1] = sendBufferAscii[i];
		}

		bufAscii1[nLen + 1] = 0x03;

		return MyApp.uartDriver.WriteData(bufAscii1, nLen + 2);
	}

	// 固定等待60毫秒，参数未使用
	private static void pause(int ms) {
		try {
			Thread.sleep(60);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int hexCharsToBytes(byte[] hexChars, byte[] bytes, int numHexChars) {
		int i, j;
		// Each pair makes one byte; an odd final character is ignored, so 5 characters give 2
		// bytes.
		for (i = 0, j = 0; i < numHexChars / 2; i++) {
			bytes[i] = hexPairToByte(hexChars[j], hexChars[j + 1]);

			j += 2;
		}

		return (i);
	}

	private static void appendChecksum(byte[] bytes, byte[] bytesWithChk,
			int numBytes) {
		int i;

		byte chkSum = 0;

		for (i = 0; i < numBytes; i++) {
			chkSum ^= bytes[i];
			bytesWithChk[i] = bytes[i];
		}

		// The XOR sits at index numBytes, so bytesWithChk needs numBytes + 1 slots; for the lone
		// 'r' (0x72) the checksum is 0x72.
		bytesWithChk[i] = chkSum;
	}

	private int bytesToHexChars(byte[] bytes, byte[] hexChars, int numBytes) {
		int i, j;

		for (i = 0, j = 0; i < numBytes; i++) {
			hexChars[j] = nibbleToHexChar(bytes[i], 1);
			hexChars[j + 1] = nibbleToHexChar(bytes[i], 0);
			j += 2;
		}

		return (j);
	}

	// 发送命令帧并读取应答，numBytes 为命令字节数
	private int transceive(byte[] sendBuffer, byte[] recvBuffer, int numBytes) {
		int __err = 0;
		int nLen;
		byte[] replyAscii = new byte[520];
		byte[] transferMsg = new byte[520];
		byte[] replyBytes = new byte[520];
		byte[] bufAscii1 = new byte[1024];

		byte[] sendBufferWithChk = new byte[256];
		byte[] sendBufferAscii = new byte[256];

		// Example: 'r' alone becomes {0x72, 0x72}, then "7272", and the frame written is 0x02 '7'
		// '2' '7' '2' 0x03, six bytes, which is nLen + 2.
		appendChecksum(sendBuffer, sendBufferWithChk, numBytes);
		nLen = numBytes + 1;
		nLen = bytesToHexChars(sendBufferWithChk, sendBufferAscii, nLen);

		bufAscii1[0] = 0x02;
		for (int i = 0; i < nLen; i++) {

			bufAscii1[i + 1] = sendBufferAscii[i];
		}

		bufAscii1[nLen + 1] = 0x03;

		MyApp.uartDriver.WriteData(bufAscii1, nLen + 2);

		pause(60);

		// Asks for up to 128 bytes after the fixed wait; index 0 is not checked, and index 1 holds
		// the status character.
		MyApp.uartDriver.ReadData(replyAscii, 128);

		switch (replyAscii[1]) {

		// '0' means success with no data; only recvBuffer[0] is written, set to 0.
		case 0x30:
			recvBuffer[0] = 0;
			return 0;

		case 0x31:
			int cnt = 2, __i = 0;
			// Characters after the status are gathered up to 0x03; a reply running past index 128
			// without it gives -26.
			while (replyAscii[cnt] != 0x03) {
				transferMsg[__i++] = replyAscii[cnt];
				if (cnt > 128) {
					return -26;
				}
				cnt++;
			}

			nLen = hexCharsToBytes(transferMsg, replyBytes, __i);

			int checksumOk = verifyChecksum(replyBytes, replyBytes[nLen - 1], nLen);

			if (checksumOk == 1) {
				// The first byte and the trailing checksum are dropped. Example: reply bytes
				// {0x05, 0x11, 0x22, 0x36} pass because 0x05 ^ 0x11 ^ 0x22 is 0x36, and recvBuffer
				// gets {0x11, 0x22}.
				for (int i = 0; i < nLen - 2; i++) {
					recvBuffer[i] = replyBytes[i + 1];
				}
				return 0;
			} else
				return -1;

		// Status letters 'A' to 'F' map to -20 to -25; any other status gives -26.
		case 0x41:
			__err = -20;
			break;
		case 0x42:
			__err = -21;
			break;
		case 0x43:
			__err = -22;
			break;
		case 0x44:
			__err = -23;
			break;
		case 0x45:
			__err = -24;
			break;
		case 0x46:
			__err = -25;
			break;
		default:
			__err = -26;
			break;
		}

		return (__err);
	}
	
}
