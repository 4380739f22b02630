/*
 * Static values shared across the SDK: a single logger, connection and log defaults, structure
 * sizes for the device formats, algorithm identifiers, command codes and the SM2 curve parameters.
 * All of them are read directly through the class.
 */
package com.quatetix.hsm.global;

import java.math.BigInteger;
import java.util.logging.Logger;

/**
 *  GlobalData类，SDK共用的日志、默认参数、结构长度、算法标识和命令码
 *
 */
public class GlobalData {

	// SDK共用日志，由DeviceInfo.loadConfig按[ErrorLog]配置写入文件
	public static Logger log = Logger.getLogger("com.quatetix.hsm");

	static {
		// With parent handlers off, records reach only the handlers added to this logger and are
		// not also printed by the root console handler.
		log.setUseParentHandlers(false);
	}

	// 连接默认参数，时间单位为秒
	public static final String DEFALUT_CONN_PASSWORD = "11111111";
	public static final int DEFAULT_CONN_PORT = 8008;
	public static final int DEFAULT_CONNECT_TIMEOUT = 5;
	public static final int DEFAULT_SERVICE_TIMEOUT = 30;
	public static final int DEFAULT_CONNECT_POOLSIZE = 4;
	public static final int MAX_HSM_COUNT = 8;
	// 私钥访问授权码
	public static final String DEFAULT_SKAC_PASSWORD = "11111111";

	// 日志默认参数，LOG_DEFAULT_MAXSIZE单位为MB
	public static final String LOG_DEFAULT_DIR = ".";
	public static final String LOG_DEFAULT_NAME = "swsds.log";
	public static final int LOG_DEFAULT_LEVEL = 3;
	public static final int LOG_DEFAULT_MAXSIZE = 10;
	public static final int LOG_DEFAULT_FILECOUNT = 5;

	// 结构长度
	public static final int ECCref_MAX_LEN = 32;
	/**
	 * Together with ECCref_MAX_LEN this sets SM2refCipher's layout: three 32-byte fields, a 4-byte
	 * length and a 136-byte C buffer, 236 bytes in all.
	 */
	public static final int ECCref_MAX_CIPHER_LEN = 136;
	/**
	 * The big-number width of the ExRSAref structures; RSAref uses 256, and the prime-sized fields
	 * of either take half the width.
	 */
	public static final int ExRSAref_MAX_LEN = 512;
	public static final int MAX_BUFFER_SIZE = 8192;

	// 算法标识
	public static final int SGD_RSA = 0x00010000;
	public static final int SGD_RSA_SIGN = 0x00010100;
	public static final int SGD_RSA_ENC = 0x00010200;
	public static final int SGD_SM2 = 0x00020100;
	public static final int SGD_SM2_1 = 0x00020200;
	public static final int SGD_SM2_3 = 0x00020800;
	public static final int SGD_ECDSA = 0x00040000;

	// 密钥用途与类型
	public static final int RSA_USAGE_SIGN = 2;
	public static final int KEY_TYPE_EXTERNAL_KEY = 1;
	public static final int KEY_TYPE_KEK = 2;

	// 命令码
	public static final int SWC_GEN_RANDOM = 0x101;
	public static final int SWC_EXP_PUB_KEY = 0x102;
	public static final int SWC_GEN_KEY_PAIR = 0x103;
	public static final int SWC_GET_PRI_KEY_ACCESS = 0x104;
	public static final int SWC_RSA_PUB_KEY_OPT = 0x105;
	public static final int SWC_RSA_PRI_KEY_OPT = 0x106;
	public static final int SWC_ECC_ENCRYPT = 0x107;
	public static final int SWC_ECC_DECRYPT = 0x108;
	public static final int SWC_ECC_SIGN = 0x109;
	public static final int SWC_ECC_VERIFY = 0x10A;
	public static final int SWC_SYMM_ENCRYPT = 0x10B;
	public static final int SWC_SYMM_DECRYPT = 0x10C;
	public static final int SWC_GEN_INT_KEY_PAIR = 0x10D;
	public static final int SWC_GET_KEY_STATUS = 0x10E;
	public static final int SWC_IMPORT_KEY = 0x10F;
	public static final int SWC_DESTROY_KEY = 0x110;
	public static final int SWC_CREATE_FILE = 0x111;
	public static final int SWC_WRITE_FILE = 0x112;
	public static final int SWC_READ_FILE = 0x113;
	public static final int SWC_DELETE_FILE = 0x114;

	// SM2推荐曲线参数
	public static final BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
	/**
	 * a, b, Gx and Gy are fed into SM3Digest.addId's Z in that order, each as 32 bytes, after the
	 * id.
	 */
	public static final BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
	public static final BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
	public static final BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
	public static final BigInteger Gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
	public static final BigInteger Gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
}
