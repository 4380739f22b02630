package com.quatetix.hsm.api;

import com.quatetix.hsm.global.IRSAPrivateKey;
import com.quatetix.hsm.global.IRSAPublicKey;
import com.quatetix.hsm.global.RSAKeyPair;
import com.quatetix.hsm.global.SM2refCipher;
import com.quatetix.hsm.global.SM2refKeyPair;
import com.quatetix.hsm.global.SM2refPrivateKey;
import com.quatetix.hsm.global.SM2refPublicKey;
import com.quatetix.hsm.global.SM2refSignature;

/**
 * 
 * HSM 操作接口
 */
public interface HSMInterface
{

    /**
     * <pre>
     * 获取随机数
     * </pre>
     * 
     * @param len
     *            获取随机数的长度
     * @return 生成的随机数
     * @throws Exception
     */
    public abstract byte[] genRandom(int len) throws Exception;

    /**
     * <pre>
     * 获取指定索引中RSA密钥对公钥
     * </pre>
     * 
     * @param keyIndex
     *            索引
     * @param keyType
     *            密钥类型
     */
    public abstract IRSAPublicKey getRSAPublicKey(int keyIndex, int keyType)
            throws Exception;

    /**
     * <pre>
     * 生成RSA密钥对
     * </pre>
     * 
     * @param keyBits
     *            密钥对位数
     * @return 密钥对
     */
    public abstract RSAKeyPair genRSAKeyPair(int keyBits) throws Exception;

    /**
     * <pre>
     * 内部RSA密钥私钥运算
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param keyType
     *            密钥类型
     * @param dataInput
     *            加密数据
     */
    public abstract byte[] rsaPrivateKeyOperation(int keyIndex, int keyType,
            byte[] dataInput) throws Exception;

    /**
     * <pre>
     * 内部RSA密钥公钥运算
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param keyType
     *            密钥类型
     * @param dataInput
     *            加密数据
     */
    public abstract byte[] rsaPublicKeyOperation(int keyIndex, int keyType,
            byte[] dataInput) throws Exception;

    /**
     * <pre>
     * 外部RSA密钥公钥运算
     * </pre>
     * 
     * @param pubKey
     *            公钥
     * @param dataInput
     *            加密数据
     */
    public abstract byte[] rsaPublicKeyOperation(IRSAPublicKey pubKey,
            byte[] dataInput) throws Exception;

    /**
     * <pre>
     * 外部RSA密钥私钥运算
     * </pre>
     * 
     * @param privateKey
     *            私钥
     * @param dataInput
     *            加密数据
     */
    public abstract byte[] rsaPrivateKeyOperation(IRSAPrivateKey privateKey,
            byte[] dataInput) throws Exception;

    /**
     * <pre>
     * 获取指定索引中SM2密钥对公钥
     * </pre>
     * 
     * @param keyIndex
     *            索引
     * @param keyType
     *            密钥类型
     * @return sm2公钥
     */
    public abstract SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType)
            throws Exception;

    /**
     * <pre>
     * 生成SM2密钥对
     * </pre>
     * 
     * @param keyBits
     *            密钥位数
     * @return sm2密钥对
     */
    public abstract SM2refKeyPair genSM2KeyPair(int keyBits) throws Exception;

    /**
     * <pre>
     * SM2内部公钥加密
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param dataInput
     *            原文数据
     * @param keyType
     *            密钥类型
     * @return 密文
     * @throws Exception
     */
    public abstract SM2refCipher sm2PublicKeyEncryption(int keyIndex,
            byte[] dataInput, int keyType) throws Exception;

    /**
     * <pre>
     * SM2内部私钥解密
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param cipher
     *            密文
     * @param keyType
     *            密钥类型
     * @return 原文数据
     * @throws Exception
     */
    public abstract byte[] sm2PrivateKeyDecryption(int keyIndex,
            SM2refCipher cipher, int keyType) throws Exception;

    /**
     * <pre>
     * SM2外部公钥加密
     * </pre>
     * 
     * @param publicKey
     *            公钥
     * @param dataInput
     *            原文数据
     * @param keyType
     *            密钥类型
     * @return 密文
     * @throws Exception
     */
    public abstract SM2refCipher sm2PublicKeyEncryption(
            SM2refPublicKey publicKey, byte[] dataInput, int keyType)
            throws Exception;

    /**
     * <pre>
     * SM2外部私钥解密
     * </pre>
     * 
     * @param privateKey
     *            私钥
     * @param cipher
     *            密文
     * @param keyType
     *            密钥类型
     * @return 原文数据
     * @throws Exception
     */
    public abstract byte[] sm2PrivateKeyDecryption(SM2refPrivateKey privateKey,
            SM2refCipher cipher, int keyType) throws Exception;

    /**
     * <pre>
     * SM2内部私钥签名
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param dataInput
     *            摘要数据
     * @return 签名
     * @throws Exception
     */
    public abstract SM2refSignature sm2Sign(int keyIndex, byte[] dataInput)
            throws Exception;

    /**
     * <pre>
     * SM2外部私钥签名
     * </pre>
     * 
     * @param privateKey
     *            私钥
     * @param dataInput
     *            摘要数据
     * @return 签名
     * @throws Exception
     */
    public abstract SM2refSignature sm2Sign(SM2refPrivateKey privateKey,
            byte[] dataInput) throws Exception;

    /**
     * <pre>
     * SM2内部公钥验证签名
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param signature
     *            签名
     * @param dataInput
     *            摘要数据
     * @return 验证结果
     * @throws Exception
     */
    public abstract boolean sm2Verify(int keyIndex, SM2refSignature signature,
            byte[] dataInput) throws Exception;

    /**
     * <pre>
     * SM2外部公钥验证签名
     * </pre>
     * 
     * @param publicKey
     *            公钥
     * @param signature
     *            签名
     * @param dataInput
     *            摘要数据
     * @return 验证结果
     * @throws Exception
     */
    public abstract boolean sm2Verify(SM2refPublicKey publicKey,
            SM2refSignature signature, byte[] dataInput) throws Exception;

    /**
     * 摘要运算初始化
     * 
     * @param keyIndex
     *            密钥索引
     * @param publicKey
     *            摘要运算使用的公钥
     * @throws Exception
     */
    public abstract void hashInit(int keyIndex, SM2refPublicKey publicKey)
            throws Exception;

    /**
     * 分包摘要更新，可多次提交
     * 
     * @param data
     *            需要摘要运算数据
     * @throws Exception
     */
    public abstract void hashUpdate(byte[] data) throws Exception;

    /**
     * 摘要运算，返回摘要值
     * 
     * @param data
     *            需要参与摘要运算的最后一个数据包
     * @return 摘要值
     * @throws Exception
     */
    public abstract byte[] hashDoFinal(byte[] data) throws Exception;
}
