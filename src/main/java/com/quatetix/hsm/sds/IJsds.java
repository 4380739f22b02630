package com.quatetix.hsm.sds;

import com.quatetix.hsm.exception.P11ConnectException;
import com.quatetix.hsm.exception.SwsdsException;
import com.quatetix.hsm.global.IRSAPrivateKey;
import com.quatetix.hsm.global.IRSAPublicKey;
import com.quatetix.hsm.global.RSAKeyPair;
import com.quatetix.hsm.global.SM2refCipher;
import com.quatetix.hsm.global.SM2refKeyPair;
import com.quatetix.hsm.global.SM2refPrivateKey;
import com.quatetix.hsm.global.SM2refPublicKey;
import com.quatetix.hsm.global.SM2refSignature;

/**
 *  IJsds是桌面版的核心接口，业务操作接口均在此定义。
 *
 */
public interface IJsds {
	
	
	/**
	 * 获取加密机的密钥状态。
	 *
	 * @return status = [-1,-1,-1]，依次为内部签名密钥/内部加密密钥/外部公钥状态
	 * status = [-2,-2,-2]，加密机服务未启动
	 * status = [-3,-3,-3]，SIM卡未插入
	 * 
	 * @return int[] [int0,int1,int2] = [nKey0...,nKey1...,nKey2...]
	 * int0 = 内部签名密钥状态，int1 = 内部加密密钥状态，int2 = 外部公钥状态
	 */
	int[] getKeyStatus(int keyType) throws P11ConnectException;  
	
	/**
	 * 获取6000服务器内部RSA密钥对对应的公钥，通过keyType来区分，可以为签名密钥，也可以为加密密钥。
	 * 
	 * @param keyType QUATETIX_JSP11_IN_SIGNKEY : 1
	 * 				  QUATETIX_JSP11_IN_CRYPT_KEY : 2
	 * @param index 密钥索引,不同的type对应各自的索引
	 * @return IRSAPublicKey 封装RSA公钥信息，其中包括公钥系数n和指数e
	 */
	IRSAPublicKey exportPublicKey_RSA(int index , int keyType) throws P11ConnectException;
	
	/**
	 * 产生外部密钥RSA密钥对。生成的密钥对通过RSAKeyPair封装后返回。
	 * 
	 * @param nBitLength 密钥位长
	 * @return RSAKeyPair 在RSAKeyPair对象中封装公钥和私钥，以及它们的密钥类型等信息。
	 */
	RSAKeyPair genExternalKeyPair_RSA(int nBitLength) throws P11ConnectException;

	/**
	 * 获取加密机内部密钥的访问权限。根据密钥类型和密钥索引自动选择不同的密钥操作权限(包括签名密钥和加密密钥)。密钥访问权限必须打开方可使用密钥。密钥权限全部关闭后，自动退出登陆状态。
	 * 
	 * @param index 密钥索引
	 * @param code 密钥操作密碼，序列长度必须大于1
	 * @return 若成功，返回true，否则返回false。
	 */
	boolean getPrivateKeyAccessRight(int index , byte[] code) throws P11ConnectException;
	
	/**
	 * 使用加密机内部密钥进行签名/解密运算。
	 * 
	 * @param index 密钥索引
	 * @param type 密钥类型，可以为签名密钥或加密密钥
	 * @param data key+data字节流
	 * @return 返回签名/解密结果
	 */
	byte[] internalPrivateKeyOperation_RSA(int index , int type , byte[] data) throws P11ConnectException;
	
	/**
	 * 外部公钥操作。
	 * 
	 * @param pubk 外部公钥
	 * @param pubkInData 模长+密钥值序列+输入数据
	 * @return 返回一个密钥操作的结果
	 */
	byte[] externalPublicKeyOperation_RSA(IRSAPublicKey pubk,
			byte[] pubkInData) throws P11ConnectException;
	
	/**
	 * 外部私钥操作。
	 * 
	 * @param key 外部私钥
	 * @param pubkInData 位长+模长+密钥值序列+私钥位长+私钥值序列+输入数据
	 * @return 返回一个密钥操作的结果
	 */
	byte[] externalPrivateKeyOperation_RSA(IRSAPrivateKey key,
			byte[] pubkInData) throws P11ConnectException; 
	
	/**
	 * 内部公钥操作。
	 * 
	 * @param index 密钥索引
	 * @param type 密钥类型，可以为签名密钥或者加密密钥
	 * @param pucPublicIn 模长+密钥值序列+输入数据
	 * @return 返回一个密钥操作的结果
	 */
	byte[] internalPublicKeyOperation_RSA(int index , int type , byte[] pucPublicIn) throws P11ConnectException;
	
	/**
	 * 内部生成密钥对，内部生成的密钥对分签名密钥和加密密钥，生成的密钥被存储在内部。
	 * 
	 * @param type 密钥类型，可以为签名密钥或者加密密钥
	 * @param index 密钥索引
	 * @param bits 密钥位长
	 * @return 若成功返回true，否则返回false
	 */
	boolean genInteranlKeyPair_RSA(int index , int type , int bits) throws P11ConnectException;
	
	/**
	 * 产生随机数。
	 * 
	 * @param nLength 随机码的位长
	 * @return 产生的随机码的内容
	 */
	byte[] generateRandom(int nLength) throws P11ConnectException;
	
	/**
	 * 创建文件。
	 * 
	 * @param filename  字符串，文件名称
	 * @param bytes 文件字节长度
	 * @return 若成功返回true，否则返回false
	 */
	boolean createFile(String filename , int bytes) throws P11ConnectException;
	
	/**
	 * 删除文件。
	 * 
	 * @param filename 字符串，文件名称
	 * @return 若成功返回true，否则返回false
	 */
	boolean deleteFile(String filename) throws P11ConnectException;
	
	/**
	 * 写文件，文件必须存在且有足够的空间。
	 * 
	 * @param filename 字符串，文件名称
	 * @param offset 整型，写入文件的偏移量
	 * @param data  字节数组，需要写入文件的信息
	 * @return 若成功返回true，失败返回false
	 */
	boolean writeFile(String filename , int offset , byte[] data) throws P11ConnectException;
	
	/**
	 * 读文件，目标文件必须存在。
	 * 
	 * @param filename 文件名
	 * @param offset 偏移量
	 * @param bytes 整型，需要读取的长度
	 * @return 读到的内容
	 */
	byte[] readFile(String filename , int offset , int bytes) throws P11ConnectException;
	
	/**
	 * 加载SDS的配置文件。若调用其他业务接口之前，没有进行配置文件的加载，相关的业务功能将不可用。
	 * 
	 * @param filename 字符串类型，配置文件的完整路径名
	 * @return 若成功返回true，否则返回false
	 * @throws SwsdsException 
	 */
	boolean loadIniFile(String filename) throws P11ConnectException, SwsdsException;
	
	/**
	 * 设置配置文件路径。
	 * 
	 * @param profilePath 配置文件绝对路径
	 * @return 若成功返回true，否则返回false
	 */
	public boolean setProfilePath(String profilePath);
	
	/**
	 * 对称加密。
	 * 
	 * @param alg_id 算法标识，用于标识各对称密码算法
	 * @param key_type 密钥类型，外部密钥或密钥加密密钥
	 * @param key_index 密钥索引
	 * @param IV 初始化向量
	 * @param key 密钥
	 * @param text_in 输入数据，被加密数据
	 * @return 加密结果
	 * @throws P11ConnectException 
	 */
	byte[] encrypt(int alg_id, int key_type, int key_index, byte[] IV, byte[] key, byte[] text_in) throws P11ConnectException;
	
	/**
	 * 对称解密。
	 * 
	 * @param alg_id 算法标识，用于标识各对称密码算法
	 * @param key_type 密钥类型，外部密钥或密钥加密密钥
	 * @param key_index 密钥索引
	 * @param IV 初始化向量
	 * @param key 密钥
	 * @param text_in 输入数据，被解密数据
	 * @return 解密结果
	 * @throws P11ConnectException 
	 */
	byte[] decrypt(int alg_id, int key_type, int key_index, byte[] IV, byte[] key, byte[] text_in) throws P11ConnectException;
	
	//******************************ecc
	
	/**
	 * 在加密机外部使用ECC的公钥加密算法，对有限长度的数据进行加密运算。若公钥无效，加密会失败。
	 * @param pk ECC公钥结构信息
	 * @param Data 待加密的数据
	 * @param algId 算法标识
	 * @return 若成功返回SM2refCipher对象，否则返回null
	 * @throws P11ConnectException 
	 */
	SM2refCipher externalPublicKeyEncryption_ECC(
			SM2refPublicKey pk, byte[] Data, int algId) throws P11ConnectException;
	
	/**
	 * 在加密机内部使用ECC的公钥加密算法，对有限长度的数据进行加密运算。若公钥无效，加密会失败。
	 * @param nIndex 密钥索引
	 * @param Data 待加密的数据
	 * @param algId 算法标识
	 * @return 若成功返回SM2refCipher对象，否则返回null
	 * @throws P11ConnectException 
	 */
	SM2refCipher internalPublicKeyEncryption_ECC(int nIndex, byte[] Data, int algId) throws P11ConnectException;

	/**
	 * 在加密机外部使用ECC的私钥解密算法，对有限长度的数据进行解密运算。若私钥无效，解密会失败。
	 * @param pk ECC私钥结构信息
	 * @param cipher ECC密文结构信息
	 * @param algId 算法标识
	 * @return 若成功返回原始明文数据，否则返回null
	 * @throws P11ConnectException 
	 */
	byte[] externalPrivateKeyDecryption_ECC(
			SM2refPrivateKey pk, SM2refCipher cipher, int algId) throws P11ConnectException;
	
	/**
	 * 在加密机内部使用ECC的私钥解密算法，对有限长度的数据进行解密运算。若私钥无效，解密会失败。
	 * @param nIndex 密钥索引
	 * @param cipher ECC密文结构信息
	 * @param algId 算法标识
	 * @return 若成功返回原始明文数据，否则返回null
	 * @throws P11ConnectException 
	 */
	byte[] internalPrivateKeyDecryption_ECC(int nIndex, SM2refCipher cipher, int algId) throws P11ConnectException;

	
	/**
	 * 在加密机外部使用ECC的公钥验签算法，对有限长度的数据进行验签运算。若公钥无效，签名验证会失败。
	 * @param pk ECC公钥结构信息
	 * @param signature ECC签名结构信息
	 * @param Data 原始数据
	 * @return 若成功返回SUCCESS，否则返回错误码信息
	 * @throws P11ConnectException 
	 */
	String externalPublicKeyVerify_ECC(
			SM2refPublicKey pk, SM2refSignature signature, byte[] Data) throws P11ConnectException;
	
	/**
	 * 在加密机内部使用ECC的公钥验签算法，对有限长度的数据进行验签运算。若公钥无效，签名验证会失败。
	 * @param nIndex 密钥索引
	 * @param signature ECC签名结构信息
	 * @param Data 原始数据
	 * @return 若成功返回SUCCESS，否则返回错误码信息
	 * @throws P11ConnectException 
	 */
	String internalPublicKeyVerify_ECC(int nIndex, SM2refSignature signature, byte[] Data) throws P11ConnectException;

	/**
	 * 在加密机外部使用ECC的私钥签名算法，对有限长度的数据进行签名运算。若私钥无效，签名会失败。
	 * @param pk ECC私钥结构信息
	 * @param data 待签名的数据
	 * @return 签名数据
	 * @throws P11ConnectException 
	 */
	byte[] externalPrivateKeySign_ECC(SM2refPrivateKey pk,
			byte[] data) throws P11ConnectException;
	
	/**
	 * 在加密机内部使用ECC的私钥签名算法，对有限长度的数据进行签名运算。若私钥无效，签名会失败。
	 * @param nIndex 密钥索引
	 * @param data 待签名的数据
	 * @return 签名数据
	 * @throws P11ConnectException 
	 */
	byte[] internalPrivateKeySign_ECC(int nIndex, byte[] data) throws P11ConnectException;

	/**
	 * 产生外部密钥ECC密钥对。生成的密钥对通过SM2refKeyPair封装后返回。
	 * 
	 * @param bits 密钥位长
	 * @return SM2refKeyPair对象
	 * @throws P11ConnectException 
	 */
	SM2refKeyPair genExternalKeyPair_ECC(int bits) throws P11ConnectException;

	
}
